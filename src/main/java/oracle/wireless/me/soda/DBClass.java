/*
 * Stores the objects of one class as records of a record store, and keeps a single current object
 * (curID, curVal) in memory for every get and set to work on. That object is written back only
 * when another object is loaded or created. Each record holds a null bitmap and then the non-null
 * values in attribute order. Record DLIST holds the number of the first free record, and each
 * deleted record holds the number of the next one, so remove pushes onto this chain and create
 * pops from it.
 */
package oracle.wireless.me.soda;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class DBClass {
  DBSession sess;
  String name;
  byte[] dList = new byte[4]; // Header with the list of deleted objects
  static final int DLIST=1; // Record 1 holds the list of deleted objects
  RecordStore recS;
  int openSeq, openPos;
  int recCount = -1;

  // Supported data types
  static final int INT=0, LONG=1, STRING=2, BINARY=3, OBJECT=4, 
    INTARRAY=5, STRINGARRAY=6, OBJARRAY=7, NUMTYPES=8;
  static final int OID_LEN = 8;                       // OID length
  // Internal representation of data types
  static final Class clsList[] = {
    DBAttr.C_INT, DBAttr.C_LONG, DBAttr.C_STRING, DBAttr.C_BINARY, 
    DBAttr.C_OBJECT, DBAttr.C_INTARRAY, DBAttr.C_STRARRAY, DBAttr.C_OBJARRAY
  };
  int clsID; 
  int[] typeMap;   // The class definition
  DBAttr[] attrList;

  int[] allC;
  int curID;
  Object[] curVal;
  /**
   * isDirty means curVal has changes not yet written; deleted tells whether the record at curID is
   * a free-list link.
   */
  boolean isDirty, deleted;

  /**
   * Reads four bytes as a big-endian int; setInt writes the same layout, so setInt(b, 0, 258)
   * leaves {0, 0, 1, 2} and getInt reads 258 back.
   */
  static int getInt(byte[] b, int offs) {
    return (b[offs] & 0xFF) << 24 | (b[offs+1] & 0xFF) << 16 | 
      (b[offs+2] & 0xFF) << 8 | (b[offs+3] & 0xFF);
  }

  static void setInt(byte[] b, int offs, int val) {
    b[offs+3] = (byte) val; val >>>= 8;
    b[offs+2] = (byte) val; val >>>= 8;
    b[offs+1] = (byte) val; val >>>= 8;
    b[offs]   = (byte) val; val >>>= 8;
  }

  /**
   * The store is registered with the session before any record is read. An empty store gets the
   * zeroed free-list header written; otherwise the header is read back and must be exactly 4
   * bytes.
   */
  void init() {
    allC = new int[typeMap.length]; // List of attributes for allAttr()
    for(int i=0; i<allC.length; i++) allC[i] = i;
    curVal = new Object[typeMap.length]; // Attributes of current object
    try {
      sess.addOpen(this);
    } catch (RecordStoreException e) {
      throw new DBException(e);
    }
    if(recCount==0) sess.addRecord(this, dList, 0, 4);
    else {
      dList = sess.getRecord(this, DLIST);
      if(dList.length!=4) throw new DBException(DBException.INT_ERROR);
    }
  }

  DBClass(DBSession sess, String name, int typeMap[]) {
    this.sess = sess;
    this.name = name;
    this.typeMap = typeMap;
    init();
  }

  /**
   * Rebuilds a class from its catalog object: attribute 0 is the name, 1 the attribute names, 2
   * the type codes, and the object number becomes clsID.
   */
  DBClass(DBSession sess, DBObject obj) {
    this.sess = sess;
    this.name = obj.getString(0);
    clsID = obj.objID;
    String attr[] = (String[]) obj.get(1, DBAttr.C_STRARRAY);
    typeMap = (int[]) obj.get(2, DBAttr.C_INTARRAY);
    attrList = new DBAttr[attr.length];
    for(int i=0; i<attr.length; i++)
      attrList[i] = new DBAttr(attr[i], clsList[typeMap[i]]);
    init();
  }

  // Identify data type code
  static int getType(Class cls) {
    for(int i=0; i<clsList.length; i++) 
      if(clsList[i]==cls) return i;
    throw new DBException(DBException.UNSUPPORTED_TYPE, cls.getName());
  }

  // Convert a value to the given data type
  static Object cast(Object in, int typ) {
    // A value already of the target class is returned as is. Anything else goes through a string
    // (hex for binary, toString otherwise) that is then parsed, so Integer 42 cast to LONG gives
    // Long 42. OBJECT and array targets end in CAST_ERROR, and unparsable text ends in BAD_VALUE.
    if(in==null) return null;
    Class cl = in.getClass();
    if(cl==clsList[typ]) return in;
    String val;
    if(cl==DBAttr.C_BINARY) {
      byte b[] = (byte[]) in;
      StringBuffer buf = new StringBuffer();
      // Two hex digits a byte: {0x0A, 0xFF} gives "0aff".
      for(int i=0; i<b.length; i++)
        buf.append(Integer.toHexString((b[i] & 0xFF) | 0x100).substring(1));
      val = buf.toString();
    } else val = in.toString();
    try {
      switch(typ) {
        case INT:     return new Integer(Integer.parseInt(val));
        case LONG:    return new Long(Long.parseLong(val));
        case STRING:  return val;
        case BINARY:
          // Hex text needs an even length: 0aFF gives {0x0A, (byte) 0xFF}, while abc fails as a
          // bad value.
          if((val.length() & 1) != 0 ) throw new NumberFormatException();
          byte b[] = new byte[val.length()/2];
          for(int i=0; i<b.length; i++) 
            b[i] = (byte) Integer.parseInt(val.substring(i+i, i+i+2), 16);
          return b;
      }
      throw new DBException(DBException.CAST_ERROR, new String[]{
        cl.getName(), clsList[typ].getName()});
    } catch (NumberFormatException e) {
      throw new DBException(DBException.BAD_VALUE, 
        new String[]{clsList[typ].getName(), val});
    }
  }

  /**
   * Shared by every makeObj call, so the returned data is only valid until the next call.
   */
  DirectStream ds = new DirectStream();
  DirectStream makeObj() {
    try {
      ds.reset();
      DataOutputStream dos = new DataOutputStream(ds);
      int r = typeMap.length;
      // One null bit per attribute, bit i&7 of byte i>>3: ten attributes need two bytes, and a
      // null third attribute sets 0x04 in byte 0.
      byte[] isN = new byte[(r+7) >> 3];
      for(int i=0; i<r; i++) if(curVal[i]==null) isN[i>>3] |= (1<<(i&7));
      dos.write(isN);
      for(int i=0; i<r; i++) {
        Object val = curVal[i];
        int typ = typeMap[i];
        if(val==null) continue;
        // Values are normalised to the attribute's type here, so a bad value fails before anything
        // is written.
        val = cast(val, typ);
        switch(typ) {
          case INT:      dos.writeInt(((Integer) val).intValue());
                         break;
          case LONG:     dos.writeLong(((Long) val).longValue());
                         break;
          case STRING:   dos.writeUTF((String) val); break;
          case BINARY:   byte[] bin = (byte[]) val;
                         dos.writeShort(bin.length); 
                         dos.write(bin); break;
          case OBJECT:   byte[] oid = ((DBObject) val).getObjID();
                         dos.write(oid); break;
          case INTARRAY: int[] inta = (int[]) val; 
                         dos.writeShort(inta.length);
                         for(int j = 0; j<inta.length; j++) dos.writeInt(inta[j]);
                         break;
          case STRINGARRAY: String[] stra = (String[]) val; 
                         dos.writeShort(stra.length);
                         for(int j = 0; j<stra.length; j++) dos.writeUTF(stra[j]);
                         break;
          case OBJARRAY: DBObject[] obja = (DBObject[]) val; 
                         dos.writeShort(obja.length); 
                         for(int j = 0; j<obja.length; j++) dos.write(obja[j].getObjID());
                         break;
          default: throw new DBException(DBException.INT_ERROR);
        }
      }
      // A 4-byte record would be read as a deleted-record link, so a live record that serialises
      // to exactly 4 bytes is padded with a zero byte.
      if(ds.getCount()==4) dos.writeByte(0);
      return ds;
    } catch (IOException e) {
      throw new DBException(e);
    }
  }
  
  /**
   * Writes the cached object back only when set has changed it since the last load or flush.
   */
  void flushObj() {
    if(!isDirty) return;
    DirectStream ds = makeObj();
    sess.setRecord(this, curID, ds.getData(), 0, ds.getCount());
    isDirty = false;
  }

  void readObj(byte[] b) {
    try {
    // Deleted records hold only the 4-byte link to the next free record, and curVal is left as it
    // was. A live record clears the flag.
    if(b.length==4) {
      deleted = true;
      return;
    }
    deleted = false;
    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
    int r = typeMap.length;
    byte[] isN = new byte[(r+7) >> 3];
    dis.readFully(isN);
    for(int i=0; i<r; i++) {
      if((isN[i>>3] & (1<<(i&7)))!=0) {
        curVal[i] = null; continue;
      }
      switch(typeMap[i]) {
        case INT:      curVal[i] = new Integer(dis.readInt());
                       break;
        case LONG:     curVal[i] = new Long(dis.readLong());
                       break;
        case STRING:   curVal[i] = dis.readUTF();
                       break;
        case BINARY:   byte[] bin = new byte[dis.readShort()];
                       dis.readFully(bin); 
                       curVal[i] = bin; break;
        case OBJECT:   byte[] oid = new byte[OID_LEN];
                       dis.readFully(oid); 
                       curVal[i] = sess.getObjByID(oid); break;
        case INTARRAY: int[] inta = new int[dis.readShort()]; 
                       for(int j = 0; j<inta.length; j++) inta[j] = dis.readInt();
                       curVal[i] = inta; break;
        case STRINGARRAY: String[] stra = new String[dis.readShort()]; 
                       for(int j = 0; j<stra.length; j++) stra[j] = dis.readUTF();
                       curVal[i] = stra; break;
        case OBJARRAY: DBObject[] obja = new DBObject[dis.readShort()]; 
                       byte[] boid = new byte[OID_LEN];
                       for(int j = 0; j<obja.length; j++) {
                         dis.readFully(boid);
                         obja[j] = sess.getObjByID(boid);
                       }
                       curVal[i] = obja; break;
        default: throw new DBException(DBException.INT_ERROR);
      }
    }
    } catch (IOException e) {
      throw new DBException(e);
    }
  }
  
  // Create an object in the database with the given attribute values

  public synchronized DBObject create(int[] attrs, Object[] vals) {
    // Pending changes to the previously cached object must be saved before curVal is reused.
    flushObj();
    // Forget the cached object before curVal is overwritten, so a rejected create leaves it intact.
    curID = -1;
    for(int i=0; i<curVal.length; i++) curVal[i] = null;
    if(attrs!=null)
      for(int i=0; i<attrs.length; i++) curVal[attrs[i]] = vals[i];
    // Serialised before the free list is touched, so a cast failure leaves the store unchanged.
    DirectStream ds = makeObj(); 
    deleted = false;
    // Pops the free chain: with header 7 and record 7 holding 3, the new object takes record 7 and
    // the header becomes 3.
    curID = getInt(dList, 0); // Get the first available object number
    if(curID==0) { // There are no deleted objects to reuse
      curID = sess.addRecord(this, ds.getData(), 0, ds.getCount()); 
    } else {
      dList = sess.getRecord(this, curID);
      // The link is overwritten only after it has been read into dList, and the header is written
      // last.
      sess.setRecord(this, curID, ds.getData(), 0, ds.getCount());
      sess.setRecord(this, DLIST, dList, 0, 4);
    }
    return new DBObject(this, curID);
  }
  
  /**
   * The previous object is flushed first because readObj overwrites curVal.
   */
  void loadObj(int id) {
    if(curID==id) return;
    flushObj();
    readObj(sess.getRecord(this, id));
    curID = id;
  }

  void loadChk(int id) {
    loadObj(id);
    if(deleted) throw new DBException(DBException.OBJ_DELETED);
  }

  /**
   * Changes only the cache and marks it dirty; flushObj, called by loadObj and create, writes it
   * later.
   */
  synchronized void set(int id, int[] attrs, Object[] vals) {
    loadChk(id);
    for(int i=0; i<attrs.length; i++) curVal[attrs[i]] = vals[i];
    isDirty = true;
  }

  synchronized void set(int id, int attr, Object val) {
    set(id, new int[]{attr}, new Object[]{val});
  }

  synchronized Object get(int id, int attr, Class cls) {
    loadChk(id);
    // A null cls returns the value in the attribute's own stored type; otherwise it is cast to the
    // requested class.
    return cast(curVal[attr], cls==null?typeMap[attr]:getType(cls));
  }

  // Is object deleted?
  synchronized boolean isDeleted(int id) {
    loadObj(id);
    return deleted;
  }

  /**
   * Overwrites record id with the current head and then makes id the head, so header 3 and
   * remove(7) leave record 7 holding 3 and header 7. A cached copy has its unsaved changes
   * dropped, so flushObj cannot rewrite the record.
   */
  synchronized void remove(int id) {
    if(curID==id) {
      isDirty = false; deleted = true;
    } 
    sess.setRecord(this, id, dList, 0, 4);
    setInt(dList, 0, id);
    sess.setRecord(this, DLIST, dList, 0, 4);
  }

  public DBSession getSession() {
    return sess;
  }

  /**
   * Uses only bytes 4 to 7 of the ID, the object number; the class ID in bytes 0 to 3 is not
   * checked.
   */
  public DBObject getObjByID(byte[] oid) {
    return new DBObject(this, getInt(oid, 4));
  }
  
  public int getPosition(String attr) {
    for(int i=0; i<attrList.length; i++) if(attrList[i].name.equals(attr)) return i;
    throw new DBException(DBException.ATTR_NOT_FOUND, new String[]{attr, name});
  }

  public DBAttr[] getAttrs() {
    return attrList;
  }

  public String getName() {
    return name;
  }

  public int[] allAttr() {
    return allC;
  }

  public void delete() {
    sess.removeClass(this);
    sess = null; typeMap = null; curVal = null;
  }

  public DBCursor createCursor(int[] attr, Object[] val) {
    Object[] cval = null;
    if(attr!=null) {
      cval = new Object[attr.length];
      // Search values are cast to the attribute types up front, so the cursor compares them with
      // the stored values by type.
      for(int i=0; i<attr.length; i++) cval[i] = cast(val[i], typeMap[attr[i]]);
    }
    return new DBCursor(this, attr, cval);
  }

  public DBCursor createCursor(int attr, Object val) {
    return createCursor(new int[]{attr}, new Object[]{val});
  }

  public DBObject match(int[] attr, Object[] val) {
    DBCursor cursor = createCursor(attr, val);
    try { return cursor.next(); }
    finally { cursor.close(); }
  }

  public DBObject match(int attr, Object val) {
    return match(new int[]{attr}, new Object[]{val});
  }

}
