import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per test run in MicroEmulator (headless, MIDlet class loader) and
 * reads or sets Game's statics through that class loader.
 */
final class Midlet
{
	private static ClassLoader loader;

	static synchronized ClassLoader start() throws Exception
	{
		if (loader == null)
		{
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] {"--appclasspath", "target/classes", "GloftBEVO"});
			for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++)
				Thread.sleep(50);
			loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
			waitFor("gameState", 1, 20000);
		}
		return loader;
	}

	static Field field(String cls, String name) throws Exception
	{
		Field f = start().loadClass(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String name) throws Exception
	{
		return field("Game", name).get(null);
	}

	static int num(String name) throws Exception
	{
		return ((Number) get(name)).intValue();
	}

	static void set(String name, Object value) throws Exception
	{
		field("Game", name).set(null, value);
	}

	static Object call(String name, Object... args) throws Exception
	{
		for (Method m : start().loadClass("Game").getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
			{
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		throw new NoSuchMethodException(name);
	}

	// a key press as the Canvas hands it on: it counts for the next tick, and returns when that
	// tick is over, however slow the machine
	static void press(int bits) throws Exception
	{
		call("addKeys", bits);
		waitFor("newKeys", 0, 20000);
		tick();
	}

	// returns when the tick under way is over: the next one has taken a bit that no screen reads
	static void tick() throws Exception
	{
		call("addKeys", 1 << 30);
		waitFor("newKeys", 0, 20000);
	}

	// the main menu's item, chosen by keys
	static void choose(int item) throws Exception
	{
		start();
		call("openMenu");
		for (int i = 0; i < item; i++)
			press(0x800);
		press(0x4000);
	}

	static void waitFor(String name, int value, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (num(name) != value)
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError(name + " stayed " + num(name) + ", expected " + value);
			Thread.sleep(20);
		}
	}
}
