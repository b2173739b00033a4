import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// the start: the phone creates this MIDlet, which shows the game and runs its loop
public class RacerMIDlet extends MIDlet {
	private Main game;

	protected void startApp() {
		if (this.game == null) {
			this.game = new Main();
			Display.getDisplay(this).setCurrent(this.game.canvas);
		}
		this.game.start();
	}

	protected void pauseApp() {
		this.game.pause();
	}

	protected void destroyApp(boolean unconditional) {
		this.game.stop();
	}
}
