/*
 * Covers two shots that must still come to rest and hand the turn on: one that only grazes its
 * target, and one whose predicted first ball is moved away while the cue is travelling.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FreezeTest
{
   @Test
   public void aGrazeShotPlaysToRest() throws Exception
   {
      Game.newGame(2, true);
      // The cue at (9311, 22097) and ball 1 at (10496, 20000); with aim 11350 the cue only clips
      // ball 1.
      Game.arrange(0, 9311, 22097, 1, 10496, 20000, 8, 3000, 5000);
      Game.toAim();
      AimGuide.setAim(11350);
      AimGuide.extendTrajectory(false);
      // Index 5 of a predicted event is the struck ball's number and 8, 9 its outgoing velocity;
      // the squared speed shifted right by 7 is zero, so that velocity is close to nothing.
      int[] hit = AimGuide.events[0];
      assertEquals(1, hit[5]);
      assertEquals("a graze: the struck ball barely moves", 0, (hit[8] * hit[8] + hit[9] * hit[9]) >> 7);
      Game.press(20);
      // The first press reaches the power stage, the meter is set directly, and the second press
      // shoots.
      AimGuide.power = 2000;
      Game.press(20);
      Game.rest();
      assertEquals("the next turn", 4, GameMain.phase);
      assertSame(GameMain.playerB, GameMain.currentPlayer);
   }

   @Test
   public void aShotWhosePredictedTargetMovedPlaysToRest() throws Exception
   {
      Game.newGame(2, true);
      Game.arrange(0, 10496, 28873, 1, 10496, 20000, 8, 3000, 5000);
      Game.toAim();
      Game.shoot(0, -1, 1500);
      Game.until(10);
      Body cue = GameMain.sprites[0], target = GameMain.sprites[1];
      assertEquals("the cue follows its prediction to ball 1", 1, cue.path[0]);
      // The ball is taken off the table before its origin changes and is added back afterwards, so
      // PoolTable files it under the new position.
      PoolTable.removeBall(target);
      target.originX = 15000;
      target.originY = 3000;
      PoolTable.addBall(target);
      Game.rest();
      // After rest the cue's predicted path is dropped.
      assertTrue(cue.path == null);
      assertSame("no contact: a foul", GameMain.playerB, GameMain.currentPlayer);
   }
}
