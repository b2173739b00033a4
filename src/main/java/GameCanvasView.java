/*
 * Acts as an MIDP Canvas that forwards painting, show and hide notices and key events to a
 * BaseCanvas controller. It also serves as a RenderSurface: its image helpers create filled or
 * loaded Images, while triangle filling and resizing do nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvasView extends Canvas implements RenderSurface {
    /**
     * setController must be called before the canvas is painted, shown or receives keys, because
     * every callback dereferences this field.
     */
    private BaseCanvas controller;

    public int getState() {
        return 0;
    }

    public void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int color) {
        // No-op on this surface
    }

    public Image createSolidImage(int w, int h, int color) {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        return image;
    }

    /**
     * Any exception while loading, such as a missing resource, yields null, so callers must check
     * the result.
     */
    public Image loadImage(String filename) {
        try {
            return Image.createImage(filename);
        } catch (Exception e) {
            return null;
        }
    }

    public void resize(int width, int height) {
        // No-op on this surface
    }

    public void setController(BaseCanvas controller) {
        this.controller = controller;
    }

    public void paint(Graphics g) {
        controller.onPaint(g);
    }

    public void showNotify() {
        controller.onShow();
    }

    public void hideNotify() {
        controller.onHide();
    }

    public void keyPressed(int keyCode) {
        controller.onKeyPressed(keyCode);
    }

    public void keyReleased(int keyCode) {
        controller.onKeyReleased(keyCode);
    }

}
