/**
 * Plain holder of char, short and int buffers plus size and flags.
 */
final class FontData
{
	char[] chars;
	int offset;
	int size;
	short[] shorts;
	int[] ints;
	boolean dirty;
	boolean locked;
	private boolean initialized = false;
}
