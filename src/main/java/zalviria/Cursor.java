package zalviria;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The pointer on the world and map screens. Its frames sit side by side in one image, each as wide
 * as the image is high, and the current frame is drawn with its top-left corner on the point.
 */
public class Cursor {
  public Image image = null;
  public int frame;
  public int x;
  public int y;

  /**
   * The name is resolved under /zalviria/. A failed load keeps the previous image.
   */
  public void loadImage(String name) {
    try {
      image = Image.createImage("/zalviria/" + name);
    } catch (Exception exception) {
      // Keep the old image
    }
  }

  public void animate() {
    if (image == null) return;
    ++frame;
    if (frame >= image.getWidth() / image.getHeight()) {
      frame = 0;
    }
  }

  public void moveTo(int vx, int vy) {
    this.x = vx;
    this.y = vy;
  }

  public void render(Graphics graphics) {
    if (image == null) return;
    int size = image.getHeight();
    graphics.drawRegion(image, frame * size, 0, size, size, 0, x, y, 0);
  }
}
