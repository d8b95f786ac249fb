/**
 * Reads bytes from an array at an advancing cursor; readInt joins four unsigned bytes big-endian.
 */
public final class BitReader
{
	byte[] data;
	int pos;

	public BitReader(byte[] data)
	{
		this.data = data;
		this.pos = 0;
	}

	public final int readUnsignedByte()
	{
		return data[pos++] & 0xff;
	}

	public final int readInt()
	{
		return readUnsignedByte() << 24 | readUnsignedByte() << 16 | readUnsignedByte() << 8 | readUnsignedByte();
	}
}
