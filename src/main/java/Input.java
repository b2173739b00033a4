// the game actions held down, and whether a key went down since the last tick
public class Input {
	public boolean steerLeft;
	public boolean steerRight;
	public boolean throttleUp;
	public boolean throttleDown;
	public boolean changeLane;

	public boolean pressed;
}
