/*
 * Runs PoolTable's physics directly, without the MIDlet loop. Before each test it builds an empty
 * table from GameMain's cushions and resets the static hit trackers. The tests then step balls by
 * hand with tick, and check collisions, cushions, pockets, friction and band filing. They also
 * check shot prediction and the scaled integer square root.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

public class PoolTableTest
{
   @Before
   public void emptyTable() throws Exception
   {
      // createCushions is private and static, so it is invoked by reflection with no target.
      Method cushions = GameMain.class.getDeclaredMethod("createCushions");
      cushions.setAccessible(true);
      PoolTable.initialize((Segment[]) cushions.invoke(null));
      // firstHit and followedBall are static and persist between tests, so they are reset to -1.
      Body.firstHit = -1;
      Body.followedBall = -1;
   }

   private static Body ball(int number, int x, int y, int vx, int vy)
   {
      Body b = new Body(x, y, vx, vy, number);
      // A ball is created at rest only when it has no velocity, as Game.arrange does for placed
      // balls.
      b.paused = vx == 0 && vy == 0;
      PoolTable.addBall(b);
      return b;
   }

   /** One tick as GameMain.stepSprites makes it. */
   private static boolean tick(Body... balls)
   {
      for (Body b : balls)
      {
         // Sets level and multiplier from the current speed before each move, as the real loop
         // does.
         b.level = b.speedLevel();
         b.multiplier = b.level;
      }
      // moveBalls reports true on the tick in which a contact happened.
      return PoolTable.moveBalls();
   }

   private static int band(Body b)
   {
      for (int band = 0; band < PoolTable.bandCount; ++band)
         for (int i = 0; i < PoolTable.ballsPerBand[band]; ++i)
            if (PoolTable.ballsByBand[band][i] == b)
               return band;
      // -1 when the ball is in no band.
      return -1;
   }

   @Test
   public void ballOnBallExchangesVelocityAndSeparates()
   {
      // The gap between the centres is 4000 at 1000 per tick, so contact, at 1280 between centres,
      // comes within about three ticks of the ten allowed.
      Body cue = ball(0, 10000, 24000, 0, -1000);
      Body struck = ball(3, 10000, 20000, 0, 0);
      boolean touched = false;
      for (int i = 0; i < 10 && !touched; ++i)
         touched = tick(cue, struck);
      assertTrue(touched);
      assertEquals(3, Body.firstHit);
      assertFalse(struck.paused);
      assertTrue("the struck ball takes the speed", struck.deltaY < -700);
      assertEquals("a head-on hit stops the cue ball", 0, cue.deltaY);
      int dx = cue.originX - struck.originX, dy = cue.originY - struck.originY;
      // After contact the centres must be at least 1280 apart.
      assertTrue("no overlap", dx * dx + dy * dy >= 1280 * 1280);
   }

   @Test
   public void cushionBouncesAndPocketMouthMarksHit()
   {
      Body rail = ball(1, 10000, 3000, 0, -800);
      // Heading diagonally into the top-left corner pocket.
      Body corner = ball(2, 4000, 4000, -700, -700);
      for (int i = 0; i < 6; ++i)
         tick(rail, corner);
      assertTrue("bounced off the top cushion", rail.deltaY > 0);
      assertTrue(rail.originY >= 896 + 600);
      assertFalse("a rail is no pocket", rail.inPocket);
      assertTrue("the corner pocket", corner.inPocket);
   }

   @Test
   public void frictionBringsABallToRestAcrossBands()
   {
      // Starts in band 5; by rest it is below y 16640 and must be filed in band 4, so moving balls
      // are re-filed between bands.
      Body b = ball(1, 10000, 17500, 0, -300);
      assertEquals(5, band(b));
      int ticks = 0;
      while (!b.paused)
      {
         assertTrue("never stops", ++ticks < 500);
         tick(b);
      }
      assertEquals(0, b.deltaX);
      assertEquals(0, b.deltaY);
      assertTrue(b.originY < 16640);
      assertEquals("moved into the band below", 4, band(b));
   }

   @Test
   public void predictShotFindsTheFirstBallOrCushion()
   {
      Body cue = ball(0, 10000, 30000, 0, 0);
      ball(1, 10000, 20000, 0, 0);
      ball(2, 10000, 12000, 0, 0);
      // Index 0 is 0 for a ball hit and -1 for a cushion; 5 is the ball's number, 2 is the cue's y
      // at contact, and 6, 8 and 9 are the bounce position and velocities.
      int[] hit = PoolTable.predictShot(cue, 0, -1920);
      assertEquals(0, hit[0]);
      assertEquals("the nearer ball", 1, hit[5]);
      // 21280 is ball 1's y of 20000 plus the 1280 between centres at contact.
      assertEquals(21280, hit[2], 100);
      assertTrue("it moves on up", hit[9] < 0);
      int[] rail = PoolTable.predictShot(cue, 1920, 0);
      assertEquals("a cushion, not a pocket", -1, rail[0]);
      // The x where the cue meets the right cushion, within 100 of 19712 - 640.
      assertEquals(19712 - 640, rail[6], 100);
      assertTrue("bounced back", rail[8] < 0);
   }

   @Test
   public void integerSqrtIsTheRootOf128Times()
   {
      // integerSqrt(n) is the truncated root of 128 * n: sqrt(256) = 16, sqrt(1638400) = 1280, and
      // sqrt(128) truncates to 11.
      assertEquals(0, PoolTable.integerSqrt(0));
      assertEquals(16, PoolTable.integerSqrt(2));
      assertEquals(1280, PoolTable.integerSqrt(12800));
      assertEquals(11, PoolTable.integerSqrt(1));
   }
}
