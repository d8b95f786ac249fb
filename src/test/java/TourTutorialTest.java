/*
 * Drives the running midlet through the Midlet helper by choosing menu entries, pressing keys,
 * calling methods and reading or setting fields. It checks tour progress after a win or a loss,
 * passing tutorial page 5, the spike practice cue and where slot 0 gets its skills.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TourTutorialTest
{
	/**
	 * Reads an int field declared on the actor's own class, made accessible so that non-public
	 * fields can be read too.
	 */
	private static int kart(int slot, String name) throws Exception
	{
		Object actor = ((Object[]) Midlet.get("actors"))[slot];
		java.lang.reflect.Field f = actor.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(actor);
	}

	@Test
	public void theTourSecondMatchRunsAtDifficulty1WithTheReceiveSpecialAfterAWin() throws Exception
	{
		Midlet.choose(1);
		assertEquals(11, Midlet.num("gameState"));
		assertEquals(1, Midlet.num("gameMode"));
		assertEquals(0, Midlet.num("difficulty"));
		assertEquals(0, kart(0, "spikeSkill"));
		assertEquals(-1, kart(0, "receiveSkill"));
		Midlet.call("endMatch", true);
		// After a win, key 0x4000 starts the next tour match at difficulty 1 and progress 26, and
		// slot 0 gets the tour's receive skill 1.
		Midlet.press(0x4000);
		assertEquals(11, Midlet.num("gameState"));
		assertEquals(1, Midlet.num("difficulty"));
		assertEquals(26, Midlet.num("tourProgress"));
		assertEquals(1, Midlet.num("tourReceiveSkill"));
		assertEquals(1, kart(0, "receiveSkill"));
		// a loss ends the tour
		Midlet.call("endMatch", false);
		Midlet.press(0x4000);
		assertEquals(1, Midlet.num("gameState"));
	}

	@Test
	public void twoPassesOnPage5BringPage4BackWithNextOrRetryAndLesson1Done() throws Exception
	{
		Midlet.choose(2);
		assertEquals(3, Midlet.num("gameMode"));
		assertEquals(0, Midlet.num("pageIndex"));
		Midlet.press(0x4000);
		assertEquals(1, Midlet.num("pageIndex"));
		Midlet.call("goToPage", 5, true);
		Object me = ((Object[]) Midlet.get("actors"))[0];
		// The loop only steers. The game advances on its own while the test sleeps, until the page
		// changes or a minute passes.
		long end = System.currentTimeMillis() + 60000;
		while (Midlet.num("pageIndex") == 5 && System.currentTimeMillis() < end)
		{
			// walk under the ball
			Object ball = Midlet.get("ball");
			int[] to = ((int[][]) ball.getClass().getField("points").get(ball))[3];
			int x = me.getClass().getField("posX").getInt(me), z = me.getClass().getField("posZ").getInt(me);
			// Each axis has a 400 dead zone; 0x1000 and 0x2000 steer x, and 0x800 and 0x400 steer
			// z. A target x of 5000 against a kart at 3000 exceeds 3400, so 0x2000 is held.
			int keys = to[0] < x - 400 ? 0x1000 : to[0] > x + 400 ? 0x2000 : 0;
			keys |= to[1] < z - 400 ? 0x800 : to[1] > z + 400 ? 0x400 : 0;
			// Keys are held only while the ball is in play and unowned and its points[3] x is
			// below 0.
			boolean coming = ball.getClass().getField("inPlay").getBoolean(ball) && ball.getClass().getField("owner").getInt(ball) == -1 && to[0] < 0;
			Midlet.set("keyState", coming ? keys : 0);
			Thread.sleep(20);
		}
		Midlet.set("keyState", 0);
		assertEquals(4, Midlet.num("pageIndex"));
		assertEquals(1, Midlet.num("menuStyle"));
		assertEquals(2, Midlet.num("tutorialHits"));
		assertTrue((Midlet.num("lessonsDone") & 2) != 0);
		Midlet.call("openMenu");
	}

	// pure red pixels of the screen as the paused loop draws it, the most of three ticks
	private static int nowPixels() throws Exception
	{
		int most = 0;
		int[] rgb = new int[240 * 320];
		for (int i = 0; i < 3; i++)
		{
			Midlet.tick();
			((javax.microedition.lcdui.Image) Midlet.get("screen")).getRGB(rgb, 0, 240, 0, 0, 240, 320);
			int n = 0;
			for (int p : rgb)
				n += (p & 0xffffff) == 0xff0000 ? 1 : 0;
			most = Math.max(most, n);
		}
		return most;
	}

	@Test
	public void theSpikePracticeShowsNowByTheBallsCountAndNotAtTheClaim() throws Exception
	{
		Midlet.choose(2);
		Midlet.call("goToPage", 7, true);
		Object canvas = Midlet.field("GloftBEVO", "mainScreen").get(null);
		java.lang.reflect.Method hide = canvas.getClass().getDeclaredMethod("hideNotify");
		hide.setAccessible(true);
		// hideNotify pauses the loop, so from here on only Midlet.tick advances and draws frames.
		hide.invoke(canvas);
		Midlet.tick();
		// a spike claimed with the ball 17 ticks away: the claim leaves laneOffset 0
		Object me = ((Object[]) Midlet.get("actors"))[0], ball = Midlet.get("ball");
		me.getClass().getField("pendingAction").setInt(me, 4);
		me.getClass().getField("chaseStarted").setBoolean(me, false);
		me.getClass().getField("laneOffset").setInt(me, 0);
		((int[][]) ball.getClass().getField("points").get(ball))[0] = new int[] {-3000, 6000};
		Midlet.set("markY", 150);
		ball.getClass().getField("tick").setInt(ball, 17);
		assertEquals(0, nowPixels());
		// tick 13 is the perfect press
		ball.getClass().getField("tick").setInt(ball, 13);
		assertTrue(nowPixels() > 0);
		Midlet.press(0x4000);
		Midlet.call("openMenu");
	}

	@Test
	public void slot0TakesItsSkillsFromTheTourUnlessCheckO()
	{
		Game.gameMode = 1;
		Game.quickMatch = false;
		Game.tourSpikeSkill = 0;
		Game.tourReceiveSkill = 1;
		Game.tourBlockSkill = -1;
		Kart me = new Kart(0, 0);
		me.setCharacter(3);
		// In tour mode slot 0 takes the tour's spike skill 0; in a quick match it takes character
		// 3's skill 3.
		assertEquals(0, me.spikeSkill);
		Game.quickMatch = true;
		me.setCharacter(3);
		assertEquals(3, me.spikeSkill);
		// other slots always take the character's
		Game.quickMatch = false;
		Kart other = new Kart(2, 0);
		other.setCharacter(1);
		assertEquals(-1, other.spikeSkill);
	}
}
