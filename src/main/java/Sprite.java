import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite data from /NAME.bin (read big-endian with BitReader) and one image /NAME_P.png per
 * palette. Modules are image regions, frames place modules, animations place frames.
 */
public final class Sprite
{
	// Graphics of the frame being drawn; Game.paint hands it over before any sprite is painted.
	static Graphics g;

	byte[] moduleWidth;
	byte[] moduleHeight;
	int[] moduleImageX;
	int[] moduleImageY;
	// per frame entry
	byte[] moduleIds;
	byte[] moduleFlags;
	int[] moduleX;
	int[] moduleY;
	// per frame
	int[] frameModuleStart;
	byte[] frameModuleCount;
	// per animation
	int[] animOffsets;
	int[] animLengths;
	// per animation entry
	byte[] frameIds;
	byte[] frameFlags;
	int[] frameX;
	int[] frameY;
	int[] durations;
	Image[] images;
	int palette;
	int animIndex, animFrame, animTimer, animLoops, animDelay;

	// MIDP transforms for flags & 7: 1 mirror x, 2 mirror y, 4 swap axes.
	private static final int[] TRANSFORMS = {0, 2, 1, 3, 4, 6, 5, 7};

	public Sprite(String name) throws java.io.IOException
	{
		BitReader r = new BitReader(Game.readResource("/" + name + ".bin"));
		int count = r.readInt();
		moduleWidth = new byte[count];
		moduleHeight = new byte[count];
		moduleImageX = new int[count];
		moduleImageY = new int[count];
		for (int i = 0; i < count; i++)
		{
			moduleWidth[i] = (byte) r.readUnsignedByte();
			moduleHeight[i] = (byte) r.readUnsignedByte();
			moduleImageX[i] = r.readInt();
			moduleImageY[i] = r.readInt();
		}
		count = r.readInt();
		frameModuleStart = new int[count];
		frameModuleCount = new byte[count];
		int start = r.pos;
		int entries = 0;
		// first pass counts the entries, second pass reads them
		for (int i = 0; i < count; i++)
		{
			int n = r.readUnsignedByte();
			frameModuleStart[i] = entries;
			frameModuleCount[i] = (byte) n;
			entries += n;
			r.pos += n * 10;
		}
		moduleIds = new byte[entries];
		moduleFlags = new byte[entries];
		moduleX = new int[entries];
		moduleY = new int[entries];
		r.pos = start;
		for (int i = 0, e = 0; i < count; i++)
			for (int n = r.readUnsignedByte(); n > 0; n--, e++)
			{
				moduleIds[e] = (byte) r.readUnsignedByte();
				moduleFlags[e] = (byte) r.readUnsignedByte();
				moduleX[e] = r.readInt();
				moduleY[e] = r.readInt();
			}
		count = r.readInt();
		animOffsets = new int[count];
		animLengths = new int[count];
		start = r.pos;
		entries = 0;
		for (int i = 0; i < count; i++)
		{
			int n = r.readUnsignedByte();
			animOffsets[i] = entries;
			animLengths[i] = n;
			entries += n;
			r.pos += n * 11;
		}
		frameIds = new byte[entries];
		frameFlags = new byte[entries];
		frameX = new int[entries];
		frameY = new int[entries];
		durations = new int[entries];
		r.pos = start;
		for (int i = 0, e = 0; i < count; i++)
			for (int n = r.readUnsignedByte(); n > 0; n--, e++)
			{
				frameIds[e] = (byte) r.readUnsignedByte();
				frameFlags[e] = (byte) r.readUnsignedByte();
				frameX[e] = r.readInt();
				frameY[e] = r.readInt();
				durations[e] = r.readUnsignedByte();
			}
		images = new Image[r.readInt()];
		for (int p = 0; p < images.length; p++)
			images[p] = Image.createImage("/" + name + "_" + p + ".png");
	}

	public void setPalette(int p)
	{
		palette = p;
	}

	public int getDuration(int anim, int i)
	{
		return durations[animOffsets[anim] + i];
	}

	public int getSequenceLength(int anim)
	{
		return animLengths[anim];
	}

	public void paintModule(int id, int x, int y, int flags)
	{
		int w = moduleWidth[id] & 0xff, h = moduleHeight[id] & 0xff;
		if (g == null || w == 0 || h == 0)
			return;
		g.drawRegion(images[palette], moduleImageX[id], moduleImageY[id], w, h, TRANSFORMS[flags & 7], x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void paintFrame(int frame, int x, int y, int flags)
	{
		for (int i = 0; i < (frameModuleCount[frame] & 0xff); i++)
		{
			int e = frameModuleStart[frame] + i;
			int id = moduleIds[e] & 0xff, mf = moduleFlags[e] & 0xff;
			boolean nested = (mf & 0x10) != 0;
			int w = nested ? 0 : moduleWidth[id] & 0xff, h = nested ? 0 : moduleHeight[id] & 0xff;
			int dx = moduleX[e], dy = moduleY[e];
			if ((flags & 4) != 0)
			{
				// swapped axes: x offsets run down and y offsets across
				int t = dx; dx = dy; dy = t;
				t = w; w = h; h = t;
			}
			// as in Kart.drawSprite: with swapped axes flag 2 mirrors across and flag 1 down
			int px = (flags & ((flags & 4) != 0 ? 2 : 1)) != 0 ? x - dx - w : x + dx;
			int py = (flags & ((flags & 4) != 0 ? 1 : 2)) != 0 ? y - dy - h : y + dy;
			if (nested)
				paintFrame(id, px, py, flags ^ mf & 0xf);
			else
				paintModule(id, px, py, flags ^ mf & 0xf);
		}
	}

	// Actor's call: the entry's frame at its offset, the x offset mirrored by flag 1.
	public void draw(int anim, int i, int x, int y, int flags)
	{
		int e = animOffsets[anim] + i;
		paintFrame(frameIds[e] & 0xff, (flags & 1) != 0 ? x - frameX[e] : x + frameX[e], y + frameY[e], flags ^ frameFlags[e] & 0xf);
	}

	public void drawShadow(Graphics graphics, int frame, int x, int y, int flags)
	{
		g = graphics;
		paintFrame(frame, x, y, flags);
	}
}
