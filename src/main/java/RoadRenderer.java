/*
 * Runs and draws a pseudo-3D road. Road segments live in a 100-slot ring buffer, generated every
 * 3*4096 units of depth from the curveX, heightCurve and widthCurve curves and kept up to 200*1024
 * ahead of the camera, with roadside sprites in a linked list attached to segments. start needs
 * the curves, segmentCount, segmentLength and stripeColors set first, and render needs
 * setBackground first. update moves the camera after the player, ticks and collides objects,
 * generates new segments and drops passed ones. render projects segments near to far to fill the
 * road, draws the background above it, then walks far to near drawing objects and sprites by
 * depth.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RoadRenderer
{
    /**
     * During render, the highest screen row reached so far by nearer road; anything below it is
     * already covered.
     */
    public static int clipTop;
    /**
     * Ring buffer whose live entries start at segStart and number segCount; segHead is the next
     * slot generateSegment writes.
     */
    private Pool[] segments;
    private int segStart, segHead, segCount;
    public int cameraX, cameraHeight, cameraZ;
    public int cameraOffset;
    public int curveSlope;
    public int roadTilt;
    /**
     * Roll scaled by 4096 relative to roadTilt, so it can move by small per-frame steps.
     */
    private int rollState;
    public int screenWidth, screenHeight;
    public Frame[][] roadsideFrames;
    public Image backgroundImage;
    private int imageWidth, imageHeight;
    private int horizonShift, skyColor, groundColor;
    public boolean stripeFlip=false;

    public int playerCurveX, roadWidth;
    public int roadLeft, roadRight, curveHeight;

    public Vector objects;
    /**
     * Sprite nodes unlinked from the list, reused by createSprite before allocating new ones.
     */
    private Vector freeNodes;
    public ListNode spriteHead, spriteTail;
    private Car player;
    private Vector registeredObjects;
    private Vector spareList;

    private static final String defaultLabel = String.valueOf(250);

    public Curve curveX, widthCurve, heightCurve;
    /**
     * Needs at least six entries: generateSegment reads indices 0 to 2 or 3 to 5.
     */
    public int[] stripeColors;
    public int segmentLength;
    public int segmentCount;
    public int spare;
    /**
     * Cumulative start depth of each section, segmentCount + 1 entries; passing one places a 768
     * sprite.
     */
    public int[] segmentStarts;
    private int nextEventIndex;
    /**
     * Smallest rectangle size that drawSubdivided still splits; screenHeight / 40, at least 2.
     */
    private int stepSize;

    public int maxDepth;
    /**
     * Depth of the most recently generated segment.
     */
    private int generatedUpTo;
    /**
     * Scratch segment that holds the nearest segment cut at cameraZ + 409.
     */
    private Pool splitSegment = new Pool();
    /**
     * worldX of the last two generated segments, compared to detect a bend sharpening.
     */
    private int lastSegX, prevSegX;
    public static int randomSeed;

    /**
     * Copied into randomSeed at each section start, so the roadside layout after each start
     * repeats the same random sequence.
     */
    public int seed;

    public RoadRenderer(int width, int height)
    {
	screenWidth = width;
	// The one extra row lets drawSegmentPair treat screenHeight - 1 as the last visible row.
	screenHeight = height + 1;
	stepSize = screenHeight / 40;
	if (stepSize < 2)
	    stepSize = 2;
	segments = new Pool[100];
	for (int i = 0; i < 100; ++i)
	{
	    segments[i] = new Pool();
	    segments[i].index = i;
	}
	objects = new Vector();
	roadsideFrames = new Frame[16][];
	initRoadsideFrames();
	freeNodes = new Vector();
	spareList = new Vector();
	registeredObjects = new Vector();
    }
    private void initRoadsideFrames()
    {
	for (int i = 0; i < 16; i++)
	{
	    roadsideFrames[i] = new Frame[1];
	    roadsideFrames[i][0] = new Frame();
	    roadsideFrames[i][0].worldWidth = Pool.widths[i];
	    roadsideFrames[i][0].worldHeight = Pool.heights[i];
	}
    }
    public void start(Car player)
    {
	objects.removeAllElements();
	this.player = player;
	objects.addElement(this.player);
	// Reallocates only when the section count has changed.
	if (segmentStarts == null || segmentStarts.length != segmentCount + 1)
	    segmentStarts = new int[segmentCount + 1];
	segmentStarts[0] = 0;
	for (int segIdx = 0; segIdx < segmentCount; ++segIdx)
	    segmentStarts[segIdx + 1] = segmentStarts[segIdx] + segmentLength;
	curveSlope = 0;
	roadTilt = 0;
	rollState = 0;
	cameraOffset = 0;
	cameraZ = 0;
	// Initial roll of 3276 in 4096 units.
	rollState = 3276 << 12;
	cameraX = curveX.sample(0);
	cameraHeight = heightCurve.sample(0) + 30 * 4096;
	nextEventIndex = -1;
	segStart = segHead = 0;
	segCount = 0;
	// Returns every sprite node to freeNodes.
	while (spriteHead != null)
	{
	    freeNodes.addElement(spriteHead);
	    spriteHead = spriteHead.unlink();
	}
	spriteTail = spriteHead;
	// Starts one step back so the first segment lands at depth 0; with cameraZ at 0 the loop makes
	// 18 segments, from 0 to 208896.
	generatedUpTo = -3 * 4096;
	while (generatedUpTo - cameraZ < 200 * 1024)
	{
	    generatedUpTo += 3 * 4096;
	    generateSegment(generatedUpTo);
	}
    }
    public void addObject(SceneObject obj)
    {
	registeredObjects.addElement(obj);
	objects.addElement(obj);
    }
    public int getTrackLength()
    {
	return segmentCount * segmentLength;
    }

    public void update(int dt, Input input, int targetOffset, int boost)
    {
	playerCurveX = curveX.sample(player.posY);
	roadWidth = widthCurve.sample(player.posY);
	roadLeft = playerCurveX - roadWidth / 2;
	roadRight = playerCurveX + roadWidth / 2;
	curveHeight = heightCurve.sample(player.posY);

	player.updateWithInput(dt, input);

	// While boost is non-zero, collisions are skipped and the camera height follows the track
	// start.
	int collisionTimer = boost;
	SceneObject hit = player.findNeighbor(this);
	if (hit != null && collisionTimer == 0)
	{
	    collide(player, hit);
	}

	int pX = player.posX, pZ = player.posZ, pY = player.posY;
	// Camera sits 3*4096 behind the player.
	cameraZ = pY - 3 * 4096;

	// cameraOffset approaches targetOffset by 4000 per unit of dt without overshooting, then is
	// held to ±70*4096.
	if (targetOffset > cameraOffset)
	{
	    cameraOffset += 1000 * 4 * dt;
	    if (cameraOffset > targetOffset)
		cameraOffset = targetOffset;
	}
	else if (targetOffset < cameraOffset)
	{
	    cameraOffset -= 1000 * 4 * dt;
	    if (cameraOffset < targetOffset)
		cameraOffset = targetOffset;
	}
	if (cameraOffset > 70 * 4096)
	    cameraOffset = 70 * 4096;
	else if (cameraOffset < -70 * 4096)
	    cameraOffset = -70 * 4096;

	if (collisionTimer > 0)
	    cameraHeight = heightCurve.sample(0) + 3 * 4096 + collisionTimer;
	else
	    cameraHeight = pZ + 4096;

	if (cameraX > pX + 7986)
	    cameraX = pX + 7986;
	else if (cameraX < pX - 7986)
	    cameraX = pX - 7986;

	// Shifts the camera sideways by about a tenth of curveSlope.
	cameraX = pX - (409 * curveSlope >> 12);

	int rollAccel = 25000;
	if (collisionTimer != 0 && player.airGap <= 0)
	    rollAccel = 2500;

	// Target camera roll follows the road slope, or the climb rate while airborne
	int rollTarget = 2048 - heightCurve.slope(pY);
	if (player.airGap > 0)
	{
	    if (player.climbRate < -2 * 4096)
		rollTarget = 4096;
	    else if (player.climbRate > 2 * 4096)
		rollTarget = -4096;
	    else
		rollTarget = rollState >> 12;
	}
	if (rollTarget > 4096)
	    rollTarget = 4096;
	else if (rollTarget < -4096)
	    rollTarget = -4096;

	// Brings the target to rollState's scale before stepping towards it by rollAccel * dt.
	rollTarget <<= 12;

	if (rollTarget > rollState)
	{
	    rollState += rollAccel * dt;
	    if (rollState > rollTarget)
		rollState = rollTarget;
	}
	else if (rollTarget < rollState)
	{
	    rollState -= rollAccel * dt;
	    if (rollState < rollTarget)
		rollState = rollTarget;
	}
	roadTilt = rollState >> 12;

	// Sprites are appended in generation order, which is increasing depth, so every passed sprite
	// is at the head.
	while (spriteHead != null && spriteHead.worldZ < cameraZ)
	{
	    freeNodes.addElement(spriteHead);
	    spriteHead = spriteHead.unlink();
	}
	if (spriteHead == null)
	    spriteTail = null;

	while (generatedUpTo - cameraZ < 200 * 1024)
	{
	    generatedUpTo += 3 * 4096;
	    generateSegment(generatedUpTo);
	}

	// Drop segments that are already behind the camera
	int segIdx = segStart;
	// Starting at -1 keeps one passed segment; render cuts it at cameraZ + 409. If three leading
	// segments are within 409, two are dropped.
	int count = -1;
	for (int j = segCount; j > 0;)
	{
	    if (segments[segIdx].worldZ - cameraZ > 409)
	    {
		j = 0;
	    }
	    else
	    {
		j--;
		count++;
		if (++segIdx >= 100)
		    segIdx = 0;
	    }
	}
	if (count > 0)
	{
	    segCount -= count;
	    segStart += count;
	    if (segStart >= 100)
		segStart -= 100;
	}

	// The player was updated above; collisions are skipped while collisionTimer is set.
	int k = objects.size() - 1;
	while (k >= 0)
	{
	    SceneObject other = (SceneObject) objects.elementAt(k);
	    if (other != player)
	    {
		other.update(dt);
		SceneObject nb = other.findNeighbor(this);
		if (nb != null && collisionTimer == 0)
		    collide(other, nb);
	    }
	    k--;
	}
    }
    public void render(Graphics graphics)
    {
	// Resets any translation left on the Graphics.
	graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());

	int segIdx = segStart;
	// Keeps the camera from going below the road surface at its own depth.
	int mi = heightCurve.sample(cameraZ);
	if (cameraHeight < mi)
	    cameraHeight = mi;
	curveSlope = cameraOffset / 45;
	clipTop = screenHeight;
	Pool prev = null;
	// Project road segments front to back and fill the road between them
	for (int i = 0; i < segCount; ++i)
	{
	    Pool cur = segments[segIdx];
	    // The near cut keeps every projected dz at least 409, away from a zero divisor.
	    if (i == 0 && cur.worldZ - cameraZ < 409)
	    {
		splitSegment.splitBetween(cur, segments[(segIdx + 1) % 100], cameraZ + 409);
		cur = splitSegment;
	    }
	    int width = cur.width;
	    int dz = cur.worldZ - cameraZ;
	    // roadTilt and curveSlope shear each point in proportion to its depth beyond 11879,
	    // rolling and bending the view around that depth.
	    int relY = cur.worldY - cameraHeight + ((dz - 11879) * roadTilt >> 12);
	    int relX = cur.worldX - cameraX + ((dz - 11879) * curveSlope >> 12);
	    cur.screenY = (-relY << MeshRenderer.projShift) / dz + screenHeight / 2;
	    cur.screenLeft = ((relX - width / 2) << MeshRenderer.projShift) / dz + screenWidth / 2;
	    cur.screenRight = ((relX + width / 2) << MeshRenderer.projShift) / dz + screenWidth / 2;
	    cur.depth = dz;
	    if (cur.attached != null)
		cur.attached.screenX = ((cur.attached.worldX - cameraX + ((dz - 11879) * curveSlope >> 12)) << MeshRenderer.projShift) / dz + screenWidth / 2;

	    // The nearest segment fills everything below it with its road colour.
	    if (prev == null)
	    {
		if (cur.screenY < screenHeight)
		{
		    graphics.setColor(cur.colorC);
		    graphics.fillRect(0, cur.screenY, screenWidth, screenHeight - cur.screenY);
		}
	    }
	    else if (prev.screenY > cur.screenY && cur.screenY < clipTop)
	    {
		if (prev.screenY > clipTop)
		{
		    graphics.setClip(0, 0, screenWidth, clipTop);
		}
		drawSegmentPair(graphics, prev, cur);
	    }
	    prev = cur;
	    if (cur.screenY < clipTop)
		clipTop = cur.screenY;
	    // Kept per segment so the far-to-near pass can hide sprites behind hills.
	    cur.clipBottom = clipTop;
	    if (++segIdx >= 100)
		segIdx = 0;
	}
	graphics.setClip(0, 0, screenWidth, clipTop);
	// The horizon moves with roll; the X offset wraps by imageWidth and is brought to zero or
	// below so the tiles start at the left edge, e.g. width 100 and offset 30 gives tiles at -70,
	// 30, 130 and so on.
	int bgY = screenHeight / 2 - horizonShift - (roadTilt << MeshRenderer.projShift >> 12);
	int bgX = (-cameraX + (curveSlope << MeshRenderer.projShift) >> 12) % imageWidth;
	if (bgX > 0)
	    bgX -= imageWidth;
	if (bgY > 0)
	{
	    graphics.setColor(skyColor);
	    graphics.fillRect(0, 0, screenWidth, bgY);
	}
	while (bgX < screenWidth)
	{
	    graphics.drawImage(backgroundImage, bgX, bgY, Graphics.LEFT | Graphics.TOP);
	    bgX += imageWidth;
	}
	// Fills the gap between the image bottom and the top of the road with groundColor.
	if (bgY + imageHeight < clipTop)
	{
	    graphics.setColor(groundColor);
	    graphics.fillRect(0, bgY + imageHeight, screenWidth, clipTop - (bgY + imageHeight));
	}
	int maxZ = -2147483647;
	SceneObject nextObj = null;
	int activeCount = 0;
	int oi = 0;
	// Project visible objects and find the farthest one
	while (oi < objects.size())
	{
	    SceneObject obj = (SceneObject) objects.elementAt(oi);
	    // Distance ahead is wrapped into [0, segmentLength); only objects between 409 and 204800
	    // ahead are projected.
	    int dz = (obj.posY - cameraZ) % segmentLength;
	    if (dz < 0)
		dz += segmentLength;
	    if (dz < 204800 && dz > 409)
	    {
		obj.active = true;
		activeCount++;
		int relY = obj.posZ - cameraHeight + ((dz - 11879) * roadTilt >> 12);
		int relX = obj.posX - cameraX + ((dz - 11879) * curveSlope >> 12);
		obj.spriteY = screenHeight / 2 - (relY << MeshRenderer.projShift) / dz;
		obj.screenX = screenWidth / 2 + (relX << MeshRenderer.projShift) / dz;
		if (obj instanceof Car)
		{
		    // Cars project their height minus airGap into screenY, while spriteY uses posZ; other
		    // objects take screenY from the road height at their position.
		    obj.screenY = obj.posZ - ((Car) obj).airGap - cameraHeight + ((dz - 11879) * roadTilt >> 12);
		    obj.screenY = screenHeight / 2 - (obj.screenY << MeshRenderer.projShift) / dz;
		}
		else
		{
		    obj.screenY = heightCurve.sample(obj.posY) - cameraHeight + ((dz - 11879) * roadTilt >> 12);
		    obj.screenY = screenHeight / 2 - (obj.screenY << MeshRenderer.projShift) / dz;
		}
		obj.depthOffset = dz;
		if (dz > maxZ)
		{
		    maxZ = dz;
		    nextObj = obj;
		}
	    }
	    else
	    {
		obj.active = false;
	    }
	    oi++;
	}

	// Walk segments back to front, drawing objects interleaved by depth
	player.linkedVehicle = null;
	// segHead - 1 is the farthest segment; the final step uses splitSegment instead of the nearest
	// slot.
	segIdx = segHead - 1;
	if (segIdx < 0)
	    segIdx = 99;
	int n = 0;
	while (n < segCount)
	{
	    Pool cur = n == segCount - 1 ? splitSegment : segments[segIdx--];
	    graphics.setClip(0, 0, screenWidth, cur.clipBottom);
	    // Draws every object at least 5324 beyond this segment, farthest first, before the
	    // segment's sprites.
	    while (nextObj != null && cur.depth + 5324 <= maxZ)
	    {
		nextObj.render(graphics, this);
		if (nextObj instanceof Car && ((Car) nextObj).isPreview && nextObj.depthOffset < 204391 && nextObj.depthOffset > 4 * 4096)
		{
		    player.linkedVehicle = (Car) nextObj;
		}
		activeCount--;
		if (activeCount > 0)
		{
		    // Picks the active object with the largest posY below the one just drawn and turns it
		    // back into a depth.
		    int m = maxZ + cameraZ;
		    int nextMax = -2147483647;
		    int oj = objects.size() - 1;
		    while (oj >= 0)
		    {
			SceneObject obj = (SceneObject) objects.elementAt(oj);
			if (obj.active && obj.posY < m)
			{
			    if (obj.posY > nextMax)
			    {
				nextObj = obj;
				nextMax = obj.posY;
			    }
			}
			oj--;
		    }
		    maxZ = nextMax - cameraZ;
		}
		else
		{
		    nextObj = null;
		}
	    }
	    // The split segment draws no roadside sprites.
	    if (n != segCount - 1)
	    {
		if (cur.attached != null)
		    cur.drawSprites(graphics, roadsideFrames);
	    }
	    if (segIdx < 0)
		segIdx = 99;
	    n++;
	}
	graphics.setClip(0, 0, screenWidth, screenHeight);
	graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
    }
    private void collide(SceneObject first, SceneObject second)
    {
	// Pushes the pair apart sideways by 6*4096 and shares 6/8 of the speed difference with
	// opposite signs: a difference of 800 gives 600 and -600.
	int diff = second.speed - first.speed;
	int dx = second.posX - first.prevX;
	int xImpulse = 0;
	if (dx > 0)
	    xImpulse = -6 * 4096;
	else if (dx < 0)
	    xImpulse = 6 * 4096;
	first.interact(second, xImpulse, diff * 6 >> 3);
	second.interact(first, -xImpulse, -(diff * 6 >> 3));
	second.cooldown = 300;
	first.cooldown = 300;
	// Any collision clears the bonus; points held at that moment are recorded as a negative
	// lastBonus and bonusTimer restarts.
	if (Main.instance.bonusPoints > 0)
	{
	    Main.instance.lastBonus = -Main.instance.bonusPoints;
	    Main.instance.bonusTimer = 0;
	}
	Main.instance.pendingBonus = 0;
	Main.instance.bonusPoints = 0;
    }
    /**
     * lr is the nearer segment, lower on screen; lr1 is the farther one.
     */
    private void drawSegmentPair(Graphics graphics, Pool lr, Pool lr1)
    {
	int aColor = lr.colorA;
	int bColor = lr.colorB;
	int cColor = lr.colorC;
	int fillLeft = lr.screenLeft;
	int fillRight = lr.screenRight;
	int y1 = lr.screenY;
	int y2 = lr1.screenY;
	int dy = y1 - y2;
	// When the near edge is below the screen, both road edges are interpolated to the last row: y1
	// 130, far row 100, screenHeight 121 and left edges 0 and 30 give a left edge of 9 at row 120.
	if (y1 >= screenHeight && y2 < screenHeight - 1)
	{
	    fillLeft += (lr1.screenLeft - fillLeft) * (y1 - screenHeight) / dy;
	    fillRight += (lr1.screenRight - fillRight) * (y1 - screenHeight) / dy;
	    y1 = screenHeight - 1;
	    dy = screenHeight - lr1.screenY;
	}
	// Blend segment colours towards the ground colour with distance
	int fogColor = groundColor;
	// Fog runs from 0 at depth 409 to 255 at 204800; depth 102600 gives 127. Each channel is
	// (colour * (255 - fog) + ground * fog) >> 8.
	int fogAlpha = (lr.depth - 409) * 255 / 204391;
	int colorA = 0xFF000000 | (((aColor >> 16 & 0xFF) * (255 - fogAlpha) + (fogColor >> 16 & 0xFF) * fogAlpha >> 8) << 16) | (((aColor >> 8 & 0xFF) * (255 - fogAlpha) + (fogColor >> 8 & 0xFF) * fogAlpha >> 8) << 8) | ((aColor & 0xFF) * (255 - fogAlpha) + (fogColor & 0xFF) * fogAlpha >> 8);
	int colorB;
	// Equal source colours reuse the blend already computed.
	if (bColor == lr.colorA)
	{
	    colorB = colorA;
	}
	else
	{
	    colorB = 0xFF000000 | (((bColor >> 16 & 0xFF) * (255 - fogAlpha) + (fogColor >> 16 & 0xFF) * fogAlpha >> 8) << 16) | (((bColor >> 8 & 0xFF) * (255 - fogAlpha) + (fogColor >> 8 & 0xFF) * fogAlpha >> 8) << 8) | ((bColor & 0xFF) * (255 - fogAlpha) + (fogColor & 0xFF) * fogAlpha >> 8);
	}
	int colorC;
	if (cColor == lr.colorA)
	{
	    colorC = colorA;
	}
	else if (cColor == lr.colorB)
	{
	    colorC = colorB;
	}
	else
	{
	    colorC = 0xFF000000 | (((cColor >> 16 & 0xFF) * (255 - fogAlpha) + (fogColor >> 16 & 0xFF) * fogAlpha >> 8) << 16) | (((cColor >> 8 & 0xFF) * (255 - fogAlpha) + (fogColor >> 8 & 0xFF) * fogAlpha >> 8) << 8) | ((cColor & 0xFF) * (255 - fogAlpha) + (fogColor & 0xFF) * fogAlpha >> 8);
	}
	boolean didFill = false;
	// Bit 8 of the surface state chooses the surface's triangle fill over rectangle steps.
	if ((BaseCanvas.surface.getState() & 8) == 0)
	{
	    // With equal verge colours, one band covers both sides and the road needs drawing only if
	    // its colour differs.
	    if (colorA == colorB)
	    {
		graphics.setColor(colorA);
		graphics.fillRect(0, lr1.screenY, screenWidth, y1 - lr1.screenY);
		didFill = colorA == colorC;
	    }
	    else
	    {
		// Each verge reaches the inner of its two edges so the road fill meets it without gaps.
		int leftFill = fillLeft > lr1.screenLeft ? fillLeft : lr1.screenLeft;
		graphics.setColor(colorA);
		graphics.fillRect(0, lr1.screenY, leftFill, y1 - lr1.screenY);
		int rightFill = fillRight < lr1.screenRight ? fillRight : lr1.screenRight;
		graphics.setColor(colorB);
		graphics.fillRect(rightFill, lr1.screenY, screenWidth - rightFill, y1 - lr1.screenY);
	    }
	    if (didFill == false)
	    {
		// Fills the road over its widest span, then overdraws each slanted edge with the verge
		// colour as a staircase; a negative height starts the staircase at the near row and grows
		// it upwards.
		graphics.setColor(colorC);
		int top1 = fillLeft, top2 = lr1.screenLeft;
		int right1 = fillRight, right2 = lr1.screenRight;
		boolean topAscending = true;
		boolean rightAscending = true;
		if (top2 < top1)
		{
		    top1 = top2;
		    top2 = fillLeft;
		    topAscending = false;
		}
		if (right2 > right1)
		{
		    right1 = right2;
		    right2 = fillRight;
		    rightAscending = false;
		}
		graphics.fillRect(top1, lr1.screenY, right1 - top1 + 1, dy);
		graphics.setColor(colorA);
		if (topAscending)
		    drawSubdivided(graphics, top1, lr1.screenY, top2 - top1, dy, 5, stepSize);
		else
		    drawSubdivided(graphics, top1, y1, top2 - top1, -dy, 5, stepSize);
		graphics.setColor(colorB);
		if (rightAscending)
		    drawSubdivided(graphics, right1 + 1, lr1.screenY, right2 - right1, dy, 5, stepSize);
		else
		    drawSubdivided(graphics, right1 + 1, y1, right2 - right1, -dy, 5, stepSize);
	    }
	}
	else
	{
	    if (colorA == colorB)
	    {
		graphics.setColor(colorA);
		graphics.fillRect(0, lr1.screenY, screenWidth, y1 - lr1.screenY);
		didFill = colorA == colorC;
	    }
	    else
	    {
		int leftFill = fillLeft > lr1.screenLeft ? fillLeft : lr1.screenLeft;
		graphics.setColor(colorA);
		graphics.fillRect(0, lr1.screenY, leftFill, y1 - lr1.screenY);
		int rightFill = fillRight < lr1.screenRight ? fillRight : lr1.screenRight;
		graphics.setColor(colorB);
		graphics.fillRect(rightFill, lr1.screenY, screenWidth - rightFill, y1 - lr1.screenY);
	    }
	    if (didFill == false)
	    {
		BaseCanvas.surface.fillTriangle(graphics, fillLeft, y1, fillRight, y1, lr1.screenRight, lr1.screenY, colorC);
		BaseCanvas.surface.fillTriangle(graphics, lr1.screenRight, lr1.screenY, lr1.screenLeft, lr1.screenY, fillLeft, y1, colorC);
	    }
	}
	// Dashed centre line on every other segment
	if ((lr.index & 1) == 0)
	{
	    int center1 = fillLeft + fillRight >> 1;
	    int center2 = lr1.screenLeft + lr1.screenRight >> 1;
	    graphics.setColor(0xFF000000 | (215 * (255 - fogAlpha) + (fogColor >> 8 & 0xFF) * fogAlpha >> 8) << 8 | ((255 * (255 - fogAlpha) + (fogColor >> 16 & 0xFF) * fogAlpha) >> 8 << 16) | ((84 * (255 - fogAlpha) + (fogColor & 0xFF) * fogAlpha) >> 8));
	    graphics.drawLine(center1, y1, center2, lr1.screenY);
	    graphics.drawLine(center1 + 1, y1, center2 + 1, lr1.screenY);
	}
    }
    // Approximates a triangle by recursively halved rectangles
    private void drawSubdivided(Graphics graphics, int startX, int startY, int rectWidth, int rectHeight, int maxLevel, int threshold)
    {
	int halfW = rectWidth >> 1;
	int halfH = rectHeight >> 1;
	int absW = halfW < 0 ? -halfW : halfW;
	int absH = halfH < 0 ? -halfH : halfH;
	// A negative size moves the origin so fillRect gets a positive width and height.
	graphics.fillRect(halfW < 0 ? startX + halfW : startX, halfH < 0 ? startY + halfH : startY, absW, absH);
	if (absW > threshold && absH > threshold)
	{
	    // maxLevel 5 allows six levels and up to 63 rectangles; each call quarters the area,
	    // filling a staircase along the diagonal.
	    if (maxLevel-- < 1)
		return;
	    drawSubdivided(graphics, startX + halfW, startY, halfW, halfH, maxLevel, threshold);
	    drawSubdivided(graphics, startX, startY + halfH, halfW, halfH, maxLevel, threshold);
	}
    }
    public void generateSegment(int worldZ)
    {
	// A full buffer skips the segment, and generatedUpTo still advances past it.
	if (segCount >= 100)
	    return;
	Pool slot = segments[segHead];
	slot.worldX = curveX.sample(worldZ);
	slot.worldY = heightCurve.sample(worldZ);
	slot.worldZ = worldZ;
	// 191 >> 7 widens the road by about 1.49, e.g. 8192 becomes 12224.
	slot.width = widthCurve.sample(worldZ) * 191 >> 7;
	slot.attached = null;

	stripeFlip = !stripeFlip;
	// Alternates the two colour triples from stripeColors on each segment.
	int colorIdx = stripeFlip ? 0 : 3;
	slot.colorA = stripeColors[colorIdx];
	slot.colorC = stripeColors[colorIdx + 1];
	slot.colorB = stripeColors[colorIdx + 2];
	// Counts 3*4096 steps from the section start; sprite 526 fills the first 11 steps of every
	// second block of 128.
	int segGroup = worldZ % segmentLength / (3 * 4096);
	if ((segGroup & 255) > 127 && (segGroup & 127) <= 10)
	{
	    createSprite(slot, 526);
	}
	else if ((segGroup & 127) > 30 && (segGroup & 127) < 70)
	{
	    // Place a sign on the outside of a sharpening bend
	    if (slot.worldX - lastSegX > lastSegX - prevSegX + 682)
	    {
		ListNode node = createSprite(slot, 521);
		node.worldX -= (slot.width >> 1) + 16 * 8;
	    }
	    else if (slot.worldX - lastSegX < lastSegX - prevSegX - 682)
	    {
		ListNode node = createSprite(slot, 521);
		node.worldX += (slot.width >> 1) + 16 * 8;
	    }
	}
	// On one step in four without a sprite, about 730 in 1024 get a random roadside item. The mask
	// keeps nextRandom non-negative, so kind is 4 to 15.
	if (slot.attached == null && (segGroup & 3) == 1 && (nextRandom() & 1023) < 730)
	{
	    int kind = 4 + nextRandom() % 12;
	    if (kind == 14)
		kind = 13;
	    else if (kind == 9)
	    {
		if (Main.instance.levelIndex == 0 || Main.instance.levelIndex == 3)
		{
		    kind = 11;
		}
		else
		{
		    kind = 15;
		}
	    }
	    // Kind 11 is placed only on levels 0 and 3.
	    if (kind != 11 || Main.instance.levelIndex == 0 || Main.instance.levelIndex == 3)
	    {
		ListNode obj = createSprite(slot, kind | 512);
		// Picks the left or right side at random.
		int signX = (Main.nextRandom() & 1) * 2 - 1;
		switch (kind)
		{
		    case 7:
		    case 8:
			obj.worldX += signX * ((slot.width >> 1) + 128 + (slot.width * (nextRandom() & 127) >> 8));
			break;
		    case 11:
			obj.worldX += signX * ((slot.width >> 1) + 256 * 64);
			break;
		    case 12:
			obj.worldX += signX * ((slot.width >> 1) + 16 * 8);
			break;
		    case 13:
			obj.worldX -= slot.width >> 1;
			break;
		    case 15:
			obj.worldX += signX * ((slot.width >> 1) + 8 * 1024 + (slot.width * (nextRandom() & 127) >> 8));
			break;
		}
	    }
	}
	// Advances at most one section per segment, then reseeds so each section start places the same
	// layout.
	if (nextEventIndex < segmentStarts.length - 1 && segmentStarts[nextEventIndex + 1] <= worldZ)
	{
	    nextEventIndex++;
	    randomSeed = seed;
	    createSprite(slot, 768);
	}
	if (++segHead >= 100)
	    segHead = 0;
	segCount++;
	prevSegX = lastSegX;
	lastSegX = slot.worldX;
    }
    // Simple multiplicative congruential generator
    public static int nextRandom()
    {
	// The mask clears the sign bit; a seed of 1 gives 172.
	randomSeed = randomSeed * 171 % 30269 + 1;
	return randomSeed & 2147483647;
    }
    private ListNode createSprite(Pool segment, int kind)
    {
	ListNode node;
	if (freeNodes.size() > 0)
	{
	    node = (ListNode) freeNodes.elementAt(0);
	    freeNodes.removeElementAt(0);
	}
	else
	{
	    node = new ListNode();
	}
	node.worldX = segment.worldX;
	node.worldZ = segment.worldZ;
	node.kind = kind;
	node.segment = segment;
	// Overwrites any sprite already attached, so the segment keeps only the newest.
	segment.attached = node;
	insertSprite(node);
	return node;
    }
    private void insertSprite(ListNode node)
    {
	if (spriteHead == null)
	{
	    spriteHead = node;
	    spriteTail = node;
	    node.prev = null;
	    node.next = null;
	}
	else
	{
	    // insertAfter's return value becomes the new tail.
	    spriteTail = spriteTail.insertAfter(node);
	}
    }
    public void setBackground(Image image, int horizonOffset, int sky, int ground)
    {
	horizonShift = horizonOffset;
	skyColor = sky;
	groundColor = ground;
	backgroundImage = image;
	// Render uses these for tiling and dividing, so they must be set before the first frame.
	imageWidth = backgroundImage.getWidth();
	imageHeight = backgroundImage.getHeight();
    }
}
