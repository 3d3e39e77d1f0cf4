/*
 * Plays whole games through the menu and key input on the one MIDlet booted for the JVM. The games
 * are against the computer, between two players and alone. They cover eight-ball and nine-ball,
 * placing, aiming, spin and power, game over, continuing, and the in-game keys. Each test starts
 * from the main menu with Game.toMenu or newGame, so a test may assume nothing about the state the
 * previous test left. Tests that switch expert mode on switch it off at the end, because the
 * option store is shared.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GameTest
{
   /**
    * Option flag 5 is expert mode, which decides whether the nine-ball notice page appears; it is
    * set directly in the canvas's options store.
    */
   private static void expert(boolean on) throws Exception
   {
      Game.toMenu();
      Game.canvas.getOptions().setFlag((byte) 5, on);
   }

   /** The game scene as it paints now, with the aiming line cut to the given segments. */
   private static int[] frame(final int segments) throws Exception
   {
      final Image image = Image.createImage(176, 208);
      // The count is changed and restored inside one serially call, on the thread that runs the
      // loop, so no loop pass sees the cut line.
      final int shown = AimGuide.segmentCount;
      Game.serially(() -> {
         AimGuide.segmentCount = segments;
         Game.scene().render(image.getGraphics());
         AimGuide.segmentCount = shown;
      });
      // Reads the painted frame back as ARGB values at the 176 by 208 size that Game.boot uses for
      // the screen.
      int[] pixels = new int[176 * 208];
      image.getRGB(pixels, 0, 176, 0, 0, 176, 208);
      return pixels;
   }

   @Test
   public void againstTheComputerEightAndNineBall() throws Exception
   {
      expert(false);
      Game.newGame(1, true);
      assertTrue(GameMain.ready);
      assertTrue(GameMain.eightBall);
      assertEquals(0, GameMain.playerA.kind);
      assertEquals(2, GameMain.playerB.kind);
      // With a game in progress the game row opens page 14 to ask first; open(0) confirms, open(1)
      // picks nine-ball, and page 10 shows the notice until key 20 dismisses it.
      Game.toMenu();
      Game.open(1);
      assertEquals("a game in progress asks first", 14, Game.page());
      Game.open(0);
      Game.open(1);
      assertEquals("the notice page", 10, Game.page());
      Game.press(20);
      Game.until(2);
      assertFalse(GameMain.eightBall);
      // Nine-ball has ten bodies: the cue at index 0 and nine balls.
      assertEquals(10, GameMain.sprites.length);
      expert(true);
      Game.toMenu();
      Game.open(1);
      Game.open(0);
      Game.open(1);
      assertSame("expert mode skips the notice", SplashScreen.gameScene, Game.scene());
      // the computer breaks: its cue placed by Navigator, then aimed and shot
      GameMain.currentPlayer = GameMain.playerB;
      GameMain.otherPlayer = GameMain.playerA;
      // Waiting for phase 9 lets the computer place the cue and shoot; a live cue body shows that
      // it was placed.
      Game.until(9);
      assertFalse(GameMain.sprites[0].dead);
      Game.rest();
      assertTrue("the rack was broken", GameMain.launched);
      expert(false);
   }

   @Test
   public void twoPlayersAndAGameAlone() throws Exception
   {
      Game.newGame(2, true);
      assertEquals(0, GameMain.playerA.kind);
      assertEquals(0, GameMain.playerB.kind);
      assertEquals("PLAYER 1 VS PLAYER 2", GameMain.statusText);
      Game.toMenu();
      Game.open(3);
      Game.open(3);
      Game.toMenu();
      Game.open(1);
      Game.open(0);
      Game.open(0);
      Game.until(2);
      assertNull("a game alone", GameMain.playerB);
      assertEquals("PRACTICE", GameMain.statusText);
      Game.toMenu();
      Game.open(3);
      Game.open(3);
   }

   @Test
   public void aHumanPlacesAimsSpinsAndShoots() throws Exception
   {
      expert(true);
      Game.newGame(2, true);
      Game.toAim();
      assertEquals("the cue in hand", 5, GameMain.phase);
      // Ball 1 sits 640 below the cursor, so DOWN puts the cursor onto it and clears cursorFree;
      // FIRE is then refused, and three LEFT presses move the cursor clear.
      Game.arrange(1, GameMain.cursorX, GameMain.cursorY + 640, 2, 10496, 20000, 3, 11776, 18000);
      Game.action(Canvas.DOWN);
      assertFalse(GameMain.cursorFree);
      Game.action(Canvas.FIRE);
      assertEquals("refused on a ball", 5, GameMain.phase);
      for (int i = 0; i < 3; ++i)
         Game.action(Canvas.LEFT);
      assertTrue(GameMain.cursorFree);
      int x = GameMain.cursorX, y = GameMain.cursorY;
      Game.action(Canvas.FIRE);
      assertEquals(6, GameMain.phase);
      Body cue = GameMain.sprites[0];
      assertFalse(cue.dead);
      assertEquals(x, cue.originX);
      assertEquals(y, cue.originY);
      AimGuide.setAim(AimGuide.angleFromVector(10496 - x, 20000 - y));
      int angle = AimGuide.angle;
      Game.action(Canvas.RIGHT);
      // Each RIGHT turns the aim by 7, and the angle wraps at 15360.
      assertEquals((angle + 7) % 15360, AimGuide.angle);
      Game.steps(3);
      // A full-length aiming line must paint differently from no line at all.
      assertFalse("the aiming line follows the cue", Arrays.equals(frame(AimGuide.segmentCount), frame(0)));
      Game.action(Canvas.FIRE);
      assertEquals("the spin stage", 7, GameMain.phase);
      Game.action(Canvas.UP);
      Game.action(Canvas.UP);
      // Each UP lowers the spin value v by 2, so two presses give -4.
      assertEquals(-4, AimGuide.v);
      Game.action(Canvas.FIRE);
      assertEquals(8, GameMain.phase);
      Game.steps(3);
      // After three loop steps the meter has risen above 320.
      assertTrue("the power meter runs", AimGuide.power > 320);
      Game.action(Canvas.FIRE);
      Game.until(10);
      Game.step();
      assertFalse("the cue rolls", cue.paused);
      Body struck = GameMain.sprites[2];
      Game.rest();
      // Ball 2 started at y 20000; moving up or being pocketed shows that the cue reached it.
      assertTrue("the balls collided", struck.originY < 20000 || struck.dead);
      for (Body b : GameMain.sprites)
         assertTrue(b.dead || b.paused);
      expert(false);
   }

   @Test
   public void gameOverAndContinuing() throws Exception
   {
      expert(false);
      Game.newGame(1, true);
      Game.arrange(0, 5000, 5000, 8, 3500, 3500, 9, 15000, 30000);
      // Different groups for the two players; with the eight pocketed, player A wins.
      GameMain.playerA.filter = 1;
      GameMain.playerB.filter = 2;
      Game.toAim();
      Game.shoot(-1, -1, 1500);
      for (int i = 0; !GameMain.sprites[8].dead; ++i)
      {
         assertTrue("the eight did not drop", i < 500);
         Game.step();
      }
      Game.steps(5);
      // Clearing rollingCount for one frame shows that the pocketed eight is drawn rolling along
      // the bar; the count is restored so the shot resolves normally.
      int[] shown = frame(AimGuide.segmentCount);
      int rolling = GameMain.rollingCount;
      GameMain.rollingCount = 0;
      assertFalse("the pocketed eight rolls along the bar", Arrays.equals(shown, frame(AimGuide.segmentCount)));
      GameMain.rollingCount = rolling;
      Game.rest();
      assertEquals(11, GameMain.phase);
      assertEquals("YOU WIN!", GameMain.statusText);
      assertFalse(GameMain.ready);
      Game.press(20);
      assertSame(SplashScreen.gameMenu, Game.scene());
      // After game over the main menu has 5 rows, with no row to continue.
      assertEquals("no row to continue", 5, ((MenuPage[]) Game.get(Game.menu(), "menus"))[0].itemCount);
      Game.newGame(2, true);
      Game.toAim();
      // Back while aiming returns to the menu, and its first row resumes the game at phase 6.
      Game.press(1001);
      assertSame(SplashScreen.gameMenu, Game.scene());
      Game.open(0);
      assertSame("the first row continues", SplashScreen.gameScene, Game.scene());
      assertEquals(6, GameMain.phase);
   }

   @Test
   public void inGameKeys() throws Exception
   {
      expert(false);
      Game.newGame(2, true);
      Game.toAim();
      int[] modes = new int[3];
      for (int i = 0; i < 3; ++i)
      {
         // Key 35 cycles hintMode, which reads 0, 2, 1 after each press.
         Game.press(35);
         modes[i] = GameMain.hintMode;
      }
      assertArrayEquals("# cycles the hints", new int[] { 0, 2, 1 }, modes);
      SaveStore options = Game.canvas.getOptions();
      boolean sound = options.getFlag((byte) 1);
      Game.press(42);
      assertEquals(!sound, options.getFlag((byte) 1));
      // A second store loaded from the saved records proves that the '*' toggle was written out,
      // not only changed in memory.
      SaveStore saved = new SaveStore();
      saved.addFlag(false);
      saved.load();
      assertEquals("* is saved", !sound, saved.getFlag((byte) 1));
      int panel = GameMain.panelTargetY;
      Game.press(51);
      // Key 51 sets the panel target to 182 + panelBaseY - panelTargetY, so it swaps the target
      // between panelBaseY and 182: from panelBaseY it goes to 182, and from 182 it goes back to
      // panelBaseY.
      assertEquals(182 + GameMain.panelBaseY - panel, GameMain.panelTargetY);
      int scroll = GameMain.scrollTarget;
      // Key 50 raises the scroll target by 3584 and key 56 lowers it by the same amount.
      Game.press(50);
      assertEquals(scroll + 3584, GameMain.scrollTarget);
      Game.press(56);
      assertEquals(scroll, GameMain.scrollTarget);
      Game.press(57);
      assertTrue("9 turns expert mode on", options.getFlag((byte) 5));
      Game.press(20);
      assertEquals(7, GameMain.phase);
      // From the spin stage (phase 7), key 49 goes back to aiming.
      Game.press(49);
      assertEquals("1 goes back to aiming", 6, GameMain.phase);
      expert(false);
   }
}
