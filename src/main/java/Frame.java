import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Frame {
	public Image image;

	public int originX;
	public int originY;
	public int frameWidth;
	public int frameHeight;
	public int stride;

	public int baseline;

	public int advance;
	public int spacing;
	public int padding;

	public int anchorX;
	public int anchorY;

	public Frame(Image image, MeshRenderer renderer) {
		this.image = image;
		this.originX = renderer.camX;
		this.originY = renderer.camY;
		this.frameWidth = renderer.cameraDistance;
		this.frameHeight = renderer.cullMargin;
		this.stride = renderer.angle;
		this.baseline = renderer.paletteIndex;
		this.advance = renderer.scaledWidth;
		this.spacing = renderer.scaledHeight;
		this.padding = renderer.scaledDepth;
		this.anchorX = renderer.screenX[0];
		this.anchorY = renderer.screenY[0];
	}

	public Frame() {
		
	}

    public void draw(Graphics g, int x, int y) {
	    g.drawImage(this.image, x - this.anchorX, y - this.anchorY, Graphics.TOP | Graphics.LEFT);
    }
}
