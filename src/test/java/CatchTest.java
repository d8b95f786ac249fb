/*
 * Plays the catch mode with Game's Random answering 0 to every nextInt, steering player slot 0
 * toward the next ball of catchColor every 15 ms until subFrame leaves 0 or a minute passes; it
 * then expects a claim, action 21 seen at some point, subFrame 100 and catchStreak 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CatchTest
{
	private static Object f(Object o, String n) throws Exception
	{
		return o.getClass().getField(n).get(o);
	}

	@Test
	public void aBallOfTheWantedColourWithThePlayerUnderItIsCaughtAndScored() throws Exception
	{
		// every draw of the game's Random gives the lowest value: each ball has the colour to catch
		Object random = Midlet.get("random");
		Midlet.set("random", new java.util.Random()
		{
			public int nextInt()
			{
				return 0;
			}
		});
		Midlet.choose(3);
		assertEquals(14, Midlet.num("gameState"));
		Midlet.press(0x4000);
		assertEquals(2, Midlet.num("introTimer"));
		boolean claimed = false, pose = false;
		long end = System.currentTimeMillis() + 60000;
		while (Midlet.num("subFrame") == 0 && System.currentTimeMillis() < end)
		{
			Object me = ((Object[]) Midlet.get("actors"))[0];
			claimed |= (Boolean) f(me, "claimed");
			pose |= (Integer) f(me, "action") == 21;
			// walk under the next ball of the colour to catch
			Object next = null;
			// Picks, of the effects whose palette is catchColor and whose airTime exceeds 3, the
			// one with the least airTime.
			for (Object b : (Object[]) Midlet.get("effects"))
				if (b != null && (Integer) f(b, "palette") == Midlet.num("catchColor") && (Integer) f(b, "airTime") > 3
						&& (next == null || (Integer) f(b, "airTime") < (Integer) f(next, "airTime")))
					next = b;
			int keys = 0;
			if (next != null)
			{
				int[] to = ((int[][]) f(next, "points"))[1];
				int x = (Integer) f(me, "posX"), z = (Integer) f(me, "posZ");
				// Each axis gets a key only while the target is more than 300 units off, so the
				// player stops pressing once close.
				keys = to[0] < x - 300 ? 0x1000 : to[0] > x + 300 ? 0x2000 : 0;
				keys |= to[1] < z - 300 ? 0x800 : to[1] > z + 300 ? 0x400 : 0;
			}
			Midlet.set("keyState", keys);
			Thread.sleep(15);
		}
		// Clearing the keys and putting the Random back keeps them out of later tests in the
		// shared MIDlet.
		Midlet.set("keyState", 0);
		Midlet.set("random", random);
		assertTrue(claimed);
		assertTrue(pose);
		assertEquals(100, Midlet.num("subFrame"));
		assertEquals(1, Midlet.num("catchStreak"));
		Midlet.call("openMenu");
	}
}
