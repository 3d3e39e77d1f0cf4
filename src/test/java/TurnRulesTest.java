/*
 * Tests the turn rules through shared static state: each case starts a game with Game.newGame,
 * places balls with Game.arrange, runs a pocket or a shot, then reads GameMain and Body fields.
 * The state is static, so each scenario calls newGame before it arranges balls. Arrange arguments
 * come in threes, the first of each matching a sprites index checked later.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TurnRulesTest
{
   @Test
   public void eightBallOpenTableAssignsTheGroups() throws Exception
   {
      Game.newGame(2, true);
      Game.arrange(0, 5000, 5000, 3, 3500, 3500, 8, 10000, 20000, 12, 15000, 30000);
      Game.pocketTopLeft();
      assertTrue(GameMain.sprites[3].dead);
      // Sinking ball 3 on an open table gives player A filter 1 and player B filter 2.
      assertEquals(1, GameMain.playerA.filter);
      assertEquals(2, GameMain.playerB.filter);
      assertSame("the same player goes again", GameMain.playerA, GameMain.currentPlayer);
   }

   @Test
   public void aScratchOrNoContactGivesTheOtherPlayerTheCueInHand() throws Exception
   {
      Game.newGame(2, true);
      Game.arrange(0, 3500, 3500, 3, 10000, 20000, 8, 10000, 12000, 12, 3000, 34000);
      Game.pocketTopLeft();
      // Ball 0 now sits where ball 3 sat before, so the cue ball is the one sunk and the turn
      // passes to player B.
      assertSame(GameMain.playerB, GameMain.currentPlayer);
      assertTrue(GameMain.sprites[0].dead);
      Game.toAim();
      assertEquals("the cue in hand", 5, GameMain.phase);
      // Pressing moves the phase from 5 to 6 before the shot.
      Game.press(20);
      assertEquals(6, GameMain.phase);
      Game.shoot(1, 0, 600);
      Game.rest();
      // A firstHit of -1 after the shot means no contact, so the turn passes back to player A.
      assertEquals("no ball touched", -1, Body.firstHit);
      assertSame(GameMain.playerA, GameMain.currentPlayer);
      assertTrue(GameMain.sprites[0].dead);
   }

   @Test
   public void theEightEarlyLosesAndLastWins() throws Exception
   {
      Game.newGame(2, true);
      Game.arrange(0, 5000, 5000, 8, 3500, 3500, 1, 15000, 30000, 9, 15000, 25000);
      // The filters are set directly so the table is not open.
      GameMain.playerA.filter = 1;
      GameMain.playerB.filter = 2;
      Game.pocketTopLeft();
      // The eight falls while ball 1 of player A's group is still on the table, so player 2 wins.
      assertEquals(11, GameMain.phase);
      assertEquals("PLAYER 2 WINS!", GameMain.statusText);
      Game.newGame(2, true);
      Game.arrange(0, 5000, 5000, 8, 3500, 3500, 9, 15000, 25000);
      GameMain.playerA.filter = 1;
      GameMain.playerB.filter = 2;
      // Only ball 9 is left, so the eight sinks last and player 1 wins.
      Game.pocketTopLeft();
      assertEquals(11, GameMain.phase);
      assertEquals("PLAYER 1 WINS!", GameMain.statusText);
   }

   @Test
   public void nineBallFoulsOnAHigherBallFirstAndTheNineWins() throws Exception
   {
      Game.newGame(2, false);
      Game.arrange(0, 10496, 30000, 1, 3000, 20000, 2, 10496, 25000, 9, 15000, 10000);
      Game.toAim();
      Game.shoot(0, -1, 1200);
      Game.rest();
      // Ball 2 is hit before ball 1, which is still on the table.
      assertEquals(2, Body.firstHit);
      assertSame("a foul", GameMain.playerB, GameMain.currentPlayer);
      assertTrue(GameMain.sprites[0].dead);
      Game.newGame(2, false);
      // Sinking only the nine wins for the shooter.
      Game.arrange(0, 5000, 5000, 9, 3500, 3500);
      Game.pocketTopLeft();
      assertEquals(11, GameMain.phase);
      assertEquals("PLAYER 1 WINS!", GameMain.statusText);
   }

   @Test
   public void aGameAloneEndsWhenTheTableIsClear() throws Exception
   {
      Game.toMenu();
      // The menu item opened first depends on GameMain.ready.
      Game.open(GameMain.ready ? 3 : 2);
      Game.open(3);
      Game.newGame(1, true);
      assertNull(GameMain.playerB);
      Game.arrange(0, 5000, 5000, 1, 3500, 3500, 2, 15000, 30000);
      Game.pocketTopLeft();
      // Ball 2 is still on the table, so play goes on in phase 6.
      assertEquals("a ball is left", 6, GameMain.phase);
      Game.arrange(0, 5000, 5000, 2, 3500, 3500);
      Game.pocketTopLeft();
      assertEquals(11, GameMain.phase);
   }
}
