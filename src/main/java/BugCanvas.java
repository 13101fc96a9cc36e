import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Image;

class BugCanvas extends Canvas {

	Bug theBug;
	/**
	 * The applet's own Projection, kept as the same object, since ChangeView re-initialises it.
	 */
	Projection projection;
	Image offscreen;

	BugCanvas(Bug b, Projection p) {
		theBug = b;
		projection = p;
	}

	public void paint(Graphics g) {
		update(g);
	}

	/**
	 * IterateBug calls this on every step, so the frame is drawn off screen and copied with one
	 * drawImage; the screen never shows it cleared or half drawn. Projection works about (0,0), so
	 * the origin is moved to the centre.
	 */
	public void update(Graphics g) {
		int w = getSize().width;
		int h = getSize().height;
		// A canvas that has not been laid out has no area, so there is nothing to draw into.
		if (w <= 0 || h <= 0)
			return;
		Image image = offscreen;
		// The buffer is reused from frame to frame and remade only when the canvas size changes.
		if (image == null || image.getWidth(null) != w || image.getHeight(null) != h) {
			image = createImage(w, h);
			offscreen = image;
		}
		Graphics og = image.getGraphics();
		og.setColor(getBackground());
		og.fillRect(0, 0, w, h);
		// The fill comes before the translate, so it covers the whole image from its corner.
		og.translate(w/2, h/2);
		theBug.DrawSelf(og, projection);
		og.dispose();
		g.drawImage(image, 0, 0, null);
	}
}
