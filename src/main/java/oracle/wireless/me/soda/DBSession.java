package oracle.wireless.me.soda;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The entry point of SODA.  A session manages a SODA database; each session is independent
 * of others, and within a single session, all classes are interrelated through object references.
 * Class names among different sessions are independent; MIDlet need not worry about unintentional
 * duplication of class names between sessions; however, the application must make sure no two
 * sessions exist at the same time with the same database; this is beyond the scope of SODA.
 * 
 */
public class DBSession {
	DBClass metaCls;  // record $MetaData
	Hashtable byName = new Hashtable(), // name:class
		byID = new Hashtable(); // id:class

	int openSeq,  // used to rotate open recordstore
		rsLimit;  // limit simultaneous open RS to this
	DBClass[] rsList;
	int rsCount;  // actual open RS; could be less than limit
	static final String METANAME = "SODA$MetaData";

	// make a class handle open and return its recordstore
	RecordStore addOpen(DBClass dbc) throws RecordStoreException {
		// Stamped on every access, even when the store is already open, so the eviction below
		// picks the store used longest ago.
		dbc.openSeq = openSeq ++;
		if (dbc.recS != null) return dbc.recS;
		// At the limit, the store with the smallest openSeq is closed to free a slot before
		// another is opened.
		if (rsCount == rsLimit) { // close the least recently used recordstore
			int minIdx = 0;
			for (int idx=0; idx<rsCount; idx ++)
				if (rsList[idx].openSeq < rsList[minIdx].openSeq) minIdx = idx;
			delOpen(rsList[minIdx]);
		}
		dbc.recS = RecordStore.openRecordStore(dbc.name, true);
		// A recCount of -1 means not yet counted, so the count is read from the store only on its
		// first open.
		if (dbc.recCount == -1) dbc.recCount = dbc.recS.getNumRecords();
		dbc.openPos = rsCount;
		rsList[rsCount ++] = dbc;
		return dbc.recS;
	}
	
	void delOpen(DBClass dbc) {
		if (dbc.recS == null) return;
		// remove the closed recS from rsList
		DBClass last = rsList[-- rsCount];
		last.openPos = dbc.openPos;
		rsList[dbc.openPos] = last;
		// close
		try {
			dbc.recS.closeRecordStore();
			dbc.recS = null;
		} catch (RecordStoreException ex) {
			throw new DBException(ex);
		}
	}

	synchronized byte[] getRecord(DBClass dbc, int recNo) {
		try {
			return addOpen(dbc).getRecord(recNo);
		} catch (RecordStoreException ex) {
			throw new DBException(ex);
		}
	}

	synchronized int addRecord(DBClass dbc, byte[] data, int offset, int length) {
		try {
			int ret = addOpen(dbc).addRecord(data, offset, length);
			// Counted only after the store has accepted the record.
			dbc.recCount ++; // keep the record count current
			return ret;
		} catch (RecordStoreException ex) {
			throw new DBException(ex);
		}
	}

	synchronized void setRecord(DBClass dbc, int recNo, byte[] data, int offset, int length) {
		try {
			addOpen(dbc).setRecord(recNo, data, offset, length);
		} catch (RecordStoreException ex) {
			throw new DBException(ex);
		}
	}  // setRecord

	static final int[] METACOL = {DBClass.STRING, DBClass.STRINGARRAY, DBClass.INTARRAY};
	static final int BUFSIZE = 1024;
	/** 
	 *  Create a SODA session.
	 *  Each session has an independent namespace.
	 *  This call uses 4 as record store cache size.
	 */
	 
	public DBSession() {
		this(4);
	}
	/**
	 *  Create a SODA session,
	 *  with a specified record store cache size.
	 * @param rsLimit The maximum number of record stores that can be opened
	 *  at any time.  SODA optimizes open-close of record stores, using a least
	 *  recently used rule.  To force closing all active record stores, invoke {@link #close}
	 *  explicitly.
	 */

	public DBSession(int rsLimit) {
		this.rsLimit = rsLimit;
		rsList = new DBClass[rsLimit];
		metaCls = new DBClass(this, METANAME, METACOL);
	}

	// do low level db class creation: including insertion into byName/byID
	DBClass addClass(DBObject object) {
		DBClass dbc = new DBClass(this, object);
		byName.put(dbc.name, dbc);
		byID.put(new Integer(dbc.clsID), dbc);
		return dbc;
	}

  /**
   *  Retrieve a class that was created in this session.
   * @param className the name of the class
   * @return the class, as a DBClass object
   * @exception DBException CLASS_NOT_FOUND, if the class had not been created.
   */
   
	synchronized public DBClass findClass(String className) {
		DBClass dbc = (DBClass) byName.get(className);
		if (dbc != null) return dbc;
		
		// not in cache; need to go into metaCls
		DBObject object = metaCls.match(0, className);
		// createClass relies on CLASS_NOT_FOUND to detect an absent class.
		if (object == null) throw new DBException(DBException.CLASS_NOT_FOUND, className);
		return addClass(object);
	} 

	/**
	 * Create a class for keeping similar objects, with the specified name and attributes.
	 * If the class already exists, DBException 
	 * with error CLASS_EXISTS is thrown.
	 * @param className the name of the class.
	 * @param attrs an array of DBAttr, specifying class attributes.
	 * @return the class, as a DBClass object.
	 * @exception DBException CLASS_EXISTS: the class already exists.
	 */
	
	synchronized public DBClass createClass(String className, DBAttr[] attrs) {
		// check existence
		try {
			// A found class means a duplicate (CLASS_EXISTS). CLASS_NOT_FOUND means absent and falls
			// through. Any other error, including the CLASS_EXISTS just thrown, propagates.
			findClass(className);
			throw new DBException(DBException.CLASS_EXISTS, className);
		} catch (DBException ex) {
			if (ex.getErrorCode() != DBException.CLASS_NOT_FOUND) throw ex;
			// not exist; nothing to do: continue;
		}
		String[] names = new String[attrs.length];
		int[] types = new int[attrs.length];
		for (int i=0; i<attrs.length; i++) {
			names[i] = attrs[i].name;
			types[i] = DBClass.getType(attrs[i].type);
		}
		return addClass(metaCls.create(new int[] {0, 1, 2},
			new Object[] {className, names, types})); // class name, attribute names, attribute types
	}
	
	/**
	 * Returns all class names that have been created in this session.
	 */
	
	public String[] getAllClasses() {
		Vector vector = new Vector();
		DBCursor cursor = metaCls.createCursor(null, null);
		DBObject object;
		while ((object = cursor.next()) != null)
			vector.addElement(object.getString(0));
		cursor.close();
		String[] names = new String[vector.size()];
		vector.copyInto(names);
		return names;
	}
	
	
	/**
	 * Looks up an object, using the id.
	 * 
	 * @param idBytes the bytes to mimic objectID.  The first 4 bytes are interpreted as
	 *   classID; the next 4 are interpreted as row number in the class.
	 * @return the object.
	 */
	
	public synchronized DBObject getObjByID(byte[] idBytes) {
		// Bytes 0-3 give the class ID and bytes 4-7 the row, so idBytes needs at least 8 bytes.
		int classID = DBClass.getInt(idBytes, 0);
		DBClass dbc = (DBClass) byID.get(new Integer(classID));
		// An uncached class is loaded from the metadata record whose number is its class ID, as
		// removeClass also assumes.
		if (dbc == null) dbc = addClass(new DBObject(metaCls, classID));
		return new DBObject(dbc, DBClass.getInt(idBytes, 4));
		}
		
	// remove class from byID/byName, close and delete its recordstore, and delete its metadata object
	synchronized void removeClass(DBClass dbc) {
		byID.remove(new Integer(dbc.clsID));
		byName.remove(dbc.name);
		// The store is closed first because RMS will not delete a record store that is open.
		delOpen(dbc);
		try {
			RecordStore.deleteRecordStore(dbc.name);
		} catch (RecordStoreException ex) {
			throw new DBException(ex);
		}
		new DBObject(metaCls, dbc.clsID).delete();
	}

	/** Close this session: flushes all classes and closes all open record stores.
	 *  Once a session is closed, the user should not try to obtain database access from it.
	 */

	public void close() {
		// Classes are flushed before any store is closed, since flushing may write records.
		for (Enumeration en = byID.elements(); en.hasMoreElements(); )
			((DBClass) en.nextElement()).flushObj();
		metaCls.flushObj();
		while (rsCount > 0) delOpen(rsList[rsCount-1]);
		byName = null;
		byID = null;
		metaCls = null;
	}
	
	protected void finalize() {
		// close nulls byID, so a session that is already closed is not closed again.
		if (byID != null) close();
	}

}
