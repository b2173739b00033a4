/*
 * Runs a road-racing game on a MIDP canvas. tick() calls a mode's entry method on that mode's
 * first frame, adds the frame delta to stateTimer and then updates the mode, while paint() draws
 * it. Modes 0 to 4 are the title, the race, the results, the level intro and a closing screen, and
 * the shared byte phase steps each screen through its slide and wait stages. buildLevel() renders
 * car sprites from a mesh once, and setLevelLayout() loads a track's background, colours and road
 * curves from resources when the level index changes. During a race, update() drives the
 * countdown, racing and end states, recycles rivals around the player, scores overtakes and speed
 * bonuses, and adds time at segment boundaries, while paintHud() draws the road, the progress bar
 * and numbers cut from bitmap strips.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Main extends BaseCanvas
{
	/**
	 * Set by the constructor; the static addScore() and nextRandom() callers reach the running
	 * game through it.
	 */
	public static Main instance;
	private Image titleImage;
	private Image titleOverlayImage;	
	private String bestText;
	private String lastText;
	private String displayText;
	/**
	 * Seeded from the clock, so each run's random sequence differs; shared by every nextRandom()
	 * caller.
	 */
	public static int seed = (int)System.currentTimeMillis();
	private int bestScore;
	/**
	 * buildLevel fills both with ten frames at growing camera distance: rearFrames rendered with
	 * rotate(12868), frontFrames with rotate(0); loadLevel gives rear frames to same-direction
	 * rivals and front frames to oncoming ones.
	 */
	private Frame[] rearFrames;
	private Frame[] frontFrames;
	private int slideOffsetA;
	private int slideOffsetB;
	/**
	 * Fixed-point slide progress from 0 to 4096, moved by stepValue; the intro, results and
	 * closing screens wait for it to reach exactly 4096.
	 */
	private int transitionProgress;
	private int gameOverOffset;
	private int textY;
	public boolean newBest;
	/**
	 * One counter shared by all screens: 0 to 5 for the level intro, 6 to 11 for results, 12 and
	 * 13 for the closing screen, 20 to 23 for the title's best/last text cycle.
	 */
	public byte phase;
	public RoadRenderer world;
	private Car playerSprite;
	private Car[] rivals;
	private int rivalCount;
	public int levelIndex;
	/**
	 * 0 is the three-second countdown, 1 racing, 2 past the last segment start, 4 out of time;
	 * updateState moves between them.
	 */
	public int state;
	public int stateTimer;
	/**
	 * Counts milliseconds spent in state 1, not road length.
	 */
	public int distance;
	public int pendingBonus;
	public int bonusPoints;
	public int lastBonus;
	public int bonusTimer;
	private int nextLapIndex;
	/**
	 * Nonzero while the segment banner shows; paintHud clears it 4000 ms after lastTimerMark, and
	 * isRaceFinished waits for that.
	 */
	private int lapBonusStep;
	private int prevDistance;
	private int distanceStep;
	private int lastTimerMark;
	private int rivalPlace;
	private String timeText;
	/**
	 * Milliseconds, decremented by the frame delta while racing and shown by drawTime.
	 */
	public int timeLeft;
	private int timeLeftValue;
	private int enterComplete;
	private int barTop;
	private int hudBottom;
	private int barX;
	private int hudRight;
	private boolean showHud;
	private int cellSize;
	private Image digitImage;
	private int digitWidth;
	private Image symbolImage;
	private int symbolWidth;
	/**
	 * Displayed score with 8 fractional bits, so it can roll up toward score << 8 in sub-point
	 * steps.
	 */
	private int scoreShown;
	/**
	 * Milliseconds the score stays visible after it stops rolling.
	 */
	private int bonusFlash;
	/**
	 * Pixels packed as 4-bit alpha, red, green and blue nibbles, as loadTexture builds them.
	 */
	public short[] carTexture;
	/**
	 * Per-slot cruise speed for same-direction rivals; oncoming rivals derive theirs from it in
	 * update().
	 */
	private int[] rivalSpeeds=new int[6];
	private short[]texturePixels;
	private int textureWidth;
	private int textureHeight;
	private int textureTransparent;

public Main()
{
	Main.instance = this;
	// Wider screens get a larger projection shift: 240 pixels wide gives 6, 320 gives 7, 128 gives
	// 5.
	MeshRenderer.projShift = this.screenWidth > 300 ? 7 : (this.screenWidth > 130 ? 6 : 5);
}

private void loadTitleImages()
{
	try
	{
		this.titleImage = surface.loadImage("/t1");
		// fall back to the smaller title set when the large one does not fit
		if (this.titleImage.getWidth() > this.screenWidth + 8) {
			throw new RuntimeException();
		}
		// The overlay is kept once loaded; resetScroll only drops titleImage, so later reloads
		// skip it.
		if (this.titleOverlayImage != null) {
			return;
		}
		
		this.titleOverlayImage = surface.loadImage("/t1l");
	}
	catch (Throwable t)
	{
		// Reached both by the deliberate throw and by any failure loading the large set.
		this.titleImage = surface.loadImage("/t2");
		if (this.titleOverlayImage == null) {
			this.titleOverlayImage = surface.loadImage("/t2l");
		}
	}
}

public void initBest()
{
	buildLevel();
	instance.setProgress(90);
	
  this.bestScore = 0;
  // A missing or unparsable stored value leaves the best score at 0.
  String s = this.loadSetting("ars", null);
  if (s != null) {
    try
    {
      this.bestScore = Integer.parseInt(s);
    }
    catch (Exception localException) {}
  }
  this.bestText = new StringBuffer("Best: ").append(this.bestScore).toString();
}

private void saveBest()
{
	this.saveSetting("ars", String.valueOf(this.bestScore));
}

public void tick()
{
  // Entry methods run before stateTimer advances, so a timer reset there still counts this frame's
  // delta.
  if (this.modeFrames == 0) {
    switch (this.mode)
    {
    case 0: 
      enterTitle();
      break;
    case 1: 
      resetScroll();
      break;
    case 2: 
		enterResults();
		break;
    case 3: 
		enterRun();
		break;
    case 4: 
      enterFailed();
    }
  }
  this.stateTimer += this.deltaTime;
  switch (this.mode)
  {
  case 0: 
    updateTitle();
    break;
  case 1: 
    updateRace();
    break;
  case 2: 
    updateResults();
    break;
  case 3: 
    updateLevelIntro();
    break;
  case 4: 
    updateFailed();
  }
}

public void paint(Graphics g)
{
  switch (this.mode)
  {
  case 0: 
    drawWorld(g);
    break;
  case 1: 
    drawRace(g);
    break;
  case 2: 
    drawResults(g);
    break;
  case 3: 
    drawLevelIntro(g);
    break;
  case 4: 
    drawComplete(g);
  }
}

public void enterTitle()
{
  this.menuIndex = 0;
  this.slideOffsetA = (this.slideOffsetB = this.gameOverOffset = 0);
  // Phase 23 shows the best score; updateTitle alternates it with the last score.
  this.phase = 23;
  this.displayText = this.bestText;
  this.stateTimer = 0;
}

// moves a 0..4096 fixed-point progress value by dir milliseconds, clamped
private int stepValue(int value, int dir)
{
  // A full 0 to 4096 sweep takes 1024 ms; a 16 ms frame moves the value by 64.
  value += (dir * 4096 >> 10);
  if (value > 4096) {
    value = 4096;
  } else if (value < 0) {
    value = 0;
  }
  return value;
}

public void updateTitle()
{
  int dir = this.deltaTime;
  this.slideOffsetA = stepValue(this.slideOffsetA, dir);
  this.slideOffsetB = stepValue(this.slideOffsetB, dir);
  // In phases 20 and 22 the text slides out until the offset reaches 2048, then the phase steps,
  // the other text is chosen, and the same frame starts sliding it back in with a positive dir.
  if ((this.phase == 20) || (this.phase == 22)) {
    if (this.gameOverOffset > 2048)
    {
      dir = -dir;
    }
    else
    {
      this.stateTimer = 0;
      this.phase = ((byte)(this.phase + 1));
      if (this.phase == 23) {
        this.displayText = this.bestText;
      } else {
        this.displayText = this.lastText;
      }
    }
  }
  this.gameOverOffset = stepValue(this.gameOverOffset, dir);
  // After 5 s on the best text, the last score is cycled in, unless there is none or it just
  // became the best.
  if (this.stateTimer > 5000)
  {
    if ((this.phase == 23) && (this.lastText != null) && (!this.newBest)) {
      this.phase = 20;
    }
    if (this.phase == 21) {
      this.phase = 22;
    }
  }
}

public void drawWorld(Graphics g)
{
  drawBackground(g);
  if ((this.mode == 0) && (this.titleImage == null))
  {
    // The title image is reloaded lazily because resetScroll drops it for the race. textY is the
    // midpoint between the overlay's bottom (2 cells plus its height) and the screen bottom,
    // raised by half a font height; with height 320, cell 6 and overlay 100 that is 216 minus half
    // the font.
    loadTitleImages();
    this.textY = ((this.screenHeight - this.cellSize * 2 - this.titleOverlayImage.getHeight() >> 1) + (this.cellSize * 2 + this.titleOverlayImage.getHeight()));
    this.textY -= g.getFont().getHeight() >> 1;
  }
  Image i0 = this.titleImage;
  // x0 is the screen centre plus W·(4096 − s)/4096 for sine term s, so the image is centred when s
  // is 4096 and one screen further right when s is 0. Anchor 17 is horizontal centre plus top.
  int x0 = (this.screenWidth >> 1) + (this.screenWidth * (4096 - FixedMath.sine(90 * this.slideOffsetA)) >> 12);
  if (i0 != null) {
    g.drawImage(i0, x0, 0, 17);
  }
  // The overlay's centre is −W/2 + W·s/4096, so it enters from the left and is centred when s
  // reaches 4096.
  g.drawImage(this.titleOverlayImage, -(this.screenWidth >> 1) + (this.screenWidth * FixedMath.sine(90 * this.slideOffsetB) >> 12), this.cellSize * 2, 17);
  if ((this.mode == 0) && (this.lastText != null))
  {
    g.setColor(16777215);
    // Drawn one screen left of the title image so it slides together with it.
    g.drawString("GAME OVER", x0 - this.screenWidth, this.textY, 17);
  }
  int x = this.screenWidth >> 1;
  // Below the bottom edge by H·(4096 − s)/4096, so the text rises to 1.5 font heights above the
  // bottom as the offset reaches full.
  int y = this.screenHeight - g.getFont().getHeight() * 3 / 2 + (this.screenHeight * (4096 - FixedMath.sine(90 * this.gameOverOffset)) >> 12);
  // black outline around the white text
  g.setColor(0);
  g.drawString(this.displayText, x - 1, y, 17);
  g.drawString(this.displayText, x + 1, y, 17);
  g.drawString(this.displayText, x, y - 1, 17);
  g.drawString(this.displayText, x, y + 1, 17);
  g.setColor(16777215);
  g.drawString(this.displayText, x, y, 17);
}

public void drawBackground(Graphics g)
{
  // Restores the full clip, since drawDigit and drawSymbol leave a small clip rectangle behind.
  g.setClip(0, 0, this.screenWidth, this.screenHeight);
  super.drawBackground(g);
}

public void resetRun()
{
  this.lastText = null;
  // Clears lastText so the title stops cycling a previous score, and restores three retries from
  // the first level.
  this.retries = 3;
  this.level = 0;
}

public void enterRun()
{
  beginTransition();
  this.levelLoaded = false;
  this.phase = 2;
  // After a timeout the intro starts at phase 0 to show "Out of time..." before the level card.
  if (this.timedOut) {
    this.phase = 0;
  }
  this.transitionProgress = 0;
}

public void updateLevelIntro()
{
  if (this.modeFrames == 0)
  {
    // The level loads on the intro's first frame, while the title art slides away.
    setLevelLayout(this.level);
    this.levelLoaded = true;
  }
  this.gameOverOffset = stepValue(this.gameOverOffset, -this.deltaTime);
  this.slideOffsetA = stepValue(this.slideOffsetA, -this.deltaTime);
  this.slideOffsetB = stepValue(this.slideOffsetB, this.deltaTime);
  // The text slide only starts once the title image is less than half way in.
  if (this.slideOffsetA < 2048) {
    this.transitionProgress = stepValue(this.transitionProgress, this.deltaTime);
  }
  if (this.transitionProgress != 4096) {
    return;
  }
  // Even phases wait for the slide to finish and reset the timer; odd phases then wait 2500 ms or
  // a key press and restart the slide.
  switch (this.phase)
  {
  case 0: 
    this.stateTimer = 0;
    this.phase = 1;
    return;
  case 1: 
    if ((this.stateTimer <= 2500) && (!this.input.pressed)) {
      return;
    }
    this.transitionProgress = 0;
    this.phase = 2;
    return;
  case 2: 
    this.stateTimer = 0;
    this.phase = 3;
    return;
  case 3: 
    if ((this.stateTimer <= 2500) && (!this.input.pressed)) {
      return;
    }
    this.transitionProgress = 0;
    this.phase = 4;
    return;
  // No slide restart here, so phase 5 starts with progress already at 4096 and only waits.
  case 4: 
    this.phase = 5;
    this.stateTimer = 0;
    return;
  }
  // Phase 5 leaves the intro after 2500 ms or a press.
  if ((this.stateTimer <= 2500) && (!this.input.pressed)) {
    return;
  }
  advance();
}

public void drawLevelIntro(Graphics g)
{
  // Vertical offset from −H at progress 0 to 0 at 4096, used only for the timeout drop-in.
  int dx = -this.screenHeight + (this.screenHeight * this.transitionProgress >> 12);
  boolean trans = (this.timedOut) && (this.phase == 0);
  if (trans) {
    g.translate(0, dx);
  }
  drawWorld(g);
  // At sine term 0, x0 is −W/2 and x0 + W is the centre; at 4096, x0 is the centre and x0 + W is
  // 1.5W, so x0 + W carries the outgoing text and x0 the incoming one.
  int x0 = -(this.screenWidth >> 1) + (this.screenWidth * FixedMath.sine(90 * this.transitionProgress) >> 12);
  g.setColor(16777215);
  String text = new StringBuffer("Level ").append(this.level + 1).toString();
  // Phases 0 and 1 show the timeout text; phases 2 and 3 bring in "Level N"; phases 4 and 5 push
  // it out for the retry count.
  if (this.phase <= 1) {
    text = "Out of time...";
  } else if (this.phase == 2) {
    if (this.timedOut) {
      g.drawString("Out of time...", x0 + this.screenWidth, this.textY, 17);
    } else if (this.level > 0) {
      g.drawString("WELL DONE!", x0 + this.screenWidth, this.textY, 17);
    }
  }
  if ((this.phase == 4) || (this.phase == 5))
  {
    g.drawString(text, x0 + this.screenWidth, this.textY, 17);
    text = new StringBuffer("Retries left: ").append(this.retries).toString();
  }
  g.drawString(text, x0, this.textY, 17);
  if (trans) {
    g.translate(0, -dx);
  }
}

public void resetScroll()
{
  this.slideOffsetA = 0;
  this.stateTimer = 0;
  // Drops the large title image for the race and asks for collection to free its memory.
  this.titleImage = null;
  System.gc();
}

public void updateRace()
{
  update(this.deltaTime, this.input);
  if (isRaceFinished())
  {
    advance();
  }
  else if (isTimeUp())
  {
    fail();
  }
}

public void drawRace(Graphics g)
{
  paintHud(g);
  // For the first second of the countdown the intro screen slides up and off: at 500 ms it is
  // raised by half the screen.
  if ((this.state == 0) && (this.stateTimer < 1000))
  {
    g.translate(0, -this.screenHeight * this.stateTimer / 1000);
    drawLevelIntro(g);
    g.translate(0, this.screenHeight * this.stateTimer / 1000);
  }
}

public void enterFailed()
{
  beginTransition();
  // Phase 12 runs the slide, phase 13 waits 2500 ms or a press before advance().
  this.phase = 12;
  this.transitionProgress = 0;
}

public void updateFailed()
{
  this.transitionProgress = stepValue(this.transitionProgress, this.deltaTime);
  if (this.transitionProgress != 4096) {
    return;
  }
  switch (this.phase)
  {
  case 12: 
    this.stateTimer = 0;
    this.phase = 13;
    return;
  case 13: 
    if ((this.stateTimer > 2500) || (this.input.pressed)) {
      advance();
    }
    return;
  }
}

public void drawComplete(Graphics g)
{
  int dx = -this.screenHeight + (this.screenHeight * this.transitionProgress >> 12);
  // The whole screen drops in from above as transitionProgress rises.
  g.translate(0, dx);
  drawWorld(g);
  int x0 = -(this.screenWidth >> 1) + (this.screenWidth * FixedMath.sine(90 * this.transitionProgress) >> 12);
  g.setColor(16777215);
  g.drawString("WELL DONE!", x0, this.textY, 17);
  g.translate(0, -dx);
}

public void enterResults()
{
  // Frees the level's background and curves before the results show.
  clearLevel();
  this.phase = 10;
  this.transitionProgress = 0;
  this.lastText = new StringBuffer("Last: ").append(this.score).toString();
  // A score equal to the best is not a new best; a new best is saved at once and starts the
  // congratulation phases at 6.
  this.newBest = (this.score > this.bestScore);
  if (this.newBest)
  {
    this.bestScore = this.score;
    this.bestText = new StringBuffer("Best: ").append(this.bestScore).toString();
    saveBest();
    this.phase = 6;
  }
}

public void updateResults()
{
  // The title's bottom text slides away only during the final GAME OVER phases.
  if ((this.phase == 10) || (this.phase == 11)) {
    this.gameOverOffset = stepValue(this.gameOverOffset, -this.deltaTime);
  }
  this.transitionProgress = stepValue(this.transitionProgress, this.deltaTime);
  if (this.transitionProgress != 4096) {
    return;
  }
  // Same two-step pattern as the intro: 6 and 7 congratulate, 8 and 9 show the score, 10 and 11
  // show GAME OVER and then advance.
  switch (this.phase)
  {
  case 6: 
    this.stateTimer = 0;
    this.phase = 7;
    return;
  case 7: 
    if ((this.stateTimer <= 2500) && (!this.input.pressed)) {
      return;
    }
    this.transitionProgress = 0;
    this.phase = 8;
    return;
  case 8: 
    this.stateTimer = 0;
    this.phase = 9;
    return;
  case 9: 
    if ((this.stateTimer <= 2500) && (!this.input.pressed)) {
      return;
    }
    this.transitionProgress = 0;
    this.phase = 10;
    return;
  case 10: 
    this.stateTimer = 0;
    this.phase = 11;
    return;
  case 11: 
    if ((this.stateTimer > 2500) || (this.input.pressed)) {
      advance();
    }
    return;
  }
}

public void drawResults(Graphics g)
{
  int dx = 0;
  // Only the first phase of each sequence drops in from above: 6 after a new best, 10 otherwise.
  if ((!this.newBest) && (this.phase == 10) || (this.newBest) && (this.phase == 6)) {
    dx = -this.screenHeight + (this.screenHeight * this.transitionProgress >> 12);
  }
  g.translate(0, dx);
  drawWorld(g);
  int x0 = -(this.screenWidth >> 1) + (this.screenWidth * FixedMath.sine(90 * this.transitionProgress) >> 12);
  g.setColor(16777215);
  String s = "Congratulations!";
  String v = null;
  // "Congratulations!" slides out through x0 + W while the score lines come in at x0.
  if ((this.phase == 8) || (this.phase == 9))
  {
    g.drawString(s, x0 + this.screenWidth, this.textY, 17);
    s = "New hi-score:";
    v = String.valueOf(this.score);
  }
  // After a new best the score lines slide out while GAME OVER comes in.
  if ((this.phase == 10) || (this.phase == 11))
  {
    if (this.newBest)
    {
      g.drawString("New hi-score:", x0 + this.screenWidth, this.textY - (g.getFont().getHeight() >> 1), 17);
      g.drawString(String.valueOf(this.score), x0 + this.screenWidth, this.textY - (g.getFont().getHeight() >> 1) + g.getFont().getHeight(), 17);
    }
    s = "GAME OVER";
  }
  int y = this.textY;
  if (v != null) {
    y -= (g.getFont().getHeight() >> 1);
  }
  g.drawString(s, x0, y, 17);
  y += g.getFont().getHeight();
  if (v != null) {
    g.drawString(v, x0, y, 17);
  }
  g.translate(0, -dx);
}

public void buildLevel()
{
  Frame[] allFrames = null;
  Frame[] A = null;
  Frame[] B = null;
  int i;
  this.rivals = new Car[6];
  // −1 matches no level, so the first setLevelLayout call always loads.
  this.levelIndex = -1;
  this.digitImage = surface.loadImage("/n.png");
  this.symbolImage = surface.loadImage("/l.png");
  this.digitWidth = this.digitImage.getWidth();
  this.symbolWidth = this.symbolImage.getWidth();
  MeshRenderer renderer = new MeshRenderer(new BinaryResourceLoader(this), 6921);
  loadTexture("/ct");
  // The same array as texturePixels, so the recolour below changes the loaded texture in place.
  this.carTexture = this.texturePixels;
  try
  {
    allFrames = new Frame[7];
    renderer.camX = 0;

    renderer.camY = 4096;
    renderer.cameraDistance = -12288;
    int k;
    // player car frames, slightly rotated around the rear view
    for (i = 0; i < 7; i++)
    {
      setProgress(40 * i / 7);
      // a2 runs from −4096 at i=0 through 0 at i=3 to 4096 at i=6; the asin result is scaled by 6
      // and rounded to whole 4096 units by the +2048 and >> 12.
      int a1 = (i << 13) / 6;
      int a2 = a1 - 4096;
      int a3 = FixedMath.asin(a2);
      a3 *= 6;
      a3 += 2048;
      a3 >>= 12;
      int a4 = 180 + a3;
      // Maps the angle so that 180 becomes 12868, the value used for the rear-facing rivals below.
      a4 = a4 * 12868 / 180;
      renderer.resetTransform();
      renderer.rotate(a4);
      // A mesh with texture coordinates uses the car texture; otherwise a plain render.
      if (renderer.mesh.uvA != null)
      {
        allFrames[i] = renderer.renderTextured(this.carTexture);
      }
      else
      {
        allFrames[i] = renderer.renderToImage();
      }
    }
    // recolor reddish palette entries to a yellow tone for the rival cars
    for (i = this.carTexture.length - 1; i >= 0; i--)
    {
      // Runs after the seven player frames, so only the rival frames rendered below use the new
      // colours.
      short value = this.carTexture[i];
      // Nibbles: c2 is blue, c1 green, bb red, matching loadTexture's packing.
      int c2 = value & 0xF;
      int c1 = (value & 0xF0) >> 4;
      int bb = (value & 0xF00) >> 8;
      int c0 = (bb + c1 + c2) / 3;
      int hl = c1 + c2 >> 1;
      // Red-dominant entries turn yellow: red 12, green 2, blue 2 gives average 5 and half-sum 2
      // below 11, so k is 6 and the entry becomes red 6, green 6, blue 0.
      if (hl < bb - 1)
      {
        k = c0 + (c0 >> 2);
        if (k < 0) {
          k = 0;
        }
        if (k > 15) {
          k = 15;
        }
        bb = k;
        c1 = k;
        c2 = 0;
      }
      // The alpha nibble is kept, so transparent entries stay transparent.
      this.carTexture[i] = ((short)(value & 0xF000 | bb << 8 | c1 << 4 | c2));
    }
	int n = 10;
	int startH = 40;
	int endH = 85;
	double r = 10240.0;
	
	A = new Frame[n];
	B = new Frame[n];
	rearFrames = A;
	frontFrames = B;
	renderer.camX = 0;
	renderer.camY = 4096;
	for (i = 0; i < n; i++)
	{
		// Progress moves from 40 to 85 across the rival frames, following the 0 to 40 used for
		// player frames.
		setProgress(startH + (endH - startH) * i / n);
		// The asin input runs from 0 to 4096 across the ten frames, pushing each frame further
		// from the camera.
		int a2 = 4096 * i / (n - 1);
		a2 = FixedMath.asin(a2);
		a2 *= 126293;
		a2 /= 6434;
		a2 += 2048;
		renderer.cameraDistance = -((int)r + a2);
		renderer.resetTransform();
		// Each distance is rendered twice: rotated by 12868 into A, unrotated into B.
		renderer.rotate(12868);
		if (renderer.mesh.uvA != null)
		{
			A[i] = renderer.renderTextured(this.carTexture);
		}
		else
		{
			A[i] = renderer.renderToImage();
		}
		renderer.cameraDistance = -((int)r + a2);
		renderer.resetTransform();
		renderer.rotate(0);
		if (renderer.mesh.uvA != null)
		{
			B[i] = renderer.renderTextured(this.carTexture);
		}
		else
		{
			B[i] = renderer.renderToImage();
		}
	}
  }
  catch (Exception e)
  {
  }
  // An exception in frame building ends it early; later frames stay null and setup continues here.
  this.world = new RoadRenderer(this.screenWidth, this.screenHeight);
  this.playerSprite = Car.create(this.world, allFrames);
  for (i = 0; i < 6; i++)
  {
    if (i < 3) {
      // nextRandom() is non-negative, so % 17 − 8 gives −8 to 8, and the offset spans −3584 to
      // 3584 in steps of 448.
      this.rivals[i] = Car.createScripted(this.world, A, (nextRandom() % 17 - 8) * 3584 >> 3, true);
    } else {
      this.rivals[i] = Car.createScripted(this.world, A, (nextRandom() % 17 - 8) * 3584 >> 3, true);
    }
  }
  // Screens under 56 pixels tall show the speed panel only without a banner, and use a different
  // score row.
  this.showHud = (this.screenHeight >= 56);
  // One cell is 1/35 of the width, e.g. 5 pixels on a 176-pixel screen; it sizes the progress bar
  // and margins.
  this.cellSize = (this.screenWidth / 35);
  this.barX = this.cellSize;
  this.hudRight = (this.screenWidth - this.cellSize);
  this.barTop = (this.cellSize);
  this.hudBottom = (this.screenHeight - this.cellSize);
  for (i = 0; i < 6; i++) {
    // Slot i gets 25600 + 6400·(i+1) plus 0 to 8190, so slot 0 starts at 32000 and slot 5 at
    // 64000.
    this.rivalSpeeds[i] = (25600 + (i + 1) * 76800 / 6 / 2 + (nextRandom() & 0xFFF) * 2);
  }
  setProgress(85);
}

// reads a paletted image: flags, transparent index, width, height, palette, then one index per cell
public void loadTexture(String name)
{
	// The old array is released and collected before the new one is allocated.
	this.texturePixels = null;
	System.gc();
	
	InputStream inStream = null;
	try
	{
		inStream = getClass().getResourceAsStream(name);
		int headerByte1 = inStream.read();
		
		this.textureTransparent = inStream.read();
		// Without flag bit 0 the transparent index is −1, so no palette entry is skipped for
		// alpha.
		boolean hasAlpha = (headerByte1 & 1) != 0;
		if (!hasAlpha) {
			this.textureTransparent = -1;
		}
		// Width and height are 16-bit little-endian.
		this.textureWidth = inStream.read();this.textureWidth |= inStream.read() << 8;
		this.textureHeight = inStream.read();this.textureHeight |= inStream.read() << 8;
		// The stored count is one less than the number of entries, so 0 means one colour.
		int paletteSize = inStream.read() + 1;
		
		short[] palette = new short[paletteSize];
		for (int i = 0; i < paletteSize; i++) {
			// Each palette colour takes three bytes, keeping only the high nibble of each.
			short rgb = (short) ((inStream.read() & 0xF0) << 4 | inStream.read() & 0xF0 | (inStream.read() & 0xF0) >> 4);
			// Every entry but the transparent one gets full alpha.
			if (i != textureTransparent) {
				rgb |= 61440;
			}
			palette[i] = rgb;
		}
		this.texturePixels = new short[this.textureHeight * this.textureWidth];
		int cellCount = this.textureHeight * this.textureWidth;
		for (int i = 0; i < cellCount; i++)
		{
			int idx = inStream.read();
		
			// One byte per pixel, row by row, indexing the palette.
			this.texturePixels[i] = palette[idx];
		}
		
	}
	catch (Throwable t)
	{
		// Any read failure is only printed; texturePixels may be null or partly filled.
		t.printStackTrace();
		
	}
	finally
	{
		try
		{
			if (inStream != null) {
				inStream.close();
			}
		}
		catch (Throwable t) {}
		

	}
}

public boolean isRaceFinished()
{
  // True only after the player passes the last segment start and the segment banner has expired.
  if ((this.state == 2) && (this.lapBonusStep == 0)) {
    return true;
  }
  return false;
}

public boolean isTimeUp()
{
  // The timeout state shows for 3000 ms before the race fails.
  if ((this.state == 4) && (this.stateTimer >= 3000)) {
    return true;
  }
  return false;
}

public void setLevelLayout(int index)
{
  // Negative indices load level 0; an unchanged index keeps the loaded track.
  if (index < 0) {
    index = 0;
  }
  if (index != this.levelIndex) {
    loadLevel(index);
  }
  // Time factor by level: 125, 120, 114, 109, then 103 from level 4 on.
  int pct = 125 + -22 * (this.levelIndex < 5 ? this.levelIndex : 4) / 4;
  // Level 0: 43·704 = 30272, ×1.25 = 37840, ×1.32 = 49948, rounded to the nearest 500 gives 50000,
  // shown as 50 seconds.
  this.timeLeft = (43 * (this.world.segmentLength >> 12));
  this.timeLeft *= pct;
  this.timeLeft /= 100;
  this.timeLeft *= 132;
  this.timeLeft /= 100;
  this.timeLeft += 250;
  this.timeLeft /= 500;
  this.timeLeft *= 500;
  startRace();
}

public void clearLevel()
{
  // Resetting to −1 makes the next setLevelLayout reload.
  this.levelIndex = -1;
  this.world.backgroundImage = null;
  System.gc();
  this.world.widthCurve = (this.world.heightCurve = this.world.curveX = null);
  System.gc();
}

/**
 * Chooses one of the three background sets for each of the five tracks.
 */
private static final int[] bandIndex = {
  0,1,2,0,1};


private static final String[] backgroundPaths = {
  "/bg1.png","/bg2.png","/bg3.png"};

private static final int[] backgroundTints = {
  -15856114,-2236948,-9593927};

private static final int[] backgroundShades = {
  -4539202,-196868,-4407620};

/**
 * Per-track tables indexed by level % 5, so level 5 reuses track 0's layout.
 */
private static final int[] segmentLengths = {
  2883584,3932160,1835008,5505024,2359296};

private static final int[] segmentCounts = {
  3,2,4,2,3};

private static final int[][] bandColors = {
  {-4539202,-14671840,-4539202,-5591890,-13619152,-5591890},
  {-196868,-14671840,-196868,-3354932,-13619152,-3354932},
  {-13530570,-14671840,-13530570,-15631850,-13619152,-15631850},
  {-4539202,-15658735,-4539202,-5591890,-13619152,-5591890},
  {-196868,-14671840,-196868,-1249556,-14671840,-1249556}};

private void loadLevel(int n)
{
  clearLevel();
  this.levelIndex = n;
  int band = bandIndex[(this.levelIndex % 5)];
  Image i = surface.loadImage(backgroundPaths[band]);
  this.world.setBackground(i, 42 * i.getHeight() >> 6, backgroundTints[band], backgroundShades[band]);
  this.world.stripeColors = bandColors[(this.levelIndex % 5)];
  this.world.segmentLength = segmentLengths[(this.levelIndex % 5)];
  this.world.segmentCount = segmentCounts[(this.levelIndex % 5)];
  // Two rivals on level 0, one more per level, at most six.
  this.rivalCount = min(2 + this.levelIndex, 6);
  for (int c = 0; c < this.rivalCount; c++) {
    // The first half of the active rivals are oncoming: with three rivals, one oncoming and two
    // forward.
    if (c < this.rivalCount / 2)
    {
      this.rivals[c].forward = false;
      this.rivals[c].sprites = this.frontFrames;
    }
    else
    {
      this.rivals[c].forward = true;
      this.rivals[c].sprites = this.rearFrames;
    }
  }
  try
  {
    InputStream is = getClass().getResourceAsStream("/r");
    // skip the curve sets of the preceding tracks
    for (int i1 = this.levelIndex % 5 * 3; i1 > 0; i1--) {
      readIntArray(is);readSignedBytes(is);
    }
    // The pairs are read in order: curveX, then width, then height.
    this.world.curveX = new BSplineCurve(readIntArray(is), readSignedBytes(is), segmentLengths[(this.levelIndex % 5)]);
    this.world.widthCurve = new InterpolatedCurve(readIntArray(is), readSignedBytes(is), segmentLengths[(this.levelIndex % 5)]);
    this.world.heightCurve = new BSplineCurve(readIntArray(is), readSignedBytes(is), segmentLengths[(this.levelIndex % 5)]);
    is.close();
  }
  catch (Exception ex)
  {
	// A failed read is only printed and curves may remain null.
	ex.printStackTrace();
  }
  this.world.spare = 102400;
  this.world.maxDepth = 0;
  // Each level gets its own world seed: 2091 for level 0, 2304 for level 1.
  this.world.seed = 2091 + this.levelIndex * 213;
}

private int[] readIntArray(InputStream is)
  throws Exception
{
  // A 16-bit big-endian count, then that many unsigned 16-bit big-endian values.
  int[] a = new int[((is.read() & 0xFF) << 8 | is.read() & 0xFF)];
  for (int i = 0; i < a.length; i++) {
    a[i] = ((is.read() & 0xFF) << 8 | is.read() & 0xFF);
  }
  return a;
}

private int[] readSignedBytes(InputStream is)
  throws Exception
{
  int[] a = new int[((is.read() & 0xFF) << 8 | is.read() & 0xFF)];
  for (int i = 0; i < a.length; i++) {
    // Same count format, each value a sign-extended byte from −128 to 127.
    a[i] = ((byte)is.read());
  }
  return a;
}

public void startRace()
{
  // Every race begins with the three-second countdown.
  this.state = 0;
  this.stateTimer = 0;
  this.nextLapIndex = 1;
  this.pendingBonus = (this.bonusPoints = this.lastBonus = this.bonusTimer = this.enterComplete = this.bonusFlash = 0);
  // The displayed score starts equal to the real score so nothing rolls up at the start.
  this.scoreShown = (this.score << 8);
  this.lapBonusStep = 0;
  this.world.start(this.playerSprite);
  // The player starts 12288 along the road, offset sideways from curveX by 191/512 of the road
  // width.
  this.playerSprite.reset(0, this.world.heightCurve.sample(0), 12288);
  this.playerSprite.sideOffset = this.world.curveX.sample(0);
  this.playerSprite.sideOffset += (this.world.widthCurve.sample(0) * 191 >> 9);
  int Z = 512000;
  // With two rivals, dZ is 204800/3/2 = 34133, and they sit near 170666 and 341333, each moved by
  // up to half of dZ.
  int dZ = 204800 / (this.rivalCount + 1);
  dZ /= 2;
  for (int c = 0; c < this.rivalCount; c++)
  {
    int dY = Z * (c + 1) / (this.rivalCount + 1);
    dY += (nextRandom() % dZ - dZ / 2);
    // Even rivals start 7372 to one side of the curve, odd ones to the other.
    this.rivals[c].reset(this.world.curveX.sample(dY) + (c % 2 * 2 - 1) * 7372, this.world.heightCurve.sample(dY), dY);
    // Lane offset is the sideways distance scaled by 8192 over the road width less 5324.
    this.rivals[c].laneOffset = (this.rivals[c].posX - this.world.curveX.sample(dY) << 13);
    this.rivals[c].laneOffset /= (this.world.widthCurve.sample(dY) - 5324);
    this.world.addObject(this.rivals[c]);
  }
  // All cars wait until the countdown ends.
  holdCars(true);
}

private void holdCars(boolean held)
{
  this.playerSprite.driving = (!held);
  this.playerSprite.braking = held;
  for (int i = 0; i < this.rivalCount; i++)
  {
    this.rivals[i].driving = (!held);
    this.rivals[i].braking = held;
  }
}

private void updateState()
{
  int state0 = this.state;
  switch (this.state)
  {
  case 0: 
    // The countdown lasts 3000 ms.
    if (this.stateTimer >= 3000) {
      this.state = 1;
    }
    break;
  case 1: 
    // Passing the last segment start wins even if the clock has also reached 0.
    if (this.playerSprite.posY >= this.world.segmentStarts[(this.world.segmentStarts.length - 1)]) {
      this.state = 2;
    } else if (this.timeLeft <= 0) {
      this.state = 4;
    }
    break;
  }
  if (this.state != state0)
  {
    this.stateTimer = 0;
    switch (this.state)
    {
    case 1: 
      holdCars(false);
      this.distance = (this.prevDistance = 0);
      break;
    // State 2 banks the running bonus and then falls through to state 4's steps: the player brakes
    // and the final segment is recorded.
    case 2: 
      this.lastBonus = this.bonusPoints;
      this.bonusTimer = 0;
      addScore(this.bonusPoints);
      this.bonusPoints = 0;
    case 4: 
      this.playerSprite.driving = false;
      this.playerSprite.braking = true;
      onLapReached(this.nextLapIndex);
    }
  }
}

public void update(int dt, Input input)
{
  // A banked or lost bonus animates for 800 ms.
  if (this.lastBonus != 0)
  {
    this.bonusTimer += dt;
    if (this.bonusTimer > 800) {
      this.lastBonus = 0;
    }
  }
  if (this.state == 1)
  {
    this.distance += dt;
    this.timeLeft -= dt;
    if (this.timeLeft < 0) {
      this.timeLeft = 0;
    }
  }
  updateState();
  if (this.state == 1)
  {
    // The player is forced to brake while burnTimer is positive.
    if (this.playerSprite.burnTimer > 0)
    {
      this.playerSprite.driving = false;
      this.playerSprite.braking = true;
    }
    else
    {
      this.playerSprite.driving = true;
      this.playerSprite.braking = false;
    }
    // About one frame in four, a random rival picks a new lane: forward rivals 0 to 7168, oncoming
    // ones −7168 to 0.
    if (nextRandom() % 100 < 25)
    {
      int c = nextRandom() % this.rivalCount;
      if (this.rivals[c].forward)
      {
        this.rivals[c].laneOffset = (nextRandom() % 9 * 3584);
        this.rivals[c].laneOffset >>= 2;
      }
      else
      {
        this.rivals[c].laneOffset = (-nextRandom() % 9 * 3584);
        this.rivals[c].laneOffset >>= 2;
      }
    }
  }
  // The shown score rolls up by dt·400/3 eighth-bit units per frame: at 30 ms that is 4000/256,
  // about 15 points.
  int score = this.score << 8;
  if (score > this.scoreShown)
  {
    this.bonusFlash = 1500;
    this.scoreShown += max(1, dt * 400 / 3);
    if (this.scoreShown > score) {
      this.scoreShown = score;
    }
  }
  else if (this.bonusFlash > 0)
  {
    this.bonusFlash -= dt;
  }
  int bonus = 0;
  // During the countdown a value falling from 122880 to 0 over 3000 ms goes to the world update:
  // 61440 at 1500 ms.
  if (this.state == 0) {
    bonus = 122880 - this.stateTimer * 122880 / 3000;
  }
  this.world.update(dt, input, -this.playerSprite.headingDegrees << 12, bonus);
  if (this.state == 2)
  {
    // After the finish the player is detached from its lane.
    this.playerSprite.lane = -1;
    this.playerSprite.owner = null;
  }
  if (this.state == 1)
  {
    for (int c = 0; c < this.rivalCount; c++)
    {
      Car r = this.rivals[c];
      // A rival more than 32768 behind is moved ahead of the farthest rival going its way, at
      // least 204800 ahead of the player plus up to 307199.
      if (r.posY < this.playerSprite.posY - 32768)
      {
        // respawn ahead of the farthest car going the same way
        int maxDY = Integer.MIN_VALUE;
        SceneObject farthest = r;
        for (int ii = 0; ii < this.rivalCount; ii++) {
          if ((this.rivals[ii].forward == r.forward) && (this.rivals[ii].posY > maxDY))
          {
            maxDY = this.rivals[ii].posY;
            farthest = this.rivals[ii];
          }
        }
        int maxZ = this.playerSprite.posY + 204800;
        r.posY = farthest.posY;
        r.posY = (r.posY < maxZ ? maxZ : r.posY);
        r.posY += nextRandom() % 307200;
        r.ahead = true;
        // Sideways spread is 191/256 of the road width, to the positive side for forward rivals
        // and the negative side for oncoming ones.
        maxDY = this.world.widthCurve.sample(r.posY) * 191 >> 8;
        if (r.forward) {
          r.posX = (this.world.curveX.sample(r.posY) + nextRandom() % maxDY);
        } else {
          r.posX = (this.world.curveX.sample(r.posY) - nextRandom() % maxDY);
        }
        r.posZ = (this.world.heightCurve.sample(r.posY) + r.wheelOffset);
        // Previous positions match the new one, and climb and air gap are cleared, so the jump
        // carries no old motion.
        r.prevY = r.posY;
        r.prevZ = r.posZ;
        r.prevX = r.posX;
        r.climbRate = (r.airGap = 0);
      }
      else if (r.posY > this.playerSprite.posY + 512000)
      {
        // A rival more than 512000 ahead is moved to just behind the player.
        r.posY = (this.playerSprite.posY - 16384);
        r.ahead = false;
        r.posX = (this.world.curveX.sample(r.posY) + nextRandom() % this.world.widthCurve.sample(r.posY));
        r.posZ = (this.world.heightCurve.sample(r.posY) + r.wheelOffset);
        r.prevY = r.posY;
        r.prevZ = r.posZ;
        r.prevX = r.posX;
        r.climbRate = (r.airGap = 0);
      }
      if (r.forward)
      {
        r.cruiseSpeed = this.rivalSpeeds[c];
        // Passing scores 50 once a rival is 5324 behind; it is rearmed only after getting 10648
        // ahead, so hovering near the player cannot score repeatedly.
        if (r.ahead)
        {
          // overtaking a car earns points
          if (r.posY + 5324 <= this.playerSprite.posY)
          {
            addScore(50);
            r.ahead = false;
          }
        }
        else if (r.posY - 10648 > this.playerSprite.posY) {
          r.ahead = true;
        }
      }
      else
      {
        // Oncoming rivals run faster the slower the player is: base 32000 gives 4000 at player
        // speed 102400, 27600 at 51200 and 51200 when stopped.
        r.cruiseSpeed = (this.rivalSpeeds[c] >> 3);
        int slowdown = 64 - this.playerSprite.speed * 64 / 102400;
        r.cruiseSpeed += (51200 - r.cruiseSpeed) * slowdown >> 6;
      }
    }
    // Above speed 51200 with posX below the curve, 700 units of warm-up fill first, then points
    // accrue: at speed 102400 and 50 ms, warm-up fills in 14 frames and then adds 5 points a
    // frame.
    if (this.playerSprite.speed > 51200)
    {
      if (this.playerSprite.posX < this.world.curveX.sample(this.playerSprite.posY))
      {
        if (this.pendingBonus < 700) {
          this.pendingBonus += dt * this.playerSprite.speed / 102400;
        } else {
          this.bonusPoints += dt * this.playerSprite.speed * 100 / 102400 / 1000;
        }
      }
      else
      {
        // Crossing back banks the bonus into the score and shows it as gained.
        if (this.bonusPoints > 0)
        {
          this.lastBonus = this.bonusPoints;
          this.bonusTimer = 0;
          addScore(this.bonusPoints);
          this.bonusPoints = 0;
        }
        this.pendingBonus = (this.bonusPoints = 0);
      }
    }
    else
    {
      // Dropping below the speed threshold loses the bonus; a negative lastBonus shows it falling
      // away.
      if (this.bonusPoints > 0)
      {
        this.lastBonus = (-this.bonusPoints);
        this.bonusTimer = 0;
        this.bonusPoints = 0;
      }
      this.pendingBonus = (this.bonusPoints = 0);
    }
  }
  // Each boundary passed while racing adds time and records the segment; the final start is left
  // to updateState.
  while (this.playerSprite.posY >= this.world.segmentStarts[this.nextLapIndex]) {
    if (this.nextLapIndex >= this.world.segmentCount)
    {
      break;
    }
    if (this.state == 1)
    {
      // Level 0 adds 43·704·1.25 = 37840, rounded to 38000; unlike the start time there is no 1.32
      // factor and the level scale reaches 5.
      int pct = 125 + -22 * (this.levelIndex < 5 ? this.levelIndex : 5) / 5;
      this.timeLeftValue = (43 * (this.world.segmentLength >> 12));
      this.timeLeftValue *= pct;
      this.timeLeftValue /= 100;
      this.timeLeftValue += 250;
      this.timeLeftValue /= 500;
      this.timeLeftValue *= 500;
      this.timeLeft += this.timeLeftValue;
    }
    onLapReached(this.nextLapIndex);
    this.nextLapIndex += 1;
  }
}

private void onLapReached(int _bonusStep)
{
  // Place is one plus the number of rivals ahead of the player.
  int maxDY = 1;
  for (int c = 0; c < this.rivals.length; c++) {
    if (this.rivals[c].posY > this.playerSprite.posY) {
      maxDY++;
    }
  }
  this.lapBonusStep = _bonusStep;
  this.distanceStep = (this.distance - this.prevDistance);
  this.lastTimerMark = this.stateTimer;
  this.rivalPlace = maxDY;
  // At the last segment, timeLeft/10 becomes both the shown text and points added: 12340 left
  // gives 1234.
  if (this.nextLapIndex >= this.world.segmentCount)
  {
    int secondsLeft = this.timeLeft / 10;
    this.timeText = String.valueOf(secondsLeft);
    addScore(secondsLeft);
  }
  this.prevDistance = this.distance;
}

public void paintHud(Graphics g)
{
  this.world.render(g);
  int segment = this.world.getTrackLength() >> 12;
  // Bar height leaves 18 pixels at the bottom for the speed and gear row.
  int h = this.hudBottom - this.barTop - 18;
  g.setColor(0);
  g.fillRect(this.barX, this.barTop - 1, this.cellSize + 2, h + 2);
  g.setColor(15263984);
  g.fillRect(this.barX + 1, this.barTop, this.cellSize, h);
  g.setColor(0);
  for (int i = 1; i < this.world.segmentCount; i++) {
    g.fillRect(this.barX + 1, this.barTop + i * (h - this.cellSize) / this.world.segmentCount, this.cellSize, 1);
  }
  // The player marker shows on 8 of every 15 frames.
  if (this.modeFrames % 15 < 8)
  {
    // The marker climbs from the bar's bottom to its top as posY covers the track length.
    int y = this.barTop + h - this.cellSize - (h - this.cellSize) * min(segment, this.playerSprite.posY >> 12) / segment;
    g.setColor(0);
    g.fillRect(this.barX, y - 1, this.cellSize + 2, this.cellSize + 2);
    g.setColor(16737894);
    g.fillRect(this.barX + 1, y, this.cellSize, this.cellSize);
  }
  if (this.lapBonusStep > 0) {
    // The banner expires after 4000 ms, which also lets isRaceFinished report the finish.
    if (this.stateTimer - this.lastTimerMark > 4000) {
      this.lapBonusStep = 0;
    }
  }
  // On screens at least 64 tall the speed panel always shows and banners drop below it.
  boolean slim = this.screenHeight < 64 ? false : true;
  if (((this.lapBonusStep == 0) && (this.showHud)) || (slim))
  {
    // Speed 102400 shows as 145; the digit count right-aligns it against the 23-pixel label.
    int kmh = this.playerSprite.speed * 58 / 40960;
    int x = this.hudRight - 23;
    int kw = kmh < 10 ? 1 : kmh < 100 ? 2 : 3;
    drawSymbol(g, 1, x, this.hudBottom - 7);
    drawNumber(g, kmh, x - kw * 7, this.hudBottom - 7);
    drawSymbol(g, 2, this.barX, this.hudBottom - 7);
    drawDigit(g, this.playerSprite.gear, this.barX + 23, this.hudBottom - 7);
    if ((this.state == 1) && (this.stateTimer <= 1000))
    {
      drawSymbol(g, 0, (this.screenWidth - 23) / 2, (this.screenHeight - 9) / 2);
    }
    else if (this.state == 0)
    {
      // Shows 3, 2, then 1 for each second of the countdown.
      int iv = 3 - this.stateTimer / 1000;
      if (iv < 1) {
        iv = 1;
      }
      drawDigit(g, iv, (this.screenWidth - 6) / 2, (this.screenHeight - 7) / 2);
    }
  }
  int y = this.barTop + (slim ? 8 + 2 * this.cellSize : 0);
  if (!this.showHud) {
    y = this.barTop + (3 * this.cellSize >> 1);
  }
  // While racing before the final start, the banner shows the time just added; otherwise the final
  // time points.
  if ((this.lapBonusStep > 0) && (this.state != 4))
  {
    if (this.stateTimer - this.lastTimerMark < 4000) {
      if ((this.state == 1) && (this.playerSprite.posY < this.world.segmentStarts[this.world.segmentCount]))
      {
        drawTime(g, this.hudRight, this.barTop, this.timeLeftValue, true);
      }
      else
      {
        drawScore(g, this.timeText, y);
      }
    }
  }
  else if ((this.timeLeft > 10000) || ((this.stateTimer >> 8 & 1) == 0)) {
    // Under 10 s left, the timer blinks every 256 ms.
    drawTime(g, this.hudRight, this.barTop, this.timeLeft, false);
  }
  // The score shows only while rolling or for 1500 ms after.
  if (this.bonusFlash > 0) {
    drawNumber(g, this.scoreShown >> 8, this.barX, this.hudBottom - 15);
  }
  // The running bonus is right-aligned by its digit count, 7 pixels per digit.
  if (this.bonusPoints > 0)
  {
    int w = 5;
    if (this.bonusPoints < 10) {
      w = 1;
    } else if (this.bonusPoints < 100) {
      w = 2;
    } else if (this.bonusPoints < 1000) {
      w = 3;
    } else if (this.bonusPoints < 10000) {
      w = 4;
    }
    drawNumber(g, this.bonusPoints, this.hudRight - w * 7, this.hudBottom - 15);
  }
  if (this.lastBonus != 0)
  {
    int absv = this.lastBonus > 0 ? this.lastBonus : -this.lastBonus;
    int w = 5;
    if (absv < 10) {
      w = 1;
    } else if (absv < 100) {
      w = 2;
    } else if (absv < 1000) {
      w = 3;
    } else if (absv < 10000) {
      w = 4;
    }
    int x = this.hudRight - w * 7;
    y = this.hudBottom - 15;
    // a gained bonus flies to the score, a lost one drops off the screen
    if (this.lastBonus > 0) {
      // A gained bonus slides left toward the score; the sine argument reaches 368640 at 800 ms.
      x -= (x - this.cellSize) * FixedMath.sine(368640 * this.bonusTimer / 800) >> 12;
    } else {
      int h0 = 700;
      // A lost bonus hops up by up to an eighth of the screen for 700 ms, then falls to the bottom
      // in the last 100 ms: at 750 ms it is halfway down.
      if (this.bonusTimer < h0) {
        y -= this.screenHeight * FixedMath.sine(737280 * this.bonusTimer / h0) >> 12 >> 3;
      } else {
        y += (this.screenHeight - y) * (this.bonusTimer - h0) / (800 - h0);
      }
    }
    drawNumber(g, absv, x, y);
  }
}

private void drawScore(Graphics g, String s, int y)
{
  int n = s.length();
  // Centres the 24-pixel symbol plus n digits between barX and hudRight: barX 5, hudRight 171 and
  // four digits start at 62.
  int sx = this.barX + this.hudRight - 24 - (n * 7 - 1) >> 1;
  drawSymbol(g, 5, sx, y);
  sx += 24;
  for (int i = 0; i < n; i++)
  {
    drawDigit(g, s.charAt(i) - 48, sx, y);
    sx += 7;
  }
}

public void drawNumber(Graphics g, int v, int x, int y)
{
  boolean visible = false;
  // Leading zeros are skipped from the ten-millions place down, so 305 draws 3, 0, 5; values above
  // 99999999 clamp the first digit to 9.
  int d = 10000000;
  while (d > 0)
  {
    if ((d <= v) || (visible))
    {
      int d0 = v / d;
      v -= d0 * d;
      drawDigit(g, min(d0, 9), x, y);
      x += 7;
      visible = true;
    }
    d /= 10;
  }
  // Zero draws no digit in the loop, so a single 0 is drawn here.
  if (!visible) {
    drawDigit(g, min(v, 9), x, y);
  }
}

private static final int min(int a, int b)
{
  return a < b ? a : b;
}

private static final int max(int a, int b)
{
  return a > b ? a : b;
}

private void drawDigit(Graphics g, int digit, int x, int y)
{
  // Glyphs are 6 by 7 cells wrapping in rows of digitWidth: with width 60, glyph 13 is 18 pixels
  // in on the second row.
  int a1 = digit * 6 % this.digitWidth;
  int a2 = digit * 6 / this.digitWidth * 7;
  // The clip limits drawing to one cell while the whole strip is shifted so that cell lands at x,
  // y; anchor 20 is top left.
  g.setClip(x, y, 6, 7);
  g.drawImage(this.digitImage, x - a1, y - a2, 20);
}

private void drawSymbol(Graphics g, int symbol, int x, int y)
{
  // Same cell lookup for 23 by 9 symbols.
  int a1 = symbol * 23 % this.symbolWidth;
  int a2 = symbol * 23 / this.symbolWidth * 9;
  g.setClip(x, y, 23, 9);
  g.drawImage(this.symbolImage, x - a1, y - a2, 20);
}

public void drawTime(Graphics g, int x, int y, int t, boolean placed)
{
  // Drawn right to left from x: tenths, glyph 13, seconds, then glyph 12 and minutes when there
  // are any, and glyph 11 first when placed. 83400 gives 1, 12, 23, 13, 4.
  int m = t / 60000;
  int r = t - m * 60000;
  int s = r / 1000;
  r -= s * 1000;
  x -= 6;
  drawDigit(g, min(9, r / 100), x, y);
  x -= 7;
  drawDigit(g, 13, x, y);
  x -= 7;
  drawDigit(g, s % 10, x, y);
  x -= 7;
  drawDigit(g, min(9, s / 10), x, y);
  x -= 7;
  if (m > 0)
  {
    drawDigit(g, 12, x, y);
    x -= 7;
    drawDigit(g, m % 10, x, y);
    x -= 7;
    if (m >= 10)
    {
      drawDigit(g, min(9, m / 10), x, y);
      x -= 7;
    }
    if (placed)
    {
      drawDigit(g, 11, x, y);
      x -= 7;
    }
  }
  else if (placed)
  {
    drawDigit(g, 11, x, y);
    x -= 7;
  }
}

public void keyPressed(int keyCode)
{
  int action = this.canvas.getGameAction(keyCode);
  // On the results, intro and closing screens FIRE reaches the base class as the LEFT key's code.
  if (((this.mode == 2) || (this.mode == 3) || (this.mode == 4)) && (action == Canvas.FIRE)) {
    keyCode = this.canvas.getKeyCode(Canvas.LEFT);
  }
  super.keyPressed(keyCode);
}

public static int nextRandom()
{
  // From 100 the next seed is 17101. The mask keeps the result non-negative even when seed is
  // negative, so callers' % results are never negative.
  seed = (seed * 171 % 30269 + 1);
  return seed & 0x7FFFFFFF;
}

public static void addScore(int score)
{
  // Adds nothing before a game instance exists.
  if (instance != null) {
    instance.score += score;
  }
}
}
