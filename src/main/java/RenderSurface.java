import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// the surface the renderers draw on and load their images from
public interface RenderSurface {
	/**
	 * Implemented by the canvas view, which BaseCanvas keeps as its surface.
	 */
	public int getState();

	public void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int color);

	public Image createSolidImage(int w, int h, int color);

	public Image loadImage(String name);
}
