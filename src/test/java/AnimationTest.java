import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** Actor.updateAnimation on the player sprite that the real MIDlet loaded. */
public class AnimationTest
{
	private static Object actor;

	private static int[] play(int anim, int loop, int steps) throws Exception
	{
		ClassLoader loader = Midlet.start();
		Class<?> cls = loader.loadClass("Actor");
		actor = cls.getConstructor(int.class, int.class).newInstance(0, 0);
		cls.getMethod("setAnim", int.class, int.class).invoke(actor, anim, loop);
		Object sprite = ((Object[]) Midlet.get("animations"))[0];
		Method step = cls.getDeclaredMethod("updateAnimation", loader.loadClass("Sprite"));
		step.setAccessible(true);
		for (int i = 0; i < steps; i++)
			step.invoke(actor, sprite);
		return new int[] {cls.getField("frame").getInt(actor), cls.getField("animId").getInt(actor), cls.getField("animDone").getBoolean(actor) ? 1 : 0};
	}

	@Test
	public void loopsRestartAtTheirTargetStopsHideAndHoldsKeepTheLastFrame() throws Exception
	{
		// ready (4 frames) loops from frame 3
		assertEquals(3, play(3, 3, 4)[0]);
		assertEquals(3, play(3, 3, 9)[0]);
		assertEquals(0, play(3, 3, 9)[2]);
		// pass (8 frames) with -1 stops and hides
		int[] stopped = play(13, -1, 8);
		assertEquals(7, stopped[0]);
		assertEquals(-1, stopped[1]);
		assertEquals(1, stopped[2]);
		// below -1 holds the last frame and keeps the animation
		int[] held = play(13, -2, 12);
		assertEquals(7, held[0]);
		assertEquals(13, held[1]);
		assertEquals(1, held[2]);
	}
}
