/*
 * Runs a MIDP game: start, pause and stop from the MIDlet control a loop thread that, while the
 * canvas is shown, ticks the subclass and repaints, sleeping 20 ms between passes. Key callbacks
 * turn game actions into held flags and a bit mask, FIRE on the title begins a run, and advance
 * and fail move the mode between title, intro, race and results. Settings persist as the first
 * record of a record store named by key, and static helpers blend colours and build PNG bytes from
 * 4444 pixels.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// joins the game to the phone: the canvas, the keys, the game loop, the settings and the resources
public abstract class BaseCanvas implements Runnable {
	public static RenderSurface surface;

	public GameCanvasView canvas;
	public Input input;
	public int screenWidth;
	public int screenHeight;

	// 0 title, 3 level intro, 1 race, 4 after the last retry, 2 results
	public int mode;
	public int modeFrames;
	public int deltaTime;
	/**
	 * Held actions as bits: FIRE 1, LEFT 2, RIGHT 4, UP 8, DOWN 16; UP and LEFT held together give
	 * 10.
	 */
	public int keyState;

	public int score;
	public int level;
	public int retries;
	public int menuIndex;
	public boolean levelLoaded;
	public boolean timedOut;

	/**
	 * Below 100, onPaint draws a loading bar instead of the game; run raises it to 100 once
	 * initBest returns.
	 */
	private int progress;
	private boolean running;
	private boolean hidden;
	private Thread thread;

	public BaseCanvas() {
		this.canvas = new GameCanvasView();
		this.canvas.setController(this);
		surface = this.canvas;
		this.screenWidth = this.canvas.getWidth();
		this.screenHeight = this.canvas.getHeight();
		this.input = new Input();
	}

	public abstract void initBest();

	public abstract void tick();

	public abstract void paint(Graphics g);

	public abstract void resetRun();

	public void start() {
		this.hidden = false;
		if (this.thread == null) {
			this.running = true;
			this.thread = new Thread(this);
			this.thread.start();
		}
	}

	public void pause() {
		this.hidden = true;
	}

	public void stop() {
		this.running = false;
	}

	public void run() {
		initBest();
		this.progress = 100;
		this.mode = 0;
		long last = System.currentTimeMillis();
		while (this.running) {
			long now = System.currentTimeMillis();
			if (!this.hidden) {
				// The delta is wall time since the previous pass, so it includes the 20 ms sleep
				// as well as tick and paint time.
				nextFrame((int) (now - last));
				this.canvas.repaint();
				this.canvas.serviceRepaints();
			}
			// Moved on even while hidden, so the first frame after showing gets about one pass's
			// delta, not the whole hidden span.
			last = now;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
	}

	// one frame of the game, deltaTime milliseconds after the last
	public synchronized void nextFrame(int deltaTime) {
		this.deltaTime = deltaTime;
		// A mode changed by tick restarts modeFrames at 0; an unchanged one counts up by one.
		int lastMode = this.mode;
		tick();
		this.modeFrames = this.mode == lastMode ? this.modeFrames + 1 : 0;
		// Cleared after tick; keyPressed shares this lock, so a press made between frames is seen
		// by the next tick only.
		this.input.pressed = false;
	}

	public void setProgress(int percent) {
		this.progress = percent;
		this.canvas.repaint();
		this.canvas.serviceRepaints();
	}

	/**
	 * Shares the lock with nextFrame and the key handlers, so a paint never sees a frame half
	 * done.
	 */
	public synchronized void onPaint(Graphics g) {
		if (this.progress < 100) {
			drawBackground(g);
			g.setColor(0xFFFFFF);
			g.drawRect(this.screenWidth / 8, this.screenHeight / 2 - 4, this.screenWidth * 3 / 4, 8);
			// The fill width grows with progress: a 240-pixel screen gives a 180-pixel bar, and 50
			// percent fills 180 * 50 / 100 = 90.
			g.fillRect(this.screenWidth / 8, this.screenHeight / 2 - 4, this.screenWidth * 3 / 4 * this.progress / 100, 8);
		} else {
			paint(g);
		}
	}

	public void drawBackground(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
	}

	public void onShow() {
		this.hidden = false;
	}

	public void onHide() {
		this.hidden = true;
	}

	public void onKeyPressed(int keyCode) {
		keyPressed(keyCode);
	}

	public void onKeyReleased(int keyCode) {
		keyReleased(keyCode);
	}

	public synchronized void keyPressed(int keyCode) {
		int action = this.canvas.getGameAction(keyCode);
		// only the race reads the held keys
		if (this.mode == 1) {
			holdKey(action, true);
		}
		this.input.pressed = true;
		// FIRE on the title zeroes the score, lets the subclass reset the run, and goes to the
		// level intro.
		if (this.mode == 0 && action == Canvas.FIRE) {
			this.score = 0;
			resetRun();
			this.timedOut = false;
			setMode(3);
		}
	}

	public synchronized void keyReleased(int keyCode) {
		holdKey(this.canvas.getGameAction(keyCode), false);
	}

	private void holdKey(int action, boolean held) {
		int bit;
		switch (action) {
		case Canvas.FIRE:
			this.input.brake = held;
			bit = 1;
			break;
		case Canvas.LEFT:
			this.input.steerLeft = held;
			bit = 2;
			break;
		case Canvas.RIGHT:
			this.input.steerRight = held;
			bit = 4;
			break;
		case Canvas.UP:
			this.input.gearUp = held;
			bit = 8;
			break;
		case Canvas.DOWN:
			this.input.gearDown = held;
			bit = 16;
			break;
		default:
			return;
		}
		// Releasing LEFT with keyState 10 gives 10 & ~2 = 8; actions outside the five returned
		// above and leave the mask alone.
		this.keyState = held ? this.keyState | bit : this.keyState & ~bit;
	}

	private void setMode(int mode) {
		this.mode = mode;
		this.modeFrames = 0;
	}

	// the race is over: 3 to 1, 1 to the next level, 4 to 2, 2 to 0
	public void advance() {
		switch (this.mode) {
		case 3:
			setMode(1);
			break;
		case 1:
			// Only a finished race raises the level, and it clears the timedOut left by fail.
			this.level++;
			this.timedOut = false;
			setMode(3);
			break;
		case 4:
			setMode(2);
			break;
		case 2:
			setMode(0);
			break;
		}
	}

	// time is up in the race
	public void fail() {
		// With retries left, each fail costs one and replays the intro with timedOut set; with
		// none left the mode becomes 4. Retries 1 gives 0 and mode 3, then a second fail gives 4.
		if (this.retries > 0) {
			this.retries--;
			this.timedOut = true;
			setMode(3);
		} else {
			setMode(4);
		}
	}

	// releases the keys held into the race
	public void beginTransition() {
		this.input.steerLeft = this.input.steerRight = false;
		this.input.gearUp = this.input.gearDown = false;
		this.input.brake = this.input.pressed = false;
		this.keyState = 0;
	}

	public String loadSetting(String key, String value) {
		try {
			// Opening without create throws for a key never saved, and any error returns the
			// default unchanged.
			RecordStore store = RecordStore.openRecordStore(key, false);
			if (store.getNumRecords() > 0) {
				value = new String(store.getRecord(1));
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
		return value;
	}

	public void saveSetting(String key, String value) {
		try {
			RecordStore store = RecordStore.openRecordStore(key, true);
			byte[] data = value.getBytes();
			// One record per key: record 1 is overwritten once it exists, otherwise added as the
			// first.
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public byte[] loadResource(String name, byte[] data) {
		try {
			// A missing resource gives null here, the read below then throws, and the default is
			// returned.
			InputStream in = getClass().getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			data = out.toByteArray();
		} catch (Exception e) {
		}
		return data;
	}

	// each RGB channel from + (to - from) * t / 256, t from 0 to 256
	public static int mixColor(int from, int to, int t) {
		int color = 0;
		for (int shift = 0; shift < 24; shift += 8) {
			int a = from >> shift & 0xFF;
			// Channels blend separately in the low 24 bits; 0x000000 to 0xFF0000 at t 128 gives
			// red 255 * 128 / 256 = 127, so 0x7F0000.
			color |= (a + ((to >> shift & 0xFF) - a) * t / 256) << shift;
		}
		return color;
	}

	// a PNG file of ARGB 4444 pixels: 8-bit RGBA in zlib stored blocks
	public static byte[] encodeImage(short[] pixels, int w, int h) {
		// Each row is one filter byte then four per pixel: 200 by 100 gives 100 * 801 = 80100
		// bytes.
		byte[] raw = new byte[h * (w * 4 + 1)];
		int p = 0;
		for (int i = 0; i < w * h; i++) {
			if (i % w == 0) {
				raw[p++] = 0; // no filter
			}
			int c = pixels[i];
			// Times 17 spreads a 4-bit channel over 0 to 255, e.g. 10 to 170; alpha, the top
			// nibble, goes last for RGBA order.
			raw[p++] = (byte) ((c >> 8 & 15) * 17);
			raw[p++] = (byte) ((c >> 4 & 15) * 17);
			raw[p++] = (byte) ((c & 15) * 17);
			raw[p++] = (byte) ((c >> 12 & 15) * 17);
		}
		ByteArrayOutputStream zlib = new ByteArrayOutputStream();
		// Zlib header for deflate with a 32K window; 0x7801 is 31 * 991, as the header check
		// requires.
		zlib.write(0x78);
		zlib.write(0x01);
		int offset = 0;
		do {
			// Stored blocks hold at most 65535 bytes, so 80100 bytes go out as 65535 then a final
			// 14565.
			int length = Math.min(raw.length - offset, 65535);
			zlib.write(offset + length == raw.length ? 1 : 0);
			// Length, then its one's complement, each little-endian; write keeps only the low 8
			// bits of its argument.
			zlib.write(length);
			zlib.write(length >> 8);
			zlib.write(~length);
			zlib.write(~length >> 8);
			zlib.write(raw, offset, length);
			offset += length;
		} while (offset < raw.length);
		// Adler-32 of the uncompressed rows, which zlib places after the blocks.
		int a = 1, b = 0;
		for (int i = 0; i < raw.length; i++) {
			a = (a + (raw[i] & 0xFF)) % 65521;
			b = (b + a) % 65521;
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		try {
			new DataOutputStream(zlib).writeInt(b << 16 | a);
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			DataOutputStream headerOut = new DataOutputStream(header);
			headerOut.writeInt(w);
			headerOut.writeInt(h);
			headerOut.write(new byte[] {8, 6, 0, 0, 0});
			out.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
			writeChunk(out, "IHDR", header.toByteArray());
			writeChunk(out, "IDAT", zlib.toByteArray());
			writeChunk(out, "IEND", new byte[0]);
		} catch (IOException e) {
		}
		return png.toByteArray();
	}

	private static void writeChunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] name = type.getBytes();
		out.writeInt(data.length);
		out.write(name);
		out.write(data);
		// The CRC covers type and data, not the length; it starts from all ones and ends inverted,
		// and feeding the type then the data equals one pass over both.
		out.writeInt(~crc(crc(~0, name), data));
	}

	private static int crc(int crc, byte[] data) {
		for (int i = 0; i < data.length; i++) {
			crc ^= data[i] & 0xFF;
			for (int k = 0; k < 8; k++) {
				// -(crc & 1) is all ones only when the low bit is set, so the reflected polynomial
				// is XORed in just then.
				crc = crc >>> 1 ^ (0xEDB88320 & -(crc & 1));
			}
		}
		return crc;
	}
}
