/*
 * Plays a quick match, pressing fire for each serve step whenever slot 0 serves for team 0, until
 * team 1 has served and two points are scored or 150 s pass; then hides the canvas and checks that
 * pause state 45 freezes frameCounter2 and that fire returns to state 11.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatchTest
{
	@Test
	public void aQuickMatchServedByKeysScoresPointsAndTheServeChangesHands() throws Exception
	{
		Midlet.choose(0);
		assertEquals(11, Midlet.num("gameState"));
		boolean sideOut = false;
		int[] score = (int[]) Midlet.get("score");
		long end = System.currentTimeMillis() + 150000;
		while (System.currentTimeMillis() < end && !(sideOut && score[0] + score[1] >= 2))
		{
			int[] order = (int[]) Midlet.get("servers");
			// the person serves: type, walk, aim, power, accuracy, each with fire
			if (Midlet.num("subState") == 0 && Midlet.num("servingTeam") == 0 && order[0] == 0 && Midlet.num("serveState") != 10)
				Midlet.press(0x4000);
			sideOut |= Midlet.num("servingTeam") == 1;
			Thread.sleep(20);
		}
		assertTrue(sideOut);
		assertTrue(score[0] + score[1] >= 2);
		// hiding the MIDlet pauses the scene; fire resumes it
		Object canvas = Midlet.field("GloftBEVO", "mainScreen").get(null);
		java.lang.reflect.Method hide = canvas.getClass().getDeclaredMethod("hideNotify");
		hide.setAccessible(true);
		hide.invoke(canvas);
		// Waits out the tick under way, so the hide has been acted on before the state is read.
		Midlet.tick();
		assertEquals(45, Midlet.num("gameState"));
		assertTrue((Boolean) Midlet.get("dirty"));
		int frame = Midlet.num("frameCounter2");
		Thread.sleep(300);
		assertEquals(frame, Midlet.num("frameCounter2"));
		Midlet.press(0x4000);
		assertEquals(11, Midlet.num("gameState"));
		// Two ticks make sure a whole tick ran after the resume before the counter is compared.
		Midlet.tick();
		Midlet.tick();
		assertTrue(Midlet.num("frameCounter2") > frame);
	}
}
