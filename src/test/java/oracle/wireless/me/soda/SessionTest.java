/*
 * Tests behaviour at the session level, each test making and closing its own sessions. Covered are
 * the limit on open record stores and the choice of which one to close, the rules for new class
 * names and types, and finding classes through the metadata in a later session. Also covered are
 * deleting a class, writing pending changes at close, and how a record store failure is reported.
 */
package oracle.wireless.me.soda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class SessionTest extends EmulatedStores {

  static final DBAttr[] NAME = {new DBAttr("name", DBAttr.C_STRING)};

  @Test
  public void sessionKeepsAtMostLimitStoresOpenClosingTheOneUsedLongestAgo() {
    // Allows two open stores; the metadata class metaCls uses a store of its own.
    DBSession s = new DBSession(2);
    DBClass a = s.createClass("A", NAME);
    DBObject inA = a.create(new int[] {0}, new Object[] {"in A"});
    DBClass b = s.createClass("B", NAME); // the metadata was used after A
    // Creating B used the metadata and B's store after A's, so A's store was the one closed.
    assertNull(a.recS);
    assertNotNull(b.recS);
    assertNotNull(s.metaCls.recS);
    b.create(new int[] {0}, new Object[] {"in B"}); // B is now used after the metadata
    // Reopening A closes the metadata store, now the one used longest ago, and keeps the count at
    // 2.
    a.create(new int[] {0}, new Object[] {"second"});
    assertEquals(2, s.rsCount);
    assertNull(s.metaCls.recS);
    assertNotNull(b.recS);
    // Reading inA works although its store was closed in between.
    assertEquals("in A", inA.getString(0));
    s.close();
  }

  @Test
  public void createClassRejectsUsedNameAndUnknownType() {
    final DBSession s = new DBSession();
    s.createClass("A", NAME);
    assertEquals(DBException.CLASS_EXISTS, failure(new Runnable() {
      public void run() { s.createClass("A", NAME); }
    }).getErrorCode());
    assertEquals(DBException.UNSUPPORTED_TYPE, failure(new Runnable() {
      // Integer.TYPE is not one of the DBAttr type constants, so the create fails with
      // UNSUPPORTED_TYPE. Neither failed create adds a class.
      public void run() { s.createClass("B", new DBAttr[] {new DBAttr("n", Integer.TYPE)}); }
    }).getErrorCode());
    assertArrayEquals(new String[] {"A"}, s.getAllClasses());
    s.close();
  }

  @Test
  public void classesOfAnEarlierSessionAreFoundFromTheMetadata() {
    DBSession first = new DBSession();
    first.createClass("A", NAME);
    first.createClass("B", new DBAttr[] {new DBAttr("n", DBAttr.C_INT)});
    first.close();
    final DBSession s = new DBSession();
    // A name never created gives CLASS_NOT_FOUND, while B comes back from the first session's
    // metadata with its attribute name and type.
    assertEquals(DBException.CLASS_NOT_FOUND, failure(new Runnable() {
      public void run() { s.findClass("C"); }
    }).getErrorCode());
    DBClass b = s.findClass("B");
    assertEquals("n", b.getAttrs()[0].name);
    assertEquals(DBAttr.C_INT, b.getAttrs()[0].type);
    assertArrayEquals(new String[] {"A", "B"}, s.getAllClasses());
    s.close();
  }

  @Test
  public void deletingAClassRemovesItsStoreAndMetadataOnly() {
    final DBSession s = new DBSession();
    s.createClass("A", NAME);
    s.createClass("B", NAME).create(new int[] {0}, new Object[] {"b"});
    s.createClass("C", NAME);
    // Deleting A removes its record store and its metadata entry, and B's object is still
    // readable.
    s.findClass("A").delete();
    assertArrayEquals(new String[] {"B", "C"}, s.getAllClasses());
    assertEquals(DBException.CLASS_NOT_FOUND, failure(new Runnable() {
      public void run() { s.findClass("A"); }
    }).getErrorCode());
    assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("A"));
    assertEquals("b", s.findClass("B").match(0, "b").getString(0));
    s.close();
  }

  @Test
  public void everythingWrittenIsThereInANewSession() {
    DBSession s = new DBSession();
    DBClass dept = s.createClass("Dept", NAME);
    DBClass emp = s.createClass("Emp", new DBAttr[] {
        new DBAttr("name", DBAttr.C_STRING), new DBAttr("dept", DBAttr.C_OBJECT)});
    DBObject lab = dept.create(new int[] {0}, new Object[] {"Lab"});
    DBObject ann = emp.create(new int[] {0, 1}, new Object[] {"Ann", lab});
    ann.set(0, "Anne"); // still pending when the session closes
    // Closing writes the pending rename, so the new session matches "Anne".
    s.close();
    DBSession again = new DBSession();
    DBObject found = again.findClass("Emp").match(0, "Anne");
    assertEquals("Lab", found.getDBObject(1).getString(0));
    again.close();
  }

  @Test
  public void recordStoreFailureComesAsNativeErrorKeepingTheRmsException() {
    DBSession s = new DBSession();
    // getObjByID returns an object for an ID with no stored record, and the error shows up only on
    // the first read.
    final DBObject missing = s.createClass("A", NAME).getObjByID(new byte[] {0, 0, 0, 2, 0, 0, 0, 9});
    DBException e = failure(new Runnable() {
      public void run() { missing.getString(0); }
    });
    // The record store exception is kept as the native error and named in the message.
    assertEquals(DBException.NATIVE_ERROR, e.getErrorCode());
    assertTrue(e.getNativeError() instanceof InvalidRecordIDException);
    assertEquals("System exception: " + e.getNativeError(), e.getMessage());
    s.close();
  }
}
