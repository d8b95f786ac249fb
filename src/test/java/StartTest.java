/*
 * Starting the midlet must reach game state 1 with the string table loaded, checked at two slots.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
	@Test
	public void reachesTheMenuWithItsStrings() throws Exception
	{
		Midlet.start();
		assertEquals(1, Midlet.num("gameState"));
		String[][] strings = (String[][]) Midlet.get("stringTable");
		assertEquals("Quick match", strings[0][0]);
		assertEquals("Perfect", strings[0][248]);
	}
}
