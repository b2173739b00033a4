import java.awt.Graphics2D;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

// MicroEmulator's headless phone in the test's JVM, running the game's MIDlet
public class Phone {
	/**
	 * The headless phone starts only once in a JVM; later starts make the MIDlet anew.
	 */
	private static boolean started;

	// starts the MIDlet anew (the phone once) and waits for the title
	public static Main start(boolean loop) throws Exception {
		if (!started) {
			started = true;
			Headless.main(new String[] {"--usesystemclassloader", "RacerMIDlet"});
		} else {
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		Main game = Main.instance;
		// Waits up to 500 x 20 ms for the first title frame.
		for (int i = 0; i < 500 && !(game.mode == 0 && game.modeFrames > 0); i++) {
			Thread.sleep(20);
		}
		if (!loop) {
			// the test drives the frames
			game.stop();
			// Lets the loop's last frame and sleep finish before the test calls nextFrame itself.
			Thread.sleep(100);
		}
		return game;
	}

	// frames of dt milliseconds, each ticked and painted as the loop does; returns the text they showed
	public static String frames(Main game, int count, int dt) {
		String text = "";
		for (int i = 0; i < count; i++) {
			game.nextFrame(dt);
			text += screen(game);
		}
		return text;
	}

	// paints the game and returns the strings drawn on the screen
	public static String screen(final Main game) {
		final StringBuffer text = new StringBuffer();
		J2SEMutableImage image = new J2SEMutableImage(game.screenWidth, game.screenHeight);
		Graphics2D awt = (Graphics2D) image.getImage().getGraphics();
		awt.setClip(0, 0, game.screenWidth, game.screenHeight);
		Graphics g = new J2SEDisplayGraphics(awt, image) {
			public void drawString(String s, int x, int y, int anchor) {
				// Only strings anchored on the screen are counted, with the translation applied.
				if (x + getTranslateX() >= 0 && x + getTranslateX() <= game.screenWidth && y + getTranslateY() >= 0 && y + getTranslateY() <= game.screenHeight) {
					text.append(s).append('|');
				}
				super.drawString(s, x, y, anchor);
			}
		};
		game.onPaint(g);
		return text.toString();
	}

	public static void press(Main game, int action) {
		// The key code of the action, so getGameAction maps it back to the same action.
		game.canvas.keyPressed(game.canvas.getKeyCode(action));
	}

	public static void release(Main game, int action) {
		game.canvas.keyReleased(game.canvas.getKeyCode(action));
	}

	// from the title into the race at this level, past the countdown when go
	public static Car race(Main game, int level, boolean go) {
		press(game, Canvas.FIRE);
		release(game, Canvas.FIRE);
		// Set after the fire key, whose new game starts from level 0.
		game.level = level;
		for (int i = 0; i < 100 && game.mode != 1; i++) {
			frames(game, 1, 100);
		}
		if (go) {
			// 31 frames of 100 ms are past the countdown.
			frames(game, 31, 100);
		}
		// The player is always the first world object.
		return (Car) game.world.objects.elementAt(0);
	}

	public static Object get(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		// The fields read are private.
		field.setAccessible(true);
		return field.get(object);
	}
}
