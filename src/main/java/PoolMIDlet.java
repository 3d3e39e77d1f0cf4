/*
 * Connects the platform lifecycle to the game canvas. The first startApp creates the canvas, shows
 * it and starts it; later calls resume it. pauseApp pauses the canvas, and destroyApp stops it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class PoolMIDlet extends MIDlet
{
   public static PoolMIDlet instance;
   public static Display display;
   private PoolCanvas game;

   public PoolMIDlet()
   {
      instance = this;
      display = Display.getDisplay(this);
   }

   public void startApp() throws MIDletStateChangeException
   {
      if (game == null)
      {
         game = PoolCanvas.instance();
         display.setCurrent(game);
         game.start();
      }
      else
         game.setPaused(false);
   }

   public void pauseApp()
   {
      game.setPaused(true);
   }

   public void destroyApp(boolean unconditional) throws MIDletStateChangeException
   {
      try
      {
         game.stop();
      }
      catch (Exception e) {}
      notifyDestroyed();
   }

}
