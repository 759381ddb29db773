/*
 * Scans record numbers from 2 up to the class's recCount, which skips record 1, the free-list
 * header. It returns objects that are not deleted and whose chosen attributes equal the given
 * values. where holds the next record to test, and 0 means the scan has not started or has run off
 * either end.
 */
package oracle.wireless.me.soda;

public class DBCursor {
  DBClass cls;
  int pos[]; 
  Object val[];
  int where = 0;

  DBCursor(DBClass cls, int pos[], Object val[]) {
    this.cls = cls; this.pos = pos; this.val = val;
  }

  static boolean isEqual(Object a, Object b, int type) {
    // Null equals only null; arrays are compared element by element and everything else with
    // equals.
    if(a==null || b==null) return a==b;
    int i;
    switch(type) {
      case DBClass.BINARY: // Compare as arrays of bytes
        byte[] ba = (byte[]) a, bb = (byte[]) b;
        if(ba.length!=bb.length) return false;
        for(i=0; i<ba.length; i++) if(ba[i]!=bb[i]) return false;
        return true;
      case DBClass.INTARRAY: // Compare as arrays of ints
        int[] ia = (int[]) a, ib = (int[]) b;
        if(ia.length!=ib.length) return false;
        for(i=0; i<ia.length; i++) if(ia[i]!=ib[i]) return false;
        return true;
      case DBClass.STRINGARRAY: // Compare as arrays of objects with equals()
      case DBClass.OBJARRAY:
        Object[] oa = (Object[]) a, ob = (Object[]) b;
        if(oa.length!=ob.length) return false;
        for(i=0; i<oa.length; i++) if(!oa[i].equals(ob[i])) return false;
      return true;
      default: // Scalars, strings, objects
        return a.equals(b);
    } 
  }

  DBObject checkObj(int i) {
    if(cls.isDeleted(i)) return null;
    DBObject o = new DBObject(cls, i); // Represent this object
    if(pos==null) return o; // Simulate sequential scan
    for(int j=0; j<pos.length; j++) {
      int p = pos[j]; // Compare values
      Object v = val[j];
      // Passing null as the class reads the value in its stored type, which matches how the search
      // values were cast.
      if(!isEqual(o.get(p, null), v, cls.typeMap[p])) return null;
    }
    return o;
  }

  public DBObject next() {
    if(where==0) where=2;
    DBObject o = null;
    // where is advanced past every record tested, so after returning record k it holds k+1.
    for(;o==null && where<=cls.recCount; o = checkObj(where++));
    if(o==null) where = 0;
    return o;
  }
  
  public DBObject prior() {
    DBObject o = null;
    if(where==0) where=cls.recCount;
    for(;o==null && where>=2; o = checkObj(where--));
    if(o==null) where = 0;
    return o;
  }

  public DBObject first() {
    where = 0;
    return next();
  }

  public DBObject last() {
    where = 0;
    return prior();
  }

  public void close() {
    cls = null;
  }

}
