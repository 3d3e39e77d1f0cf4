/*
 * Follows the start-up from boot: the intro scene runs until a key skips it, then the splash works
 * through its loading steps. The test checks that every image, string table, font and sound has
 * loaded, and that the splash holds until a key opens the main menu at page 0. It has to be the
 * first to boot the MIDlet, since Game.boot runs only once per JVM.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
   @Test
   public void introSplashLoadsEveryAssetThenMenu() throws Exception
   {
      Game.boot();
      assertTrue(Game.scene() instanceof ProgressScene);
      Game.steps(20);
      assertTrue("the intro plays on", Game.scene() instanceof ProgressScene);
      // Key 53 skips the intro.
      Game.press(53);
      assertTrue("a key skips the intro", Game.scene() instanceof SplashScreen);
      SplashScreen splash = (SplashScreen) Game.scene();
      // The splash loads in steps, one per loop pass, up to loadStep 14; more than 30 passes
      // counts as a failed step.
      for (int i = 0; (Integer) Game.get(splash, "loadStep") < 14; ++i)
      {
         assertTrue("a loading step failed", i < 30);
         Game.step();
      }
      assertNotNull(GameMain.digitsImage);
      assertNotNull(GameMain.ballsImage);
      assertNotNull(GameMain.boardImage);
      assertNotNull(GameMain.shadowImage);
      assertNotNull(LevelButton.background);
      assertNotNull(AimGuide.powerStrip);
      assertNotNull(AimGuide.panelImage);
      assertNotNull(SplashScreen.gameMenu.background);
      assertEquals("MENU", GameMenu.strings[67]);
      assertEquals("BREAK", GameMain.targetNames[4]);
      assertEquals(7, BitmapFont.stringWidth("A"));
      for (Object player : (Object[]) Game.get(Game.canvas, "players"))
         assertNotNull("a sound did not load", player);
      assertNotNull(SplashScreen.gameScene);
      Game.step();
      // With loading finished, a further step does not leave the splash; only a key does.
      assertSame("the menu waits for the splash", splash, Game.scene());
      Game.press(53);
      assertSame(SplashScreen.gameMenu, Game.scene());
      assertEquals(0, Game.page());
   }
}
