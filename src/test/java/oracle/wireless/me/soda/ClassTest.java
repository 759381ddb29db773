/*
 * Tests Emp objects, which have string, int, long and binary attributes, against empty in-memory
 * stores. A fresh session and class are made for each test; JUnit runs the superclass's @Before
 * that resets the stores before defineEmp. The tests cover value conversion on write and read,
 * reuse of the record freed by a delete, delayed writes and deletion. They also cover cursors and
 * matches, references that survive a new session, and CSV loading with its error messages.
 */
package oracle.wireless.me.soda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.StringReader;

import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ClassTest extends EmulatedStores {

  /**
   * Positions of name and age, shared by person and the CSV loads.
   */
  static final int[] NAME_AGE = {0, 1};

  DBSession s;
  DBClass emp;

  @Before
  public void defineEmp() {
    s = new DBSession();
    emp = s.createClass("Emp", new DBAttr[] {
        new DBAttr("name", DBAttr.C_STRING), new DBAttr("age", DBAttr.C_INT),
        new DBAttr("born", DBAttr.C_LONG), new DBAttr("photo", DBAttr.C_BINARY)});
  }

  @After
  public void closeSession() {
    // The byID check means no second close is made for a session a test has already closed, as the
    // reference test does.
    if (s.byID != null) s.close();
  }

  /**
   * Only name and age are filled, and age may be given as text that create converts.
   */
  DBObject person(String name, Object age) {
    return emp.create(NAME_AGE, new Object[] {name, age});
  }

  @Test
  public void createConvertsValuesAndReusesAFreedRecord() {
    // Each value is converted to its attribute's type: "41" becomes int 41, Integer 1970 becomes
    // long 1970, and the hex text "0aff" becomes bytes {0x0A, 0xFF}.
    DBObject ann = emp.create(emp.allAttr(), new Object[] {"Ann", "41", new Integer(1970), "0aff"});
    assertEquals(new Integer(41), ann.get(1, null));
    assertEquals(new Long(1970), ann.get(2, null));
    assertArrayEquals(new byte[] {0x0A, (byte) 0xFF}, ann.getBinary(3));
    // The next create returns the same object ID as the deleted Ann, so the freed record is used
    // again.
    byte[] annID = ann.getObjID();
    ann.delete();
    assertArrayEquals(annID, person("Bob", "7").getObjID());
  }

  @Test
  public void rejectedCreateLeavesTheObjectCreatedBeforeIt() {
    DBObject ann = person("Ann", "30");
    // "x" cannot become an int, so this create fails with BAD_VALUE while Ann stays intact.
    assertEquals(DBException.BAD_VALUE, failure(new Runnable() {
      public void run() { person("Bob", "x"); }
    }).getErrorCode());
    assertEquals("Ann", ann.getString(0));
    assertEquals(30, ann.getInt(1));
  }

  @Test
  public void readsConvertBetweenTypes() {
    // Reads then convert the other way: "12" reads as int 12, int 30 as long, the long as decimal
    // text and the bytes as hex text "0aff".
    final DBObject ann = emp.create(emp.allAttr(),
        new Object[] {"12", new Integer(30), new Long(5000000000L), new byte[] {0x0A, (byte) 0xFF}});
    assertEquals(12, ann.getInt(0));
    assertEquals(30L, ann.getLong(1));
    assertEquals("5000000000", ann.getString(2));
    assertEquals("0aff", ann.getString(3));
    ann.set(0, ann.getString(3)); // the text of bytes goes back into bytes
    assertArrayEquals(new byte[] {0x0A, (byte) 0xFF}, ann.getBinary(0));
    // A reference read of an int gives CAST_ERROR, while an unparsable int read of bytes gives
    // BAD_VALUE.
    assertEquals(DBException.CAST_ERROR, failure(new Runnable() {
      public void run() { ann.getDBObject(1); }
    }).getErrorCode());
    assertEquals(DBException.BAD_VALUE, failure(new Runnable() {
      public void run() { ann.getInt(3); }
    }).getErrorCode());
  }

  @Test
  public void updatesAreWrittenWhenAnotherObjectIsLoaded() throws Exception {
    DBObject ann = person("Ann", "30");
    DBObject bob = person("Bob", "40");
    ann.set(0, "Anne");
    ann.set(1, 31);
    ann.set(2, 7L);
    ann.set(new int[] {3}, new Object[] {new byte[] {1}});
    RecordStore store = RecordStore.openRecordStore("Emp", false); // the one the session holds
    // Record 2 holds Ann, and her sets are still only in memory. ISO-8859-1 maps each raw byte to
    // one char, so contains can search the record.
    assertFalse(new String(store.getRecord(2), "ISO-8859-1").contains("Anne"));
    // Loading Bob writes Ann's pending changes to her record.
    assertEquals("Bob", bob.getString(0));
    assertTrue(new String(store.getRecord(2), "ISO-8859-1").contains("Anne"));
    assertEquals(31, ann.getInt(1));
    assertEquals(7L, ann.getLong(2));
    assertArrayEquals(new byte[] {1}, ann.getBinary(3));
  }

  @Test
  public void deletedObjectIsGoneAndSkippedByEveryScan() {
    DBObject[] all = {person("A", "1"), person("B", "2"), person("C", "3"), person("D", "4")};
    // A second handle on B's ID reports OBJ_DELETED after the delete made through the first
    // handle.
    final DBObject b = emp.getObjByID(all[1].getObjID());
    all[1].delete();
    assertEquals(DBException.OBJ_DELETED, failure(new Runnable() {
      public void run() { b.getString(0); }
    }).getErrorCode());
    // Both the forward scan and the backward scan from last skip the deleted B.
    DBCursor scan = emp.createCursor(null, null);
    assertEquals(all[0], scan.next());
    assertEquals(all[2], scan.next());
    assertEquals(all[3], scan.next());
    assertNull(scan.next());
    assertEquals(all[3], scan.last());
    assertEquals(all[2], scan.prior());
    assertEquals(all[0], scan.prior());
  }

  @Test
  public void cursorsMatchOneOrSeveralConvertedValues() {
    DBObject ann = person("Ann", "30");
    DBObject bob = person("Bob", "30");
    DBObject cid = person("Cid", "30");
    person("Ann", "31");
    // "30" is converted to the int age, so the fourth person, aged 31, is left out. The prior call
    // moves back from last (Cid) to Bob.
    DBCursor thirty = emp.createCursor(1, "30");
    assertEquals(ann, thirty.first());
    assertEquals(bob, thirty.next());
    assertEquals(cid, thirty.last());
    assertEquals(bob, thirty.prior());
    thirty.close();
    // Every listed attribute must match after conversion; Bob is 30, not 31, so the second match
    // returns null.
    assertEquals(ann, emp.match(new int[] {0, 1}, new Object[] {"Ann", new Integer(30)}));
    assertNull(emp.match(new int[] {0, 1}, new Object[] {"Bob", "31"}));
  }

  @Test
  public void referencesComeBackAsObjectsAlsoInANewSession() {
    DBClass team = s.createClass("Team", new DBAttr[] {
        new DBAttr("lead", DBAttr.C_OBJECT), new DBAttr("members", DBAttr.C_OBJARRAY)});
    DBObject ann = person("Ann", "30");
    DBObject bob = person("Bob", "40");
    // The lead is one reference and the members are an array of two, both holding Ann.
    DBObject t = team.create(team.allAttr(), new Object[] {ann, new DBObject[] {ann, bob}});
    assertEquals(ann, t.getDBObject(0));
    assertEquals(ann, s.getObjByID(ann.getObjID()));
    // The text form is the class name and record ID; Bob is record 3 of Emp.
    assertEquals("Emp/3", bob.toString());
    // The ID bytes alone let the new session find the object and its class.
    byte[] teamID = t.getObjID();
    s.close();
    DBSession again = new DBSession();
    // An object-array attribute reads back as DBObject[], and its elements load like any object.
    DBObject[] members = (DBObject[]) again.getObjByID(teamID).get(1, null);
    assertEquals("Bob", members[1].getString(0));
    assertEquals(members[0], again.getObjByID(teamID).getDBObject(0));
    again.close();
  }

  @Test
  public void classDescribesItsAttributes() {
    assertEquals(1, emp.getPosition("age"));
    assertEquals("Emp", emp.getName());
    assertEquals("born", emp.getAttrs()[2].name);
    assertArrayEquals(new int[] {0, 1, 2, 3}, emp.allAttr());
    assertSame(s, emp.getSession());
    assertSame(emp, person("Ann", "30").getDBClass());
    DBException e = failure(new Runnable() {
      public void run() { emp.getPosition("salary"); }
    });
    assertEquals(DBException.ATTR_NOT_FOUND, e.getErrorCode());
    assertEquals("Attribute salary is not found in class Emp", e.getMessage());
  }

  @Test
  public void loadsQuotedDoubledNullAndBlankLines() throws IOException {
    // Row by row: single quotes keep the embedded double quotes. The blank line is skipped and not
    // counted. Doubled quotes inside double quotes become one, and "" gives a null age. Leading
    // spaces are dropped while the trailing one in "Cid " is kept, '41' is unquoted, an empty name
    // is null, and a blank age is null.
    String csv = "'Ann, \"Jr.\"', 30\n\n\"Bob \"\"B\"\"\",\"\"\r\n  Cid ,'41'\n,50\nDan, \n";
    assertEquals(5, DBLoader.loadCSV(emp, new StringReader(csv), NAME_AGE));
    DBCursor c = emp.createCursor(null, null);
    DBObject ann = c.next(), bob = c.next(), cid = c.next(), noName = c.next(), dan = c.next();
    assertEquals("Ann, \"Jr.\"", ann.getString(0));
    assertEquals(30, ann.getInt(1));
    assertEquals("Bob \"B\"", bob.getString(0));
    assertNull(bob.get(1, null));
    assertEquals("Cid ", cid.getString(0));
    assertEquals(41, cid.getInt(1));
    assertNull(noName.get(0, null));
    assertEquals(50, noName.getInt(1));
    assertEquals("Dan", dan.getString(0));
    assertNull(dan.get(1, null));
  }

  /**
   * Returns the BAD_CSV message and fails the test if the load succeeds.
   */
  String csvError(String csv) throws IOException {
    try {
      DBLoader.loadCSV(emp, new StringReader(csv), NAME_AGE);
    } catch (DBException e) {
      assertEquals(DBException.BAD_CSV, e.getErrorCode());
      return e.getMessage();
    }
    throw new AssertionError("loaded " + csv);
  }

  @Test
  public void badCsvNamesRowAndColumn() throws IOException {
    String prefix = "Bad format in comma-separated value data, row ";
    // Rows and columns count from 1. "Ann,," has a third column for two positions, and a last row
    // with no line end is incomplete.
    assertEquals(prefix + "2, col 2: Too few values", csvError("Ann,1\nBob\n"));
    assertEquals(prefix + "1, col 3: Too many values", csvError("Ann,,\n"));
    assertEquals(prefix + "1, col 2: Incomplete record at the end", csvError("Ann,1"));
  }
}
