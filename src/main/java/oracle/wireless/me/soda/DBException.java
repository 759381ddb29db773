/*
 * Runtime exception carrying a numeric error code that indexes msgList, whose ^1, ^2 and ^3
 * markers are filled from a parameter array. System exceptions are wrapped under NATIVE_ERROR with
 * the cause kept.
 */
package oracle.wireless.me.soda;

// Exceptions raised by database operations
public class DBException extends RuntimeException {
  public static final int
    UNSUPPORTED_TYPE = 0,
    CAST_ERROR = 1,
    NATIVE_ERROR = 2,
    ATTR_NOT_FOUND = 3,
    CLASS_NOT_FOUND = 4,
    CLASS_EXISTS = 5,
    BAD_CSV = 6,
    BAD_VALUE = 7,
    OBJ_DELETED = 8,
    INT_ERROR = 9;

  static final String[] msgList = {
    "Unsupported data type: ^1",
    "Cast from ^1 to ^2 not supported",
    "System exception: ^1",
    "Attribute ^1 is not found in class ^2",
    "Class ^1 not found",
    "Class ^1 already exists",
    "Bad format in comma-separated value data, row ^1, col ^2: ^3",
    "Bad value for type ^1: ^2",
    "Object deleted",
    "Corrupted database or internal error"
  };
  
  int code;
  Throwable nat;

  static String getMessage(int code, String[] p) {
    StringBuffer s = new StringBuffer();
    String msg = msgList[code];
    for(int i=0; i<msg.length(); i++) {
      char d = msg.charAt(i);
      // The digit after a caret picks p[digit-1], so BAD_VALUE with {java.lang.Integer, x} gives:
      // Bad value for type java.lang.Integer: x.
      if(d=='^') s.append(p[msg.charAt(++i)-'1']);
      else s.append(d);
    }
    return s.toString();
  }

  public int getErrorCode() {
    return code;
  }

  public Throwable getNativeError() {
    return nat;
  }

  public DBException(int code, String[] p) {
    super(getMessage(code, p));
    this.code = code;
  }

  public DBException(int code) {
    this(code, new String[0]);
  }

  public DBException(int code, String s1) {
    this(code, new String[]{s1});
  }

  /**
   * The cause's toString fills the message, and the cause itself stays available from
   * getNativeError.
   */
  public DBException(Throwable e) {
    this(DBException.NATIVE_ERROR, e.toString());
    nat = e;
  }

}
