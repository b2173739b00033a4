/*
 * Base for road objects with fixed-point positions; subclasses supply render, update and interact.
 * The constructor fills a cosine table, and drawShadow paints a black bar under a Frame's sprite.
 * findNeighbor returns an active object from the road's list that collides with this one, testing
 * the previous position, the current position and the path between them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class SceneObject {

    public int speed;

    public int[] cosTable;

    public int screenX;
    public int screenY;

    public int targetSpeed;

    public int cooldown;// while positive, no interaction takes place

    public int posX;
    public int posY;
    public int posZ;

    /**
     * Position before the latest move; findNeighbor tests this point and the segment from it to
     * pos.
     */
    public int prevX;
    public int prevY;
    public int prevZ;

    public int spriteY;

    public int depthOffset;

    public boolean active;

    public abstract void render(Graphics g, RoadRenderer road);

    public abstract void update(int dt);

    public abstract void interact(SceneObject target, int push, int speedChange);

    public SceneObject() {
        // 91 entries hold whole angles 0 through 90, each passed to FixedMath.cosine in 12-bit
        // fixed point.
        cosTable = new int[91];
        for (int angle = 0; angle <= 90; ++angle) {
            cosTable[angle] = FixedMath.cosine(angle << 12);
        }
    }

    public void drawShadow(Graphics g, Frame frame, int z) {
        g.setColor(0);
        // The shadow is as wide as the sprite and one tenth of its height plus one row tall,
        // centred on screenX; a 40-pixel-tall image gives a 5-row bar.
        int shadowImageHeight = frame.image.getHeight() / 10;
        int shadowWidth = frame.image.getWidth();

        g.fillRect(
                this.screenX - (shadowWidth / 2),
                this.screenY - (frame.anchorY << 1)
                        + frame.image.getHeight() - shadowImageHeight,
                shadowWidth, 1 + shadowImageHeight);
    }


    public SceneObject findNeighbor(RoadRenderer road) {
        // An object on cooldown neither hits nor gets hit
        if (this.cooldown > 0) {
            return null;
        }

        Vector levelObjects = road.objects;
        int velY = this.posY - this.prevY;
        int objCount = levelObjects.size();

        int distX, distZ, distY;
        SceneObject levelObject;

        // Objects are scanned from the end of the list, so when several collide the one latest in
        // the list is returned.
        for (int objIdx = objCount - 1; objIdx >= 0; --objIdx) {
            levelObject = (SceneObject) levelObjects.elementAt(objIdx);

            if (levelObject == this || !levelObject.active
                    || levelObject.cooldown > 0) {
                continue;
            }

            // Only objects within 0x14cc in y of the span from prevY to posY are tested further.
            if (levelObject.posY - 0x14cc <= this.posY
                    && (levelObject.posY + 0x14cc >= this.posY - velY)) {
                // distance from the previous position
                distX = levelObject.posX - this.prevX;
                distZ = levelObject.posZ - this.prevZ;
                distY = levelObject.posY - (this.posY - velY);
                if (distX < 0) {
                    distX = -distX;
                }
                if (distZ < 0) {
                    distZ = -distZ;
                }
                if (distY < 0) {
                    distY = -distY;
                }
                // The per-axis limits are checked first and also keep the squared sum within int
                // range, about 1.8e8 at most, before the shifted sphere test.
                if (distX <= 0x2443 && distZ <= 0x2443 && distY <= 0x910
                        && (((distX * distX) + (distZ * distZ) + (distY * distY)) >> 12) <= 0x3610) {
                    return levelObject;
                }

                // distance from the current position
                distX = levelObject.posX - this.posX;
                distZ = levelObject.posZ - this.posZ;
                distY = levelObject.posY - this.posY;

                if (distX < 0) {
                    distX = -distX;
                }

                if (distZ < 0) {
                    distZ = -distZ;
                }

                if (distY < 0) {
                    distY = -distY;
                }

                if (distX <= 0x2443 && distZ <= 0x2443 && distY <= 0x910
                        && (((distX * distX) + (distZ * distZ) + (distY * distY)) >> 12) <= 0x3610) {
                    return levelObject;
                }

                // point on the path between previous and current position
                distY = (levelObject.posY - (this.posY - velY));
                // Only for forward motion, with the object strictly between the two y positions: x
                // and z are interpolated at the object's y. Example: prevX 0, posX 1000, velY 400
                // and distY 100 give x 250. This catches objects passed within a single step.
                if ((velY > 0) && (levelObject.posY < this.posY)
                        && (distY > 0)) {
                    int posXDiff = this.posX - this.prevX;
                    int posZDiff = this.posZ - this.prevZ;
                    int launchX = ((distY * posXDiff) / velY);
                    int launchZ = ((distY * posZDiff) / velY);
                    int distToObjX = (this.prevX + launchX) - levelObject.posX;
                    int distToObjZ = (this.prevZ + launchZ) - levelObject.posZ;

                    if (distToObjX < 0) {
                        distToObjX = -distToObjX;
                    }

                    if (distToObjZ < 0) {
                        distToObjZ = -distToObjZ;
                    }

                    // The path test ignores the y limit and the sphere check.
                    if (distToObjX <= 0x2443 && distToObjZ <= 0x2443) {
                        return levelObject;
                    }
                }
            }
        }

        return null;
    }
}
