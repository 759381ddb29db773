/*
 * Base class for the tests: before each test it installs a new microemu emulator with in-memory
 * record stores, so no stores carry over between tests.
 */
package oracle.wireless.me.soda;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

/** Gives each test fresh record stores in memory from microemu. */
public abstract class EmulatedStores {

  @Before
  public void freshStores() {
    Common c = new Common(null);
    c.setRecordStoreManager(new MemoryRecordStoreManager());
    MIDletBridge.setMicroEmulator(c);
  }

  /**
   * Returns the DBException that call throws and fails the test when none is thrown.
   */
  static DBException failure(Runnable call) {
    try {
      call.run();
    } catch (DBException e) {
      return e;
    }
    throw new AssertionError("no DBException");
  }
}
