import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class EventQueue extends Scene
{
	public static final Integer EVENT_START = new Integer(1);
	public static final Integer EVENT_PAUSE = new Integer(2);
	public static final Integer EVENT_STOP = new Integer(3);
	public static final Integer EVENT_SAVE = new Integer(6);
	public static final Integer EVENT_LOAD = new Integer(8);
	public static final Integer EVENT_QUIT = new Integer(9);
	public static final Integer EVENT_MENU = new Integer(10);
	public static final Integer EVENT_HELP = new Integer(11);
	public static final Integer EVENT_SCORE = new Integer(12);
	public static final Integer EVENT_SOUND = new Integer(13);
	public static final Integer EVENT_FIRST = new Integer(50);
	public static final Integer EVENT_BACK = new Integer(23);
	public static final Integer EVENT_OK = new Integer(22);
	public static final Integer EVENT_TIMEOUT = new Integer(60);
	
	public static Vector queue;
	public static SaveStore profile;
	public static boolean pending;
	public static long nextTickTime;
	public static int state;
	public static Image splash;
	public static boolean paused;
	public static boolean started;
	public byte mode;
	public static int lastEvent;
	public static int demoLimit;
	public static boolean active;
	public static int pendingEvent;
	public static int eventCount;
	public static final Object lock;

    public EventQueue()
    {
		// setMode runs first and sets state 5, and the constructor then sets it to 0. lock is
		// ready because the static block runs before any instance.
		this.setMode((byte) 2);  
		
		//Attach to the GameMain class.
		GameMain.attach(this);
		
		PoolCanvas gt = PoolCanvas.instance();
		EventQueue.queue = new Vector();
		EventQueue.pending = false;
		EventQueue.started = false;
		EventQueue.profile = gt.getOptions();
		EventQueue.demoLimit = PoolCanvas.readIntProperty("Demo-Limit");
		EventQueue.pendingEvent = 0;
		EventQueue.state = 0;
    }
	
	public void setMode(byte newMode) 
	{
		synchronized(EventQueue.lock) 
		{
			this.mode = newMode;
			EventQueue.nextTickTime = System.currentTimeMillis();
			EventQueue.started = false;
			EventQueue.lastEvent = -1; 
			EventQueue.state = 5;
		}
    }
    
	/**
	 * Called when the scene is shown.
	 */
    public void onShow() 
	{
		PoolCanvas.instance().setSoftKeys(3, 4);   
    }
    
    public void showHelp() 
	{  
		PoolCanvas.instance().setNextScene(SplashScreen.game);
    }
    
    public void render(Graphics g) 
	{
		synchronized(EventQueue.lock) 
		{
			GameMain.paint(g);
			String str = null;
			if (this.mode == 3 && GameMain.currentPlayer.kind == 0) 
			{
				str = GameMain.hintText;
			}

			if (str != null) 
			{
				BitmapFont.draw(g, str, 88, 0, Graphics.HCENTER|Graphics.TOP);
			}
		}
	}

	private void update2(long delta) 
	{
		if (EventQueue.pending) 
		{
			this.drainQueue();
		}
		
		if (EventQueue.splash != null) 
		{
			return;
		} 
		
		// state is forced to 5 on each tick, so the game frame advances whenever no splash is set.
		EventQueue.state = 5;

		switch(EventQueue.state) 
		{
			case 5:
				GameMain.updateFrame(delta);
				break;
			default:
				break;
		}
    }
	
	public void update(long delta) 
	{
		PoolCanvas.instance();
		long now = System.currentTimeMillis();

		if (!EventQueue.pending) 
		{
			long waitTime = EventQueue.nextTickTime - now;
			// wait(0) would block with no timeout, so only a positive wait is made. A key press
			// notifies the queue and ends the wait early.
			if (waitTime > 0L) 
			{
				Vector waitQueue = EventQueue.queue;
				synchronized(waitQueue) 
				{
					try 
					{
						EventQueue.queue.wait(waitTime);
					} 
					catch(InterruptedException ie) {}
				}
			}
		}
		// Ticks every 90 ms. When behind, the next deadline is set from now instead of catching
		// up; otherwise it steps from the old deadline. Example: deadline 1000 at now 1030 gives
		// 1120.
		if (EventQueue.nextTickTime < now) 
		{
			EventQueue.nextTickTime = now + (long) 90;
        }
		else 
		{
			EventQueue.nextTickTime += (long) 90;
        }
		Object object = EventQueue.lock;
		synchronized(object) 
		{
			// render holds the same lock, so a frame never paints in the middle of an update.
			this.update2(delta);
        }
	}

    public void onKeyPressed(int keyCode) 
	{
		Integer event = null;
		if (keyCode == 1001) 
		{
			// Back leaves for the game splash scene, except in phase 11.
			if (GameMain.phase != 11 ) 
			{
				PoolCanvas.instance().setNextScene(SplashScreen.game);
            }
            return;
        }
		if (keyCode == 20 || keyCode == 1000) 
		{
			event = EventQueue.EVENT_FIRST;
		}
		else if(keyCode == 42) 
		{
			event = EventQueue.EVENT_BACK;
		}
		else if(keyCode == 35) 
		{
			event = EventQueue.EVENT_OK;
		}
		else if(keyCode == 2) 
		{
			event = EventQueue.EVENT_SCORE;
		}
		else if(keyCode == 5) 
		{
			event = EventQueue.EVENT_SOUND;
		}
		else if(keyCode == 1) 
		{
			event = EventQueue.EVENT_MENU;
		}
		else if(keyCode == 6) 
		{
			event = EventQueue.EVENT_HELP;
		}
		else 
		{
			// 49 to 57, 42 and 35 are the MIDP Canvas codes KEY_NUM1 to KEY_NUM9, KEY_STAR and
			// KEY_POUND.
			switch(keyCode) 
			{
				case 49: 
				{
					event = EventQueue.EVENT_START;
					break;
				}
				case 50: 
				{
					event = EventQueue.EVENT_PAUSE;
					break;
				}
				case 51: 
				{
					event = EventQueue.EVENT_STOP;
					break;
				}
				case 54: 
				{
					event = EventQueue.EVENT_SAVE;
					break;
				}
				case 56: 
				{
					event = EventQueue.EVENT_LOAD;
					break;
				}
				case 57: 
				{
					event = EventQueue.EVENT_QUIT;
					break;
				}
			}
		}
		if (event != null) 
		{
			Vector eventQueue = EventQueue.queue;
			synchronized(eventQueue) 
			{
				EventQueue.pendingEvent = event;
				EventQueue.eventCount = 0;
				EventQueue.queue.addElement(event);
				// pending and notifyAll let update skip or cut short its wait.
				EventQueue.pending = true;
				EventQueue.queue.notifyAll();
            }
        }
    }
	
    public void onKeyReleased(int keyCode) 
	{
		Vector vector = EventQueue.queue;
		synchronized(vector) 
		{
			EventQueue.pendingEvent = 0;
			EventQueue.eventCount = 0;
        }
    }
	
	private void drainQueue() 
	{
		Vector vector = EventQueue.queue;
		synchronized(vector) 
		{
			// While a splash shows, only the pause state changes: 12 clears paused and 13 sets it.
			if (EventQueue.splash != null) 
			{
				Enumeration enumeration = EventQueue.queue.elements();
				while (enumeration.hasMoreElements()) 
				{
					switch (((Integer) enumeration.nextElement()).intValue()) 
					{
						case 12: 
						{
							EventQueue.paused = false;
							break;
						}
						case 13: 
						{
							EventQueue.paused = true;
							break;
						}
					}
				}
			}
			else if (EventQueue.state == 5) 
			{
				GameMain.handleKeys(EventQueue.queue);
			}
			else if (EventQueue.state == 2 || EventQueue.state == 3) 
			{
				Enumeration events = EventQueue.queue.elements();
				while (events.hasMoreElements()) 
				{
					if (((Integer) events.nextElement()).intValue() == 60) 
					{
					}
				}
			}
			// Every event is dropped after handling, whether or not it was used.
			EventQueue.queue.removeAllElements();
			EventQueue.pending = false;
        }
    }

	static 
	{
		lock = new Object();
    }
}
