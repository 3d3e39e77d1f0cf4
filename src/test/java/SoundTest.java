/*
 * Checks sound and vibration against the null media device. The cursor's hit sound must play and
 * finish. Turning sound off must queue no sound, and toggling vibration must reach the device,
 * whose vibrate calls are recorded through a proxy.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class SoundTest
{
   @Test
   public void soundPlaysThroughTheNullDeviceAndVibrationReachesTheDisplay() throws Exception
   {
      Game.toMenu();
      SaveStore options = Game.canvas.getOptions();
      assertTrue(options.getFlag((byte) 1));
      // players[1] is the hit sound, already realized by the splash's loading.
      Player hit = ((Player[]) Game.get(Game.canvas, "players"))[1];
      assertEquals(Player.REALIZED, hit.getState());
      // the cursor's hit when the options row is selected
      Game.open(2);
      // Selecting a row queues the hit sound, which starts on a later loop step.
      for (int i = 0; Game.get(Game.canvas, "currentPlayer") == null; ++i)
      {
         assertTrue("the sound never started", i < 20);
         Game.step();
      }
      assertSame(hit, Game.get(Game.canvas, "currentPlayer"));
      assertEquals(Player.STARTED, hit.getState());
      long end = System.currentTimeMillis() + 5000;
      // The sound ends in real time rather than by loop steps, so this waits on the clock with a
      // five-second limit.
      while (Game.get(Game.canvas, "currentPlayer") != null)
      {
         assertTrue("the end of the sound never came", System.currentTimeMillis() < end);
         Thread.sleep(50);
      }
      // sound off: the option's own sound and the cursor's are not queued
      Game.open(0);
      assertFalse(options.getFlag((byte) 1));
      Game.open(1);
      assertNull(Game.get(Game.canvas, "pendingPlayer"));
      assertFalse(options.getFlag((byte) 2));
      final Device device = DeviceFactory.getDevice();
      final int[] vibrated = new int[1];
      // A proxy records the duration passed to vibrate and forwards every call to the real device.
      DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
         new Class[] { Device.class }, new InvocationHandler()
         {
            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
            {
               if (m.getName().equals("vibrate"))
                  vibrated[0] = (Integer) args[0];
               return m.invoke(device, args);
            }
         }));
      try
      {
         Game.step();
         assertEquals("vibration off", 0, vibrated[0]);
         // Turning vibration back on vibrates for 500 on the next step.
         Game.open(1);
         Game.step();
         assertEquals(500, vibrated[0]);
      }
      finally
      {
         // Restores the original device even on failure, since later tests share DeviceFactory.
         DeviceFactory.setDevice(device);
      }
   }
}
