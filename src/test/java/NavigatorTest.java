/*
 * Checks the computer player's shot choice. Each test arranges a table, gives the computer the
 * turn in a game against it, and runs the shot to rest. It then inspects the first ball hit, which
 * balls dropped and who holds the turn.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NavigatorTest
{
   /** Gives the computer the turn on the arranged table and lets it aim and shoot. */
   private static void computerShoots(int... balls) throws Exception
   {
      // Page 1 means against the computer, which is playerB.
      Game.newGame(1, true);
      Game.arrange(balls);
      GameMain.currentPlayer = GameMain.playerB;
      GameMain.otherPlayer = GameMain.playerA;
      // Phase 9 is reached only once the computer has aimed and shot; rest then resolves the turn.
      Game.until(9);
      Game.rest();
   }

   @Test
   public void itPotsABallThatHasAPocketInLine() throws Exception
   {
      computerShoots(0, 10496, 19328, 3, 6000, 19328, 8, 15000, 30000, 12, 15000, 10000);
      // Body.firstHit holds the number of the first ball the cue touched.
      assertEquals(3, Body.firstHit);
      assertTrue("into the left middle pocket", GameMain.sprites[3].dead);
      assertSame("the computer goes again", GameMain.playerB, GameMain.currentPlayer);
   }

   @Test
   public void itPotsACutShotOnTheLineItChecked() throws Exception
   {
      computerShoots(0, 4000, 35000, 3, 12000, 10000, 8, 2500, 25000);
      assertTrue("into the top left pocket", GameMain.sprites[3].dead);
   }

   @Test
   public void itStillShootsWhenNoBallHasOne() throws Exception
   {
      computerShoots(0, 10496, 28873, 3, 11996, 28873, 8, 15000, 10000);
      assertEquals(3, Body.firstHit);
      assertFalse(GameMain.sprites[3].dead);
      // Nothing was potted, so the turn passes to the human, playerA.
      assertSame(GameMain.playerA, GameMain.currentPlayer);
   }
}
