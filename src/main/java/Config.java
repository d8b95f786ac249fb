/*
 * Reads an int table from a bundled resource into the shared values array and decides whether a
 * text setting counts as enabled. Each load first drops the old table; a missing resource or any
 * read exception makes it return false.
 */
import java.io.InputStream;

public final class Config
{
	private static int count=0;
	static int[] values;
	private static byte[][] blocks;

 static final String[] urlKeys =
	{
		"URL-WH", "URL-BS", "URL"
	};
	static String selectedUrl = null;
	static boolean loaded = false;
	static int selectedIndex = 0;
	static int[] indexTable;
	static String[][] rows;
	static int[][] tables;
	static int[][] tableData;
	static int[] tableSizes;
	static String[] names;
	static String lastValue;
	static boolean enabled;

	static boolean loadIntTable(String resource, boolean useAlt)
	{
		values = null;
		blocks = null;
		count = 0;
		System.gc();

		try
		{
			System.gc();

			InputStream in = "a".getClass().getResourceAsStream(resource);
			System.gc();

			// Count is two bytes, low first: 0x03 then 0x01 gives 259.
			count = in.read() & 0xFF;
			count += (in.read() & 0xFF) << 8;

			values = new int[count];

			for (int i = 0; i < count; ++i)
			{
				// Entries are four bytes each, least significant first.
				values[i] = in.read() & 0xFF;
				values[i] += (in.read() & 0xFF) << 8;
				values[i] += (in.read() & 0xFF) << 16;
				values[i] += (in.read() & 0xFF) << 24;
			}

			in.close();
			System.gc();
			return true;

		} catch (Exception e)
		{
			return false;
		}
	}

	static boolean isEnabledSetting(String value, boolean defaultEnabled)
	{
		String trimmed;
		// Null, blank or DEL in any case is off; NO is off only when defaultEnabled is false.
		if (value != null && (trimmed = value.trim()).length() != 0 && trimmed.toUpperCase().compareTo("DEL") != 0 && (defaultEnabled || trimmed.toUpperCase().compareTo("NO") != 0))
			return true;
		return false;
	}
}
