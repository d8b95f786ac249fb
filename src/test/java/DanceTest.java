import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DanceTest
{
	@Test
	public void perfectKeysScore4EachAndTheReplayGivesTheSameScore() throws Exception
	{
		ClassLoader loader = Midlet.start();
		// the routine, read as the MIDlet reads it
		java.lang.reflect.Method load = loader.loadClass("Config").getDeclaredMethod("loadIntTable", String.class, boolean.class);
		load.setAccessible(true);
		assertTrue((Boolean) load.invoke(null, "/dance.bin", false));
		Midlet.choose(4);
		assertEquals(15, Midlet.num("gameState"));
		Midlet.press(0x4000);
		boolean first = true;
		while (Midlet.num("gameState") == 15)
		{
			int[] window = (int[]) Midlet.get("counts");
			// pressed as the key reaches the perfect spot
			if (window[12] != 0)
				Midlet.call("addKeys", 1 << window[12]);
			if (first && Midlet.num("subFrame") != 0)
			{
				assertEquals(4, Midlet.num("subFrame"));
				assertEquals("Perfect", Midlet.get("message"));
				first = false;
			}
			Thread.sleep(10);
		}
		int score = Midlet.num("subFrame");
		assertTrue(score > 50);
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
