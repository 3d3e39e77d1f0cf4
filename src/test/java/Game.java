import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test helper: boots the MIDlet once per JVM in MicroEmulator without a window, stops its loop
 * through the MIDlet's own pauseApp, then steps the loop by hand and sends keys as the host does.
 */
public class Game
{
   static PoolCanvas canvas;
   static Graphics screen;
   private static Method updateScene;
   private static Method updatePlayback;

   static synchronized void boot() throws Exception
   {
      if (canvas != null)
         return;
      Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad",
         System.getProperty("suite.attributes"), "PoolMIDlet" });
      for (int i = 0; PoolCanvas.instance() == null || !PoolCanvas.instance().running; ++i)
      {
         check(i < 1000, "the MIDlet did not start");
         Thread.sleep(20);
      }
      canvas = PoolCanvas.instance();
      PoolMIDlet.instance.pauseApp();
      settle();
      updateScene = PoolCanvas.class.getDeclaredMethod("updateScene", long.class);
      updateScene.setAccessible(true);
      updatePlayback = PoolCanvas.class.getDeclaredMethod("updatePlayback", long.class);
      updatePlayback.setAccessible(true);
      screen = Image.createImage(176, 208).getGraphics();
   }

   interface Task
   {
      void run() throws Exception;
   }

   /** Runs the task on the host's thread, where PoolCanvas.run makes its passes, and waits. */
   static void serially(final Task task) throws Exception
   {
      final Object[] outcome = new Object[1];
      synchronized (outcome)
      {
         PoolMIDlet.display.callSerially(() -> {
            Object result = "done";
            try
            {
               task.run();
            }
            catch (Throwable t)
            {
               result = t;
            }
            synchronized (outcome)
            {
               outcome[0] = result;
               outcome.notifyAll();
            }
         });
         long end = System.currentTimeMillis() + 10000;
         while (outcome[0] == null && System.currentTimeMillis() < end)
            outcome.wait(1000);
      }
      check(outcome[0] != null, "the host's thread did not answer");
      if (outcome[0] instanceof Exception)
         throw (Exception) outcome[0];
      if (outcome[0] instanceof Error)
         throw (Error) outcome[0];
   }

   /** Waits until the host's thread has run what was queued before (a loop pass in flight). */
   static void settle() throws Exception
   {
      serially(() -> {});
   }

   /** One pass of the game loop, as PoolCanvas.run makes it, then a paint. */
   static void step() throws Exception
   {
      serially(() -> {
         // Only the 90 ms frame pacing of the game scene is skipped.
         EventQueue.nextTickTime = 0;
         long now = System.currentTimeMillis();
         updateScene.invoke(canvas, now);
         updatePlayback.invoke(canvas, now);
         scene().render(screen);
      });
   }

   static void steps(int n) throws Exception
   {
      for (int i = 0; i < n; ++i)
         step();
   }

   static Scene scene() throws Exception
   {
      return (Scene) get(canvas, "currentScene");
   }

   static void press(int keyCode) throws Exception
   {
      serially(() -> canvas.keyPressed(keyCode));
      step();
      serially(() -> canvas.keyReleased(keyCode));
      step();
   }

   /** A soft key, as the host delivers it. */
   static void command(String field) throws Exception
   {
      Command c = (Command) get(canvas, field);
      serially(() -> canvas.commandAction(c, canvas));
   }

   /** A device key such as Canvas.UP or Canvas.FIRE, by its device code. */
   static void action(int gameAction) throws Exception
   {
      press(canvas.getKeyCode(gameAction));
   }

   static void check(boolean ok, String what)
   {
      if (!ok)
         throw new AssertionError(what);
   }

   static GameMenu menu()
   {
      return SplashScreen.gameMenu;
   }

   static int page() throws Exception
   {
      return ((Byte) get(menu(), "currentMenu")).intValue();
   }

   static int row() throws Exception
   {
      return ((Byte) get(menu(), "selectedItem")).intValue();
   }

   /** Boots if needed and brings the game to the main menu, skipping the intro and splash. */
   static void toMenu() throws Exception
   {
      boot();
      for (int i = 0; !(scene() instanceof GameMenu); ++i)
      {
         check(i < 500, "the menu did not open");
         if (scene() instanceof EventQueue)
            press(GameMain.phase == 11 ? 20 : 1001);
         else
            press(48);
      }
      for (int i = 0; page() != 0; ++i)
      {
         check(i < 5, "back did not reach the main menu");
         press(1001);
      }
   }

   /** Moves the menu cursor down to a row and selects it, waiting for the cursor's flight. */
   static void open(int target) throws Exception
   {
      for (int i = 0; row() != target; ++i)
      {
         check(i < 10, "no row " + target);
         action(Canvas.DOWN);
      }
      action(Canvas.FIRE);
      for (int i = 0; ((Boolean) get(menu(), "pendingSelect")).booleanValue(); ++i)
      {
         check(i < 300, "the row did not open");
         step();
      }
   }

   /** From the main menu: page 1 (against the computer) or 2, eight-ball or nine-ball. */
   static void newGame(int page, boolean eight) throws Exception
   {
      toMenu();
      boolean ready = GameMain.ready;
      open(page - 1 + (ready ? 1 : 0));
      if (ready)
         open(0);
      open(eight ? 0 : 1);
      if (page() == 10)
         press(20);
      until(2);
   }

   /** Steps until the game is in one of the phases. */
   static void until(int... phases) throws Exception
   {
      for (int i = 0; ; ++i)
      {
         for (int p : phases)
            if (GameMain.phase == p && scene() == SplashScreen.gameScene)
               return;
         check(i < 5000, "stuck in phase " + GameMain.phase);
         step();
      }
   }

   /** Puts the listed balls (index, x, y) on the table at rest after the break; the rest are down. */
   static void arrange(int... balls)
   {
      PoolTable.clearBalls();
      for (int i = 0; i < GameMain.sprites.length; ++i)
         GameMain.sprites[i].dead = true;
      for (int i = 0; i < balls.length; i += 3)
      {
         Body b = GameMain.sprites[balls[i]];
         b.init(balls[i + 1], balls[i + 2], 0, 0, balls[i]);
         b.paused = true;
         PoolTable.addBall(b);
      }
      GameMain.launched = true;
      GameMain.secondHit = true;
      GameMain.playerA.filter = GameMain.eightBall ? 3 : 0;
      if (GameMain.playerB != null)
         GameMain.playerB.filter = GameMain.playerA.filter;
   }

   /** Hurries a human's turn on to aiming (phase 6) or placing the cue (phase 5). */
   static void toAim() throws Exception
   {
      for (int i = 0; GameMain.phase != 6 && GameMain.phase != 5; ++i)
      {
         check(i < 100, "no aiming, phase " + GameMain.phase);
         if (GameMain.phase == 2 || GameMain.phase == 4)
            press(20);
         else
            step();
      }
   }

   /** From aiming: turns the cue along (dx, dy), stops the power meter at power, and shoots. */
   static void shoot(int dx, int dy, int power) throws Exception
   {
      AimGuide.setAim(AimGuide.angleFromVector(dx, dy));
      press(20);
      check(GameMain.phase == 8, "no power stage");
      AimGuide.power = power;
      press(20);
   }

   /** From the cue at (5000, 5000), a shot that pockets a ball at (3500, 3500) top left. */
   static void pocketTopLeft() throws Exception
   {
      toAim();
      shoot(-1, -1, 1500);
      rest();
   }

   /** Steps until the balls are at rest and the turn has been resolved. */
   static void rest() throws Exception
   {
      for (int i = 0; GameMain.phase >= 8 && GameMain.phase <= 10; ++i)
      {
         check(i < 5000, "the shot never came to rest");
         step();
      }
   }

   /** The commands the canvas shows on its soft keys. */
   static java.util.Vector softKeys() throws Exception
   {
      Method m = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
      m.setAccessible(true);
      return (java.util.Vector) m.invoke(canvas);
   }

   static Object get(Object o, String name) throws Exception
   {
      Field f = (o instanceof Class ? (Class) o : o.getClass()).getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o instanceof Class ? null : o);
   }
}
