/*
 * Checks that SaveStore recovers from a damaged record store. It loads the defaults instead of
 * failing, keeps a single store, and can save and read back again afterwards.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveStoreTest
{
   private static SaveStore fresh()
   {
      SaveStore store = new SaveStore();
      store.addFlag(false);
      return store;
   }

   @Test
   public void anUnreadableStoreIsRecoveredToItsDefaults() throws Exception
   {
      Game.toMenu();
      SaveStore options = Game.canvas.getOptions();
      // Saving a non-default value first ensures that a store exists and that the test can tell a
      // default from a saved value.
      options.setFlag((byte) 1, false);
      options.save();
      String[] names = RecordStore.listRecordStores();
      assertEquals(1, names.length);
      RecordStore broken = RecordStore.openRecordStore(names[0], false);
      // Deleting record 4 leaves the store unreadable for load.
      broken.deleteRecord(4);
      broken.closeRecordStore();
      SaveStore store = fresh();
      store.load();
      assertTrue("the default, not the saved value", store.getFlag((byte) 1));
      assertEquals("", store.primaryText);
      // Recovery leaves exactly one record store, not a second beside it.
      assertEquals(1, RecordStore.listRecordStores().length);
      store.setFlag((byte) 1, false);
      store.save();
      SaveStore again = fresh();
      again.load();
      assertFalse("the new store reads back", again.getFlag((byte) 1));
   }
}
