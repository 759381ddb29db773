/*
 * Lightweight handle naming one object by its class and record number; every read and write is
 * delegated to the class, which loads the record into its single cache.
 */
package oracle.wireless.me.soda;

public class DBObject {
  
  DBClass cls;
  int objID;

  DBObject(DBClass cls, int objID) {
    this.cls = cls;
    this.objID = objID;
  }
  
  public Object get(int attr, Class cls) {
    return this.cls.get(objID, attr, cls);
  }

  /**
   * Typed getters ask the class to cast the stored value to the wanted type.
   */
  public int getInt(int attr) {
    return ((Integer) get(attr, DBAttr.C_INT)).intValue();
  }

  public long getLong(int attr) {
    return ((Long) get(attr, DBAttr.C_LONG)).longValue();
  }

  public String getString(int attr) {
    return (String) get(attr, DBAttr.C_STRING);
  }

  public byte[] getBinary(int attr) {
    return (byte[]) get(attr, DBAttr.C_BINARY);
  }

  public DBObject getDBObject(int attr) {
    return (DBObject) get(attr, DBAttr.C_OBJECT);
  }

  public void set(int attr, Object value) {
    cls.set(objID, attr, value);
  }

  public void set(int attr, int value) {
    set(attr, new Integer(value));
  }

  public void set(int attr, long value) {
    set(attr, new Long(value));
  }

  public void set(int[] attr, Object[] value) {
    cls.set(objID, attr, value);
  }

  public void delete() {
    cls.remove(objID);
    objID = 0;
  }
 
  /**
   * Eight bytes: the class ID and then the object number, each big-endian; DBClass.getObjByID
   * reads the number back from bytes 4 to 7.
   */
  public byte[] getObjID() {
    byte oid[] = new byte[DBClass.OID_LEN];
    DBClass.setInt(oid, 0, cls.clsID);
    DBClass.setInt(oid, 4, objID);
    return oid;
  }

  public DBClass getDBClass() {
    return cls;
  }

  /**
   * Two handles are equal when they name the same class instance and the same record number.
   */
  public boolean equals(Object o) {
    if(o==null||!(o instanceof DBObject)) return false;
    DBObject dobj = (DBObject) o;
    return dobj.cls==cls && dobj.objID==objID;
  }

  public String toString() {
    return cls.getName()+"/"+objID;
  }

}
