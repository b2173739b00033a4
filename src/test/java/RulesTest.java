/*
 * Checks the pieces the game's jobs rest on, each alone: fixed-point trigonometry, curve sampling,
 * the PNG encoder read back by ImageIO and java.util.zip, the binary mesh and texture data, the
 * mode changes of advance and fail, segment splitting, list linking and triangle clipping. Only
 * the data-file and mode tests start the phone.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;

import org.junit.Test;

// the rules that the jobs rest on
public class RulesTest {

	@Test
	public void fixedMathKnownValues() {
		// 368640 is 90 degrees times 4096, and 1105920 is 270.
		assertEquals(4096, FixedMath.sine(368640));
		assertEquals(-4096, FixedMath.sine(-368640));
		assertEquals(-4096, FixedMath.sine(1105920));
		assertEquals(2048, FixedMath.sine(30 * 4096));
		assertEquals(4096, FixedMath.cosine(0));
		assertEquals(0, FixedMath.cosine(368640));
		// A third argument is a tolerance; these calls compare as doubles.
		assertEquals(0, FixedMath.sin(12868), 2);
		assertEquals(4096, FixedMath.sin(6434), 2);
		assertEquals(-4096, FixedMath.cos(12868), 2);
		assertEquals(4096, FixedMath.tangent(45 * 4096), 8);
		assertEquals(-7094, FixedMath.tangent(-60 * 4096), 16);
		// 3217 is 12868 / 4, a quarter of pi in radians times 4096.
		assertEquals(3217, FixedMath.atan(4096), 2);
		assertEquals(-3217, FixedMath.atan(-4096), 2);
		assertEquals(0, FixedMath.atan(0), 2);
		assertEquals(6434, FixedMath.asin(4096), 2);
		assertEquals(-6434, FixedMath.asin(-4096), 2);
		// 2145 is about 12868 / 6, thirty degrees in radians.
		assertEquals(2145, FixedMath.asin(2048), 4);
	}

	@Test
	public void curvesSampleAcrossTheirPeriod() {
		Curve line = new InterpolatedCurve(new int[] {0, 2, 4}, new int[] {0, 8, 0}, 4 << 15);
		// The assertions read x in units of 1 << 15 and y in units of 1 << 12: midway from 0 to 8
		// gives 4.
		assertEquals(4 << 12, line.sample(1 << 15));
		assertEquals(8 << 12, line.sample(2 << 15));
		// With period 4, x 5 wraps to 1 and x -1 wraps to 3.
		assertEquals(line.sample(1 << 15), line.sample((5 << 15)));
		assertEquals(line.sample(3 << 15), line.sample(-(1 << 15)));
		assertTrue(line.slope(1 << 15) > 0);
		assertTrue(line.slope(3 << 15) < 0);
		Curve spline = new BSplineCurve(new int[] {0, 4, 8}, new int[] {0, 20, 0}, 8 << 15);
		assertEquals(spline.sample(3 << 15), spline.sample(11 << 15));
		assertTrue(spline.sample(4 << 15) > spline.sample(2 << 15));
		assertTrue(spline.sample(2 << 15) > spline.sample(0));
		assertTrue(spline.slope(2 << 15) > 0);
	}

	@Test
	public void encodedImageDecodesToTheSamePixels() throws Exception {
		int w = 200, h = 100;
		short[] pixels = new short[w * h];
		for (int i = 0; i < pixels.length; i++) {
			// Every third pixel is fully transparent 0; the rest are opaque with mixed colours.
			pixels[i] = (short) (i % 3 == 0 ? 0 : 0xF000 | i * 7919 & 0xFFF);
		}
		byte[] png = BaseCanvas.encodeImage(pixels, w, h);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			// Each nibble times 17, in ImageIO's ARGB order.
			int argb = (c >> 12 & 15) * 17 << 24 | (c >> 8 & 15) * 17 << 16 | (c >> 4 & 15) * 17 << 8 | (c & 15) * 17;
			assertEquals(argb, image.getRGB(i % w, i / w));
		}
		// every chunk's CRC-32, and the zlib stream with its Adler-32
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(png, 8, png.length - 8));
		Inflater inflater = new Inflater();
		while (in.available() > 0) {
			// Data length plus the 4 type bytes, which is what the CRC covers.
			byte[] chunk = new byte[in.readInt() + 4];
			in.readFully(chunk);
			CRC32 crc = new CRC32();
			crc.update(chunk);
			assertEquals((int) crc.getValue(), in.readInt());
			if (new String(chunk, 0, 4).equals("IDAT")) {
				inflater.setInput(chunk, 4, chunk.length - 4);
			}
		}
		// One byte spare, so inflate returning exactly the row bytes shows there are none extra,
		// and finished means the Adler-32 and stream end were accepted.
		byte[] raw = new byte[h * (w * 4 + 1) + 1];
		assertEquals(raw.length - 1, inflater.inflate(raw));
		assertTrue(inflater.finished());
	}

	@Test
	public void theDataFilesReadInTheirFormats() throws Exception {
		Main game = Phone.start(false);
		BinaryResourceLoader mesh = new BinaryResourceLoader(game);
		assertEquals(24, mesh.faceA.length);
		assertEquals(24, mesh.uvC.length);
		assertEquals(17, mesh.vertexZ.length);
		assertEquals(127, mesh.vertexZ[8]);
		assertEquals(4, mesh.textureTableB.length);
		assertEquals(254, mesh.extentZ);
		// from behind and above, the rear and the top of the body and the cabin face the camera
		MeshRenderer renderer = new MeshRenderer(mesh, 6921);
		renderer.camY = 4096;
		renderer.cameraDistance = -12288;
		// 12868 is pi, a half turn.
		renderer.rotate(12868);
		renderer.projectVertices(0, 0);
		renderer.computeFaceVisibility();
		assertEquals(8, renderer.visibleFaceCount);

		game.loadTexture("/ct");
		short[] texels = (short[]) Phone.get(game, "texturePixels");
		assertEquals(64 * 64, texels.length);
		assertEquals((short) 0xFC11, texels[0]);
		assertEquals((short) 0xF223, texels[64 * 64 - 1]);
		// the rivals' texture: the red body turned yellow, the windows kept
		assertEquals(game.carTexture[0] & 0xFFF, (game.carTexture[0] & 0xF00) >> 4 | (game.carTexture[0] & 0xF00));
		assertEquals(texels[64 * 64 - 1], game.carTexture[64 * 64 - 1]);
	}

	@Test
	public void advanceAndFailChangeTheMode() throws Exception {
		Main game = Phone.start(false);
		// Pairs of mode before and after advance; modeFrames 5 and timedOut true are set each time
		// to see what advance resets.
		int[][] steps = {{3, 1}, {1, 3}, {4, 2}, {2, 0}};
		for (int i = 0; i < steps.length; i++) {
			game.mode = steps[i][0];
			game.modeFrames = 5;
			game.timedOut = true;
			game.advance();
			assertEquals(steps[i][1], game.mode);
			assertEquals(0, game.modeFrames);
		}
		// Of the four steps, only the one from 1 raised the level.
		assertEquals(1, game.level);
		assertTrue(!game.timedOut || game.mode != 3);
		game.mode = 1;
		// One retry: back to the intro with timedOut set; the second fail, with none left, gives
		// mode 4.
		game.retries = 1;
		game.fail();
		assertEquals(3, game.mode);
		assertEquals(0, game.retries);
		assertTrue(game.timedOut);
		game.mode = 1;
		game.fail();
		assertEquals(4, game.mode);
		assertEquals(0, game.retries);
	}

	@Test
	public void aSegmentSplitsBetweenItsNeighbours() {
		Pool near = new Pool(), far = new Pool(), split = new Pool();
		near.worldZ = 12288;
		far.worldZ = 24576;
		far.worldX = 4096;
		far.worldY = -8192;
		near.width = 40000;
		far.width = 48000;
		near.index = 7;
		near.colorA = 0x123456;
		// Set beforehand so its clearing shows.
		split.attached = new ListNode();
		// t = 3072 * 4096 / 12288 = 1024, a quarter: x is 4096 * 1024 >> 12 = 1024, y is -2048,
		// width is 40000 + 8000 / 4 = 42000; index and colours come from near.
		split.splitBetween(near, far, 15360);
		assertArrayEquals(new int[] {1024, -2048, 42000, 15360, 7, 0x123456}, new int[] {split.worldX, split.worldY, split.width, split.worldZ, split.index, split.colorA});
		assertEquals(null, split.attached);
	}

	@Test
	public void aNodeInsertedInTheMiddleStaysLinkedBothWays() {
		ListNode first = new ListNode(), last = new ListNode(), middle = new ListNode();
		first.insertAfter(last);
		// Inserting after first puts middle between first and last, with both links updated.
		first.insertAfter(middle);
		assertSame(middle, last.prev);
		// Unlinking the tail clears middle's next.
		last.unlink();
		assertSame(middle, first.next);
		assertSame(null, middle.next);
	}

	@Test
	public void aTriangleWiderThanTheScreenIsClippedOnBothSides() {
		short[] pixels = new short[8 * 2];
		short[] texture = new short[64 * 64];
		Arrays.fill(texture, (short) 7);
		// Vertices lie far outside an 8 by 2 target, left, right, above and below; every pixel
		// must still take the texture's 7.
		TexturedTriangleRenderer.rasterizeTriangle(pixels, 8, 2, texture, -50, -1, 60, -1, 5, 40, 0, 0, 0, 0, 0, 0);
		for (int i = 0; i < pixels.length; i++) {
			assertEquals(7, pixels[i]);
		}
	}
}
