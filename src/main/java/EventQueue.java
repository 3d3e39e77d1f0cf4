/*
 * Turns key presses into Integer event codes on a shared static Vector, and runs the game tick
 * about every 90 ms. onKeyPressed appends an event under the queue's monitor and calls notifyAll,
 * which ends the timed wait in update early. update then moves the tick deadline and, while
 * holding lock, calls updateGame. updateGame drains the queue, either to the pause flags or to
 * GameMain.handleKeys, and then advances GameMain. render holds the same lock, so a frame is never
 * painted halfway through an update.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class EventQueue extends Scene
{
	public static final Integer EVENT_KEY1 = new Integer(1);
	public static final Integer EVENT_KEY2 = new Integer(2);
	public static final Integer EVENT_KEY3 = new Integer(3);
	public static final Integer EVENT_KEY6 = new Integer(6);
	public static final Integer EVENT_KEY8 = new Integer(8);
	public static final Integer EVENT_KEY9 = new Integer(9);
	public static final Integer EVENT_UP = new Integer(10);
	public static final Integer EVENT_DOWN = new Integer(11);
	public static final Integer EVENT_LEFT = new Integer(12);
	public static final Integer EVENT_RIGHT = new Integer(13);
	public static final Integer EVENT_FIRE = new Integer(50);
	public static final Integer EVENT_STAR = new Integer(23);
	public static final Integer EVENT_POUND = new Integer(22);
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
		// setMode synchronizes on lock, which the static initializer assigns when the class loads,
		// so lock is set before any constructor runs.
		this.setMode((byte) 2);  
		
		//Attach to the GameMain class.
		GameMain.attach(this);
		
		EventQueue.queue = new Vector();
		EventQueue.pending = false;
		EventQueue.started = false;
		EventQueue.profile = PoolCanvas.instance().getOptions();
		EventQueue.demoLimit = PoolCanvas.readIntProperty("Demo-Limit");
		EventQueue.pendingEvent = 0;
		EventQueue.state = 0;
    }
	
	public void setMode(byte newMode) 
	{
		synchronized(EventQueue.lock) 
		{
			this.mode = newMode;
			// Setting the deadline to now lets the next update run without waiting.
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
    
    public void showMenu() 
	{  
		PoolCanvas.instance().setNextScene(SplashScreen.gameMenu);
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

	private void updateGame(long delta) 
	{
		if (EventQueue.pending) 
		{
			// Events are drained before the splash check, so queued keys can still toggle paused
			// while a splash image is set.
			this.drainQueue();
		}
		
		if (EventQueue.splash != null) 
		{
			return;
		} 
		
		// state is forced to 5, so the switch calls GameMain.updateFrame on every tick without a
		// splash.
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
		long now = System.currentTimeMillis();

		if (!EventQueue.pending) 
		{
			// For example, with nextTickTime = now + 40, update waits at most 40 ms, and a key
			// press ends the wait sooner.
			long waitTime = EventQueue.nextTickTime - now;
			if (waitTime > 0L) 
			{
				synchronized(EventQueue.queue) 
				{
					try 
					{
						EventQueue.queue.wait(waitTime);
					} 
					catch(InterruptedException ie) {}
				}
			}
		}
		// A late tick is rescheduled from now, so missed ticks are not replayed in a burst.
		// Otherwise the deadline steps 90 ms from the last one: deadline 1000 and now 950 gives
		// 1090, while now 1050 gives 1140.
		if (EventQueue.nextTickTime < now) 
		{
			EventQueue.nextTickTime = now + 90;
        }
		else 
		{
			EventQueue.nextTickTime += 90;
        }
		synchronized(EventQueue.lock) 
		{
			this.updateGame(delta);
        }
	}

    public void onKeyPressed(int keyCode) 
	{
		Integer event = null;
		// Back is handled before key mapping and is never queued.
		if (keyCode == 1001) 
		{
			// Back leaves for the menu, except in phase 11.
			if (GameMain.phase != 11 ) 
			{
				PoolCanvas.instance().setNextScene(SplashScreen.gameMenu);
            }
            return;
        }
		// Codes 20 and 1000 both become the fire event.
		if (keyCode == 20 || keyCode == 1000) 
		{
			event = EventQueue.EVENT_FIRE;
		}
		else if(keyCode == Canvas.KEY_STAR) 
		{
			event = EventQueue.EVENT_STAR;
		}
		else if(keyCode == Canvas.KEY_POUND) 
		{
			event = EventQueue.EVENT_POUND;
		}
		else if(keyCode == Canvas.LEFT) 
		{
			event = EventQueue.EVENT_LEFT;
		}
		else if(keyCode == Canvas.RIGHT) 
		{
			event = EventQueue.EVENT_RIGHT;
		}
		else if(keyCode == Canvas.UP) 
		{
			event = EventQueue.EVENT_UP;
		}
		else if(keyCode == Canvas.DOWN) 
		{
			event = EventQueue.EVENT_DOWN;
		}
		else 
		{
			switch(keyCode) 
			{
				case Canvas.KEY_NUM1: 
				{
					event = EventQueue.EVENT_KEY1;
					break;
				}
				case Canvas.KEY_NUM2: 
				{
					event = EventQueue.EVENT_KEY2;
					break;
				}
				case Canvas.KEY_NUM3: 
				{
					event = EventQueue.EVENT_KEY3;
					break;
				}
				case Canvas.KEY_NUM6: 
				{
					event = EventQueue.EVENT_KEY6;
					break;
				}
				case Canvas.KEY_NUM8: 
				{
					event = EventQueue.EVENT_KEY8;
					break;
				}
				case Canvas.KEY_NUM9: 
				{
					event = EventQueue.EVENT_KEY9;
					break;
				}
			}
		}
		if (event != null) 
		{
			synchronized(EventQueue.queue) 
			{
				// pendingEvent keeps the last pressed event until onKeyReleased clears it.
				EventQueue.pendingEvent = event;
				EventQueue.eventCount = 0;
				// The add, the pending flag and notifyAll share the queue monitor, so they pair
				// with the wait in update and with drainQueue.
				EventQueue.queue.addElement(event);
				EventQueue.pending = true;
				EventQueue.queue.notifyAll();
            }
        }
    }
	
    public void onKeyReleased(int keyCode) 
	{
		synchronized(EventQueue.queue) 
		{
			// Release clears only the held-key state, and events already queued stay in the queue.
			EventQueue.pendingEvent = 0;
			EventQueue.eventCount = 0;
        }
    }
	
	private void drainQueue() 
	{
		synchronized(EventQueue.queue) 
		{
			// While a splash is set, only codes 12 (left) and 13 (right) have an effect: left
			// clears paused and right sets it.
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
			// The queue is emptied on every path, so events that no branch handled are dropped.
			EventQueue.queue.removeAllElements();
			EventQueue.pending = false;
        }
    }

	static 
	{
		lock = new Object();
    }
}
