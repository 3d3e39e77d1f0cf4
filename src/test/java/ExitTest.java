/*
 * Checks the MIDlet's lifecycle through the shared Game harness. The menu's tick counter must
 * advance after startApp and must freeze after pauseApp. Back on the main menu must then keep a
 * game in progress, and must destroy the MIDlet once that game is over.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
   /**
    * Reads the menu's private tick field by reflection; its growth is the only sign used here that
    * the loop is running.
    */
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
      // A five-second deadline turns a loop that never restarts into a failure instead of a hang.
      long end = System.currentTimeMillis() + 5000;
      while (tick() < before + 5)
      {
         assertTrue("startApp did not restart the loop", System.currentTimeMillis() < end);
         Thread.sleep(20);
      }
      PoolMIDlet.instance.pauseApp();
      // Waits for any pass already queued on the host's thread, so a pass in flight cannot bump
      // tick after before is read.
      Game.settle();
      before = tick();
      Thread.sleep(300);
      assertEquals("pauseApp did not stop the loop", before, tick());
      // a game in progress: back asks first, and no keeps it
      Game.newGame(2, true);
      Game.toMenu();
      Game.press(1001);
      assertEquals(13, Game.page());
      Game.open(1);
      assertEquals(0, Game.page());
      assertTrue(GameMain.ready);
      // once the game is over, back on the main menu destroys the MIDlet
      Game.open(0);
      // Cue at (5000, 5000) and the eight at (3500, 3500), with ball 9 far away, so pocketTopLeft
      // sinks the eight and the game ends, clearing GameMain.ready.
      Game.arrange(0, 5000, 5000, 8, 3500, 3500, 9, 15000, 30000);
      GameMain.playerA.filter = 1;
      Game.pocketTopLeft();
      Game.press(20);
      assertFalse(GameMain.ready);
      assertNotNull(MIDletBridge.getMIDletContext(PoolMIDlet.instance));
      // Only the key press is sent, with no loop step after it; destruction shows as the canvas's
      // running flag cleared and the emulator holding no context for the MIDlet.
      Game.serially(() -> Game.canvas.keyPressed(1001));
      assertFalse(Game.canvas.running);
      assertNull(MIDletBridge.getMIDletContext(PoolMIDlet.instance));
   }
}
