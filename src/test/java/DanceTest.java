import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DanceTest
{
	@Test
	public void keysLetPassAreMissesPerfectOnesScore4AndTheReplayGivesTheSameScore() throws Exception
	{
		ClassLoader loader = Midlet.start();
		// the routine, read as the MIDlet reads it
		java.lang.reflect.Method load = loader.loadClass("Config").getDeclaredMethod("loadIntTable", String.class, boolean.class);
		load.setAccessible(true);
		assertTrue((Boolean) load.invoke(null, "/dance.bin", false));
		Midlet.choose(4);
		assertEquals(15, Midlet.num("gameState"));
		Midlet.press(0x4000);
		int seen = 0, before = 0;
		boolean first = true;
		while (Midlet.num("gameState") == 15)
		{
			int key = ((int[]) Midlet.get("counts"))[12];
			if (key != 0 && before == 0)
			{
				// the first two keys are let pass: a Miss each
				if (++seen == 3)
					assertEquals(-2, Midlet.num("subFrame"));
				// the others are pressed as they reach the perfect spot
				if (seen > 2)
					Midlet.call("addKeys", 1 << key);
			}
			before = key;
			if (first && seen > 2 && Midlet.num("subFrame") != -2)
			{
				assertEquals(2, Midlet.num("subFrame"));
				assertEquals("Perfect", Midlet.get("message"));
				first = false;
			}
			Thread.sleep(10);
		}
		// 16 keys: two Misses, at most 14 Perfect
		int score = Midlet.num("subFrame");
		assertTrue(score > 40 && score <= 54);
		// Replay is the first choice on the result screen
		Midlet.press(0x4000);
		assertEquals(15, Midlet.num("gameState"));
		while (Midlet.num("gameState") == 15)
			Thread.sleep(50);
		assertEquals(score, Midlet.num("subFrame"));
		Midlet.press(0x4000);
		assertEquals(1, Midlet.num("gameState"));
	}
}
