/*
 * Runs the database library on a desktop JVM and walks through its main uses in order. The
 * microemu emulator gets in-memory record stores first, before any DBSession opens a store. The
 * program then defines a Dept and an Emp class, creates two departments and loads three employees
 * from CSV text. It links each employee to a department by age, lists the Sales staff, updates one
 * employee and deletes another. After closing, a second session reads the classes and remaining
 * objects back from the same stores.
 */
package example;

import java.io.StringReader;

import oracle.wireless.me.soda.DBAttr;
import oracle.wireless.me.soda.DBClass;
import oracle.wireless.me.soda.DBCursor;
import oracle.wireless.me.soda.DBLoader;
import oracle.wireless.me.soda.DBObject;
import oracle.wireless.me.soda.DBSession;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

/** An application of the library; microemu's stores in memory stand in for the phone's. */
public class SodaExample {

  public static void main(String[] args) throws Exception {
    // The stores live only in this JVM, so the second session can see data only because it runs in
    // the same process.
    Common phone = new Common(null);
    phone.setRecordStoreManager(new MemoryRecordStoreManager());
    MIDletBridge.setMicroEmulator(phone);

    DBSession session = new DBSession();
    DBClass dept = session.createClass("Dept", new DBAttr[] {new DBAttr("name", DBAttr.C_STRING)});
    DBClass emp = session.createClass("Emp", new DBAttr[] {
        new DBAttr("name", DBAttr.C_STRING), new DBAttr("age", DBAttr.C_INT),
        new DBAttr("dept", DBAttr.C_OBJECT)});
    // The int array gives the attribute positions that the values fill, here only position 0, the
    // name.
    DBObject sales = dept.create(new int[] {0}, new Object[] {"Sales"});
    DBObject lab = dept.create(new int[] {0}, new Object[] {"Lab"});
    System.out.println("Defined classes Dept and Emp, created " + sales + " and " + lab);

    // The single quotes keep the comma inside "Bob, Jr." as one value. Positions {0, 1} map the
    // two CSV columns to name and age and leave dept unset.
    String csv = "Ann,30\n'Bob, Jr.',41\n\"Cid\",25\n";
    int rows = DBLoader.loadCSV(emp, new StringReader(csv), new int[] {0, 1});
    System.out.println("Loaded " + rows + " employees from CSV");

    DBCursor all = emp.createCursor(null, null);
    // Ann (30) and Bob (41) are over 28 and go to Sales; Cid (25) goes to Lab.
    for (DBObject e; (e = all.next()) != null; ) e.set(2, e.getInt(1) > 28 ? sales : lab);
    all.close();

    // Matches on the dept attribute, so only Ann and Bob are listed.
    DBCursor inSales = emp.createCursor(emp.getPosition("dept"), sales);
    for (DBObject e; (e = inSales.next()) != null; )
      System.out.println("In Sales: " + e.getString(0) + ", dept " + e.getDBObject(2).getString(0));
    inSales.close();

    DBObject bob = emp.match(0, "Bob, Jr.");
    bob.set(1, 42);
    System.out.println("Updated " + bob + ": age " + bob.getInt(1));
    DBObject cid = emp.match(0, "Cid");
    System.out.println("Deleting " + cid);
    cid.delete();
    // Closing also writes Bob's age change, which may still be pending in memory.
    session.close();

    DBSession again = new DBSession();
    String[] names = again.getAllClasses();
    System.out.println("New session finds " + names.length + " classes: " + names[0] + ", " + names[1]);
    DBCursor found = again.findClass("Emp").createCursor(null, null);
    // Cid was deleted, so only Ann and Bob are found, and their dept references come back as
    // objects.
    for (DBObject e; (e = found.next()) != null; )
      System.out.println("Found " + e + ": " + e.getString(0) + ", age " + e.getInt(1)
          + ", dept " + e.getDBObject(2).getString(0));
    found.close();
    again.close();
  }
}
