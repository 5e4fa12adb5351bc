/*
 * Wraps the given Graphics in a new TriangleRenderer on each create call.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GraphicsFactory {
   public static TriangleRenderer create(Graphics graphics) {
      return new TriangleRenderer(graphics);
   }
}
