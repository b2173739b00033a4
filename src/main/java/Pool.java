import javax.microedition.lcdui.Graphics;

// a road segment: its place in the world, its colours, its projection and the roadside object on it
public class Pool {
	// world size of the 16 roadside kinds: width, height (the car is 5407 x 4271); those on the road are flat
	public static int[] widths = {40960, 0, 0, 0, 8192, 4096, 12288, 3072, 3072, 4096, 16384, 16384, 2048, 2048, 20480, 8192};
	public static int[] heights = {1536, 0, 0, 0, 512, 512, 512, 10240, 10240, 4096, 512, 24576, 6144, 2048, 768, 16384};

	public int index;
	public int worldX, worldY, worldZ;
	public int width;
	public ListNode attached;
	public int colorA, colorB, colorC;

	public int screenY, screenLeft, screenRight;
	public int depth;
	public int clipBottom;

	// becomes the point at worldZ = z between near and far
	public void splitBetween(Pool near, Pool far, int z) {
		// The fraction of the way from near to far in 4096ths; equal worldZ of near and far
		// divides by zero.
		int t = ((z - near.worldZ) << 12) / (far.worldZ - near.worldZ);
		this.worldX = near.worldX + ((far.worldX - near.worldX) * t >> 12);
		this.worldY = near.worldY + ((far.worldY - near.worldY) * t >> 12);
		this.width = near.width + ((far.width - near.width) * t >> 12);
		this.worldZ = z;
		// Index and colours come from near, and the new point carries no object.
		this.index = near.index;
		this.colorA = near.colorA;
		this.colorB = near.colorB;
		this.colorC = near.colorC;
		this.attached = null;
	}

	// draws the attached object as a plain rectangle standing on the road line
	public void drawSprites(Graphics g, Frame[][] frames) {
		// Needs an attached object and a positive depth; only the first frame of the kind is used.
		int kind = this.attached.kind & 15;
		Frame frame = frames[kind][0];
		int w = (frame.worldWidth << MeshRenderer.projShift) / this.depth;
		int h = (frame.worldHeight << MeshRenderer.projShift) / this.depth;
		g.setColor(kind == 0 ? 0xE02020 : 0x2F6F2F);
		// Centred on the object's screenX, with its bottom on the road line.
		g.fillRect(this.attached.screenX - (w >> 1), this.screenY - h, w, h);
	}
}
