import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
   private static int tick() throws Exception
   {
      return (Integer) Game.get(Game.menu(), "tick");
   }

   @Test
   public void hostPauseAndStartThenExit() throws Exception
   {
      Game.toMenu();
      int before = tick();
      PoolMIDlet.instance.startApp();
      long end = System.currentTimeMillis() + 5000;
      while (tick() < before + 5)
      {
         assertTrue("startApp did not restart the loop", System.currentTimeMillis() < end);
         Thread.sleep(20);
      }
      PoolMIDlet.instance.pauseApp();
      Game.settle();
      before = tick();
      Thread.sleep(300);
      assertEquals("pauseApp did not stop the loop", before, tick());
      // no game in progress: back on the main menu destroys the MIDlet
      assertNotNull(MIDletBridge.getMIDletContext(PoolMIDlet.instance));
      Game.press(1001);
      assertFalse(Game.canvas.running);
      assertNull(MIDletBridge.getMIDletContext(PoolMIDlet.instance));
      // a game in progress: back asks first, and no keeps the menu
      Game.newGame(2, true);
      Game.toMenu();
      Game.press(1001);
      assertEquals(13, Game.page());
      Game.open(1);
      assertEquals(0, Game.page());
      assertTrue(GameMain.ready);
   }
}
