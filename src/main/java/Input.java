// the game actions held down, and whether a key went down since the last tick
public class Input {
	public boolean steerLeft;
	public boolean steerRight;
	public boolean gearUp;
	public boolean gearDown;
	public boolean brake;

	/**
	 * Cleared by nextFrame after each tick; the others follow key down and up.
	 */
	public boolean pressed;
}
