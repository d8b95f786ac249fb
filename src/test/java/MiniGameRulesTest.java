/*
 * Checks two mini-games through the shared Game statics. In the catch game a Kart takes event 0
 * and then event 4 on a ball, and the score lands in Game.subFrame. In the dance game
 * Kart.updateItems grades the pressed key against Game.counts or Game.barClock, leaving the grade
 * in subFrame and the word in Game.message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The catch and dance scoring that Kart does, and what Game does around it. */
public class MiniGameRulesTest
{
	private Kart me;

	@Before
	public void strings()
	{
		// Grade words and the score label are read from these slots of string table 0.
		Game.stringTable[0] = new String[250];
		Game.stringTable[0][245] = "Good";
		Game.stringTable[0][247] = "Great";
		Game.stringTable[0][248] = "Perfect";
		Game.stringTable[0][249] = "Miss";
		Game.stringTable[0][65] = "Score";
	}

	private Track caught(int colour)
	{
		Track ball = new Track(1);
		ball.palette = colour;
		// pendingAction 1 makes event 0 switch the kart to action 21, and event 4 then scores the
		// ball.
		me.pendingAction = 1;
		me.handleEvent(0, ball);
		assertEquals(21, me.action);
		me.handleEvent(4, ball);
		return ball;
	}

	@Test
	public void catchScoresTheWantedColourWithACappedComboAndAWrongOneCostsALife()
	{
		Game.startCatch();
		Game.introTimer = 2;
		me = Game.actors[0];
		Game.catchColor = 1;
		Track ball = caught(1);
		assertEquals(100, Game.subFrame);
		assertEquals(1, Game.catchStreak);
		assertEquals(5, ball.state);
		assertEquals(-1024, ball.velX);
		caught(1);
		// The wanted colour scores 100 on the first catch and 120 on each after it: 220 after two,
		// and 340 after three even with the streak already at 10, where it stays.
		assertEquals(220, Game.subFrame);
		Game.catchStreak = 10;
		caught(1);
		assertEquals(10, Game.catchStreak);
		assertEquals(340, Game.subFrame);
		caught(2);
		assertEquals(2, Game.lives);
		// A wrong colour costs a life and 120 points. At one life it ends the game, and the result
		// line shows the 100 left.
		assertEquals(220, Game.subFrame);
		assertFalse(Game.gameOver);
		Game.lives = 1;
		caught(0);
		assertTrue(Game.gameOver);
		// the end shows the score on the result screen
		for (int t = 0; t < 40; t++)
			Game.tickCatch();
		assertEquals(2, Game.gameState);
		assertEquals("Score 100", Game.resultLines[1]);
	}

	private int grade(int key, int at)
	{
		Game.counts = new int[17];
		if (at > 0)
			Game.counts[at] = 5;
		Game.keyPressed = key < 0 ? 0 : 1 << key;
		Game.subFrame = 0;
		Game.message = "";
		me.updateItems();
		return Game.subFrame;
	}

	@Before
	public void dancers()
	{
		Game.gameState = 15;
		Game.replaying = false;
		Game.replayKeys = new byte[4];
		Game.counterC = 0;
		me = Game.actors[0] = new Kart(0, 0);
		Game.actors[1] = new Kart(1, 0);
	}

	@Test
	public void danceGradesByWhereTheKeyIsInTheWindow()
	{
		assertEquals(4, grade(5, 13));
		assertEquals("Perfect", Game.message);
		assertEquals(5, Game.replayKeys[0]);
		assertEquals(4, grade(5, 12));
		assertEquals(3, grade(5, 9));
		assertEquals("Great", Game.message);
		assertEquals(0, grade(5, 16));
		assertEquals("Good", Game.message);
		assertEquals(-1, grade(7, 13));
		assertEquals("Miss", Game.message);
	}

	@Test
	public void aKeyLeavingTheWindowUnpressedIsAMiss()
	{
		Game.flagE = false;
		assertEquals(-1, grade(-1, 16));
		assertEquals("Miss", Game.message);
	}

	@Test
	public void theAccentScoresByTheBarClock()
	{
		Game.barClock = 56;
		assertEquals(4, grade(0, 0));
		Game.barClock = 58;
		assertEquals(3, grade(0, 0));
		Game.barClock = 20;
		assertEquals(0, grade(0, 0));
	}

	@Test
	public void aMissingRoutineFailsToLoad()
	{
		assertFalse(Config.loadIntTable("/missing.bin", false));
	}
}
