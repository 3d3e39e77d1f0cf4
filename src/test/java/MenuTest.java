/*
 * Drives the menu pages through key and soft-key input, and checks the rows and labels they show.
 * Private menu state is read by reflection through Game.get. Toggled options are checked both in
 * memory and in a store reloaded from its saved records. The last test renders BitmapFont text
 * into small images and compares their pixels.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest
{
   /**
    * Reads the menu's private array of pages by index.
    */
   private static MenuPage page(int n) throws Exception
   {
      return ((MenuPage[]) Game.get(Game.menu(), "menus"))[n];
   }

   /**
    * A separate store loaded from the saved records, built with addFlag(false) as SaveStoreTest
    * builds its stores, so its values cannot come from the canvas's in-memory options.
    */
   private static SaveStore reload() throws Exception
   {
      SaveStore store = new SaveStore();
      store.addFlag(false);
      store.load();
      return store;
   }

   @Test
   public void mainMenuWrapsOpensAndGoesBackWithTheSoftKeys() throws Exception
   {
      Game.toMenu();
      assertEquals(0, Game.row());
      // The cursor wraps: UP from row 0 lands on row 4, and DOWN from row 4 lands on row 0.
      Game.action(Canvas.UP);
      assertEquals(4, Game.row());
      Game.action(Canvas.DOWN);
      assertEquals(0, Game.row());
      Game.action(Canvas.DOWN);
      Game.action(Canvas.DOWN);
      Command left = (Command) Game.get(Game.canvas, "leftCommand");
      Command right = (Command) Game.get(Game.canvas, "rightCommand");
      assertEquals("SELECT", left.getLabel());
      assertEquals("EXIT", right.getLabel());
      assertTrue(Game.softKeys().contains(left) && Game.softKeys().contains(right));
      // Selecting is animated, so the loop is stepped until page 3 opens.
      Game.command("leftCommand");
      for (int i = 0; Game.page() != 3; ++i)
      {
         assertTrue("the left soft key did not select", i < 300);
         Game.step();
      }
      // Re-read after the page change, since the right soft key now carries BACK.
      right = (Command) Game.get(Game.canvas, "rightCommand");
      assertEquals("BACK", right.getLabel());
      assertTrue(Game.softKeys().contains(right));
      Game.command("rightCommand");
      Game.step();
      assertEquals(0, Game.page());
      assertEquals("back returns to the row left", 2, Game.row());
   }

   @Test
   public void optionsToggleAndAreSaved() throws Exception
   {
      Game.toMenu();
      Game.open(2);
      SaveStore options = Game.canvas.getOptions();
      int[] flags = { 1, 2, 5 };
      boolean[] before = new boolean[3];
      for (int i = 0; i < 3; ++i)
         before[i] = options.getFlag((byte) flags[i]);
      // Opening each of the first four rows must change that row's side label.
      for (int row = 0; row < 4; ++row)
      {
         String shown = page(3).items[row].sideLabel;
         Game.open(row);
         assertNotEquals("row " + row, shown, page(3).items[row].sideLabel);
      }
      assertEquals(Boolean.TRUE, Game.get(Game.menu(), "practice"));
      SaveStore saved = reload();
      for (int i = 0; i < 3; ++i)
      {
         // Flags 1, 2 and 5 are each inverted, both in the live options and in the reloaded store.
         assertEquals(!before[i], options.getFlag((byte) flags[i]));
         assertEquals(!before[i], saved.getFlag((byte) flags[i]));
      }
   }

   @Test
   public void aboutShowsTheSuiteVersion() throws Exception
   {
      Game.toMenu();
      Game.open(3);
      assertEquals(4, Game.page());
      String version = PoolMIDlet.instance.getAppProperty("MIDlet-Version");
      assertEquals("1.0.0", version);
      // The about text ends with the version followed by "_", the character that BitmapFont treats
      // as a line break.
      assertTrue(page(4).items[0].label.endsWith(version + "_"));
   }

   @Test
   public void helpTextScrollsToItsEndAndBack() throws Exception
   {
      Game.toMenu();
      Game.open(4);
      assertEquals(5, Game.page());
      Game.open(1);
      assertEquals(7, Game.page());
      // atEnd and scrollOffset are static fields of GameMenu, hence the class is passed to
      // Game.get.
      for (int i = 0; !((Boolean) Game.get(GameMenu.class, "atEnd")).booleanValue(); ++i)
      {
         assertTrue("the text never ends", i < 30);
         Game.action(Canvas.DOWN);
      }
      int end = (Integer) Game.get(GameMenu.class, "scrollOffset");
      assertTrue(end > 0);
      Game.action(Canvas.DOWN);
      assertEquals("no scrolling past the end", end, Game.get(GameMenu.class, "scrollOffset"));
      // end / 10 + 2 UP presses, for example 11 presses when end is 95.
      for (int i = 0; i < end / 10 + 2; ++i)
         Game.action(Canvas.UP);
      assertEquals(0, Game.get(GameMenu.class, "scrollOffset"));
      // FIRE leaves the help text and returns to page 5 with the same row selected.
      Game.action(Canvas.FIRE);
      Game.step();
      assertEquals(5, Game.page());
      assertEquals(1, Game.row());
   }

   private static Image black()
   {
      Image image = Image.createImage(40, 40);
      image.getGraphics().fillRect(0, 0, 40, 40);
      return image;
   }

   private static int[] pixels(Image image)
   {
      int[] pixels = new int[40 * 40];
      image.getRGB(pixels, 0, 40, 0, 0, 40, 40);
      return pixels;
   }

   @Test
   public void bottomAnchoredTextPutsEachLineBelowTheLast() throws Exception
   {
      // Boots the MIDlet and lets the splash finish loading before BitmapFont is used.
      Game.toMenu();
      Image apart = black(), joined = black();
      BitmapFont.draw(apart.getGraphics(), "A", 0, 10, Graphics.LEFT | Graphics.TOP);
      BitmapFont.draw(apart.getGraphics(), "B", 0, 20, Graphics.LEFT | Graphics.TOP);
      // "A_B" drawn bottom-anchored at y 20 must match A drawn with its top at 10 and B with its
      // top at 20, pixel for pixel, so the lines are 10 apart and each follows the one before
      // downwards.
      BitmapFont.draw(joined.getGraphics(), "A_B", 0, 20, Graphics.LEFT | Graphics.BOTTOM);
      assertArrayEquals(pixels(apart), pixels(joined));
   }
}
