import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** The match's rules, run on Game's static tick without a screen. */
public class MatchRulesTest
{
	@Before
	public void quickMatch()
	{
		Game.random = new Random(7);
		Game.startMatch(0);
	}

	@Test
	public void setPhaseCountsTouchesOnOneSideAndResetsWhenTheBallCrosses()
	{
		Game.ball.points[4][0] = -5000;
		Game.setPhase(1);
		assertEquals(1, Game.touchCount);
		assertEquals(1, Game.lastToucher);
		assertTrue(Game.isReady);
		Game.setPhase(0);
		Game.setPhase(0);
		assertEquals(2, Game.touchCount);
		Game.ball.points[4][0] = 5000;
		Game.setPhase(1);
		assertEquals(0, Game.touchCount);
		assertEquals(-1, Game.lastToucher);
		assertEquals(1, Game.playingSide);
	}

	// a ball falling straight down at (x, z) after a hit by slot hitter, everyone else far away
	private static void land(int x, int y, int z, int velX, int hitter)
	{
		for (int i = 0; i < 4; i++)
			Game.actors[i].posX = i < 2 ? -24000 : 24000;
		Game.subState = 1;
		Game.lastHitter = hitter;
		Game.lastToucher = 3;
		Track ball = Game.ball;
		ball.setPosition(x, y, z);
		ball.setVelocity(new int[] {velX, 0, 0});
		for (int t = 0; t < 100 && Game.subState == 1; t++)
			Game.tickRally();
	}

	@Test
	public void theSideItLandsOnLosesInCourtAndTheHitterOut()
	{
		land(5000, 1000, 6000, 0, 0);
		assertArrayEquals(new int[] {1, 0}, Game.score);
		assertEquals(2, Game.subState);
		land(-5000, 1000, 6000, 0, 2);
		assertArrayEquals(new int[] {1, 1}, Game.score);
		// a side-out: team 1 serves, with its other player
		assertEquals(1, Game.servingTeam);
		assertEquals(2, Game.servers[1]);
		land(21000, 1000, 6000, 0, 2);
		assertArrayEquals(new int[] {2, 1}, Game.score);
		land(-21000, 1000, 6000, 0, 0);
		assertArrayEquals(new int[] {2, 2}, Game.score);
	}

	@Test
	public void aBallThatMeetsTheSandInsideTheBackLineIsInThoughItsLastTickEndsOut()
	{
		// 94 high at x 17000, then 318 below the sand at 23000: it met the sand at 18368
		land(11000, 300, 6000, 6000, 0);
		assertArrayEquals(new int[] {1, 0}, Game.score);
		assertEquals(18368, Game.ball.posX);
	}

	@Test
	public void theNetSendsALowBallBackToTheHittersSide()
	{
		land(-1500, 3000, 6000, 1000, 0);
		assertTrue(Game.ball.deflected);
		assertTrue(Game.ball.posX < 0);
		assertArrayEquals(new int[] {0, 1}, Game.score);
	}

	@Test
	public void thePersonsServeStepsThroughTypeWalkAimPowerAndAccuracy()
	{
		int[] steps = {2, 3, 5, 6, 10};
		Game.frameTimer = 1;
		for (int i = 0; i < steps.length; i++)
		{
			Game.advanceServe();
			assertEquals(steps[i], Game.serveState);
		}
		// frameTimer 1 is the jump serve
		assertEquals(5, Game.actors[0].action);
	}

	@Test
	public void theServeAimStaysInItsBox()
	{
		Game.serveState = 3;
		Kart me = Game.actors[0];
		Game.cursorX2 = 2000;
		Game.cursorY3 = 12000;
		me.handleInput(7); // -x, +z
		assertEquals(1950, Game.cursorX2);
		assertEquals(12160, Game.cursorY3);
		Game.cursorX2 = -20000;
		Game.cursorY3 = 1600;
		me.handleInput(6);
		assertEquals(19456, Game.cursorX2);
		assertEquals(1536, Game.cursorY3);
	}

	@Test
	public void aReceiverWhoClaimedTheBallPassesItAtEvent4()
	{
		Kart receiver = Game.actors[2];
		Game.subState = 1;
		Game.lastHitter = 1;
		Game.lastHitType = 1;
		Track ball = Game.ball;
		ball.setPosition(-6000, 7000, 6000);
		int[] v = new int[3];
		ball.aimAt(v, receiver.posX, 0, receiver.posZ, 500);
		ball.setVelocity(v);
		int before = -1;
		for (int t = 0; t < 100 && Game.lastHitter == 1; t++)
		{
			before = ball.airTime;
			Game.tickMatch();
		}
		assertTrue(Game.lastHitter == 2 || Game.lastHitter == 3);
		assertEquals(1, Game.lastHitType);
		// the countdown reached 0 on the tick of the hit, with the passer in its pass action
		assertEquals(1, before);
		assertEquals(6, Game.actors[Game.lastHitter].action);
	}
}
