/*
 * Pairs an attribute name with the Java class of its stored type, and holds the class token for
 * each of the eight supported types.
 */
package oracle.wireless.me.soda;

/** An attribute (column). */
public class DBAttr {
  /**
   * DBClass matches values against these tokens by identity.
   */
  public static final Class 
    C_INT      = new Integer(0).getClass(),
    C_LONG     = new Long(0l).getClass(),
    C_STRING   = "".getClass(),
    C_BINARY   = new byte[0].getClass(),
    C_OBJECT   = new DBObject(null, 0).getClass(),
    C_INTARRAY = new int[0].getClass(),
    C_STRARRAY = new String[0].getClass(),
    C_OBJARRAY = new DBObject[0].getClass();
  public String name;
  public Class type;

  public DBAttr(String name, Class type) {
    this.name = name; this.type = type;
  }

}
