/*
 * Runs the game on a single canvas. A Display.callSerially loop that requeues itself updates the
 * current Scene, swaps in a requested next scene, refreshes the soft-key commands, drives sound
 * and vibration, and asks for a repaint. Scenes call setNextScene, setSoftKeys, queueSound and
 * requestVibrate, and their effects are applied on a later pass. Key presses and both soft-key
 * commands reach the current scene through virtualKey. loadSounds makes three MIDI players; only
 * one plays at a time, and the end of a sound holds off the next for 750 ms.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class PoolCanvas extends Canvas implements Runnable, CommandListener, PlayerListener
{
   private static final PoolCanvas instance = new PoolCanvas();
   private static final Random random = new Random();
   private static final String[] soundNames = new String[] { "break", "hit", "pocket" };

   private Player currentPlayer;
   private Player pendingPlayer;
   private Player[] players;
   private boolean vibratePending;
   private SaveStore options;
   private Scene currentScene;
   private Scene nextScene;
   private boolean repaintNeeded;
   private boolean demoMode;
   public boolean running;
   private boolean loopEnded;
   private boolean hidden;
   private int leftKeyId = -1;
   private int rightKeyId = -1;
   private int requestedLeftKey = -1;
   private int requestedRightKey = -1;
   private Command leftCommand;
   private Command rightCommand;
   private long pauseUntil;

   private PoolCanvas()
   {
      setCommandListener(this);
      // Demo mode is on only when the system property is exactly "1".
      this.demoMode = readBoolProperty("Demo-Mode");

      this.options = new SaveStore();
      this.options.addFlag(false);

      try
      {
         // If building the first scene throws, currentScene stays null.
         this.currentScene = new ProgressScene();
      }
      catch (Exception caught)
      {
      }
   }

   public void commandAction(Command command, Displayable displayable)
   {
      if (command == null)
         return;
      // Soft-key commands are replayed as key codes 1000 (left) and 1001 (right), which virtualKey
      // passes unchanged.
      if (command == this.leftCommand)
      {
         keyPressed(1000);
         keyReleased(1000);
      }
      else if (command == this.rightCommand)
      {
         keyPressed(1001);
         keyReleased(1001);
      }
   }

   public static PoolCanvas instance()
   {
      return instance;
   }

   public SaveStore getOptions()
   {
      return this.options;
   }

   public void paint(Graphics g)
   {
      // Paints only after requestRepaint, and a failing scene render is swallowed so paint does
      // not throw.
      if (!this.repaintNeeded)
         return;
      this.repaintNeeded = false;
      try
      {
         this.currentScene.render(g);
      }
      catch (Throwable ignored)
      {
      }
   }

   public static int readIntProperty(String key)
   {
      try
      {
         // A missing or non-numeric property gives 0.
         return Integer.parseInt(System.getProperty(key));
      }
      catch (Exception e)
      {
         return 0;
      }
   }

   public static boolean readBoolProperty(String key)
   {
      String value = System.getProperty(key);
      return value == null ? false : value.equals("1");
   }

   public static int randomInt(int bound)
   {
      // The remainder lies strictly between -bound and bound, so the result is 0..bound-1; bound 0
      // throws.
      return Math.abs(random.nextInt() % bound);
   }

   public void start()
   {
      this.running = true;
      PoolMIDlet.display.callSerially(this);
   }

   public void run()
   {
      synchronized (this)
      {
         // Each pass checks running under the lock. A pass that finds it false ends the chain and
         // records loopEnded, so setPaused knows it has to restart the loop.
         this.loopEnded = !this.running;
         if (this.loopEnded)
            return;
      }
      Thread.yield();
      try
      {
         long timestamp = System.currentTimeMillis();
         updateScene(timestamp);
         updatePlayback(timestamp);
         requestRepaint();
      }
      catch (Throwable ignored)
      {
      }
      // The next pass is queued even when the update threw, which keeps the loop going.
      PoolMIDlet.display.callSerially(this);
   }

   private void updateScene(long timestamp)
   {
      this.currentScene.update(timestamp);
      // This loops so that a scene which sets another next scene in onShow is replaced at once.
      while (this.nextScene != null)
      {
         this.currentScene.onHide();
         this.currentScene = this.nextScene;
         this.nextScene = null;
         this.currentScene.onShow();
      }
      // Commands are rebuilt only when a scene has asked for different ids, and both soft keys use
      // priority 1.
      if (this.leftKeyId != this.requestedLeftKey)
      {
         this.leftKeyId = this.requestedLeftKey;
         if (this.leftCommand != null)
            removeCommand(this.leftCommand);
         this.leftCommand = commandFor(this.leftKeyId, 1);
         if (this.leftCommand != null)
            addCommand(this.leftCommand);
      }
      if (this.rightKeyId != this.requestedRightKey)
      {
         this.rightKeyId = this.requestedRightKey;
         if (this.rightCommand != null)
            removeCommand(this.rightCommand);
         this.rightCommand = commandFor(this.rightKeyId, 1);
         if (this.rightCommand != null)
            addCommand(this.rightCommand);
      }
   }

   public void setNextScene(Scene next)
   {
      this.nextScene = next;
   }

   public void setSoftKeys(int leftKey, int rightKey)
   {
      this.requestedLeftKey = leftKey;
      this.requestedRightKey = rightKey;
   }

   private Command commandFor(int keyId, int priority)
   {
      // MIDP command types: 7 is EXIT, 4 OK, 2 BACK and 1 SCREEN. Any other id, including the
      // initial -1, gives no command.
      switch (keyId)
      {
         case 0:
            return new Command(GameMenu.strings[63], 7, priority);
         case 1:
            return new Command(GameMenu.strings[64], 4, priority);
         case 2:
            return new Command(GameMenu.strings[65], 2, priority);
         case 3:
            return new Command(GameMenu.strings[66], 4, priority);
         case 4:
            return new Command(GameMenu.strings[67], 1, priority);
      }
      return null;
   }

   public synchronized void setPaused(boolean paused)
   {
      if (paused)
      {
         this.running = false;
      }
      else
      {
         this.running = true;
         // A pass still queued from before the pause carries the chain on by itself.
         if (this.loopEnded)
            PoolMIDlet.display.callSerially(this);
         this.loopEnded = false;
      }
   }

   protected void showNotify()
   {
      this.hidden = false;
      requestRepaint();
   }

   protected void hideNotify()
   {
      this.hidden = true;
   }

   public void stop()
   {
      this.running = false;
   }

   public void requestRepaint()
   {
      this.repaintNeeded = true;
      repaint();
   }

   public void keyPressed(int keyCode)
   {
      this.currentScene.onKeyPressed(virtualKey(keyCode));
   }

   public void keyReleased(int keyCode)
   {
      this.currentScene.onKeyReleased(virtualKey(keyCode));
   }

   private int virtualKey(int keyCode)
   {
      // Character keys (digits, * and #) and the soft-key codes pass unchanged; device codes such
      // as the arrows and select become their game action, FIRE giving 20.
      if (keyCode >= 0)
         return keyCode;
      int action = getGameAction(keyCode);
      return action == FIRE ? 20 : action;
   }

   public void requestVibrate(int durationMs)
   {
      // Vibration is queued only while option flag 2 is set; updatePlayback carries it out.
      if (this.options.getFlag((byte)2))
         this.vibratePending = true;
   }

   public void queueSound(int index)
   {
      // Sound needs option flag 1, and while one sound is waiting further requests are dropped,
      // not queued.
      if (!this.options.getFlag((byte)1) || this.pendingPlayer != null)
         return;
      this.pendingPlayer = this.players[index];
   }

   private void updatePlayback(long timestamp)
   {
      Player pending = this.pendingPlayer;
      // For 500 ms after a vibration nothing starts, neither a sound nor another vibration.
      if (timestamp < this.pauseUntil)
         return;
      if (this.currentPlayer == null && pending != null)
      {
         try
         {
            // 200 is Player.REALIZED. Such a player is prefetched on this pass and started on a
            // later one, so a sound takes at least two passes to begin.
            if (pending.getState() == 200)
            {
               pending.prefetch();
            }
            else
            {
               pending.start();
               this.currentPlayer = this.pendingPlayer;
               this.pendingPlayer = null;
            }
         }
         catch (Exception caught)
         {
         }
         // A pass that handles a sound returns before the vibration check, so a vibration waits
         // for a pass with no sound to start.
         return;
      }
      if (this.vibratePending)
      {
         this.vibratePending = false;
         this.pauseUntil = timestamp + 500L;
         try
         {
            PoolMIDlet.display.vibrate(500);
         }
         catch (Throwable caught)
         {
         }
      }
   }

   public void loadSounds()
   {
      players = new Player[soundNames.length];
      for (int i = 0; i < soundNames.length; ++i)
      {
         // Loads /break.mid, /hit.mid and /pocket.mid in that order, which queueSound picks by
         // index 0, 1 and 2. A failure on one file is swallowed and the others still load.
         String resource = "/" + soundNames[i] + ".mid";
         try
         {
            InputStream stream = getClass().getResourceAsStream(resource);
            players[i] = Manager.createPlayer(stream, "audio/midi");
            players[i].realize();
            players[i].addPlayerListener(this);
            ((VolumeControl)players[i].getControl("VolumeControl")).setLevel(50);
         }
         catch (Exception caught)
         {
         }
      }
   }

   public void playerUpdate(Player p, String event, Object arg)
   {
      // Only the end of the sound now playing counts. It is freed and any sound queued meanwhile
      // is discarded. The listener thread then sleeps 750 ms before currentPlayer is cleared, so
      // no new sound starts in that gap.
      if (event == "endOfMedia" && this.currentPlayer != null && this.currentPlayer == p)
      {
         System.currentTimeMillis();
         this.currentPlayer.deallocate();
         this.pendingPlayer = null;
         try
         {
            Thread.sleep(750L);
         }
         catch (InterruptedException e)
         {
         }
         this.currentPlayer = null;
      }
   }
}
