/*
 * Holds one pre-rendered sprite image along with the renderer's camera, palette and scaled world
 * dimensions copied when it was built. The anchor comes from the renderer's first projected screen
 * point, and draw places the image so that this anchor lands on (x, y).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Frame {
	public Image image;

	public int camX;
	public int camY;
	public int cameraDistance;
	public int cullMargin;
	public int angle;

	public int paletteIndex;

	public int worldWidth;
	public int worldHeight;
	public int worldDepth;

	public int anchorX;
	public int anchorY;

	public Frame(Image image, MeshRenderer renderer) {
		this.image = image;
		this.camX = renderer.camX;
		this.camY = renderer.camY;
		this.cameraDistance = renderer.cameraDistance;
		this.cullMargin = renderer.cullMargin;
		this.angle = renderer.angle;
		this.paletteIndex = renderer.paletteIndex;
		this.worldWidth = renderer.scaledWidth;
		this.worldHeight = renderer.scaledHeight;
		this.worldDepth = renderer.scaledDepth;
		this.anchorX = renderer.screenX[0];
		this.anchorY = renderer.screenY[0];
	}

	/**
	 * Leaves every field at its default, so image must be set before draw is called.
	 */
	public Frame() {
		
	}

    public void draw(Graphics g, int x, int y) {
	    g.drawImage(this.image, x - this.anchorX, y - this.anchorY, Graphics.TOP | Graphics.LEFT);
    }
}
