import javax.microedition.lcdui.Graphics;

public abstract class GraphicsFactory {
   public static UiRenderer create(Graphics graphics) {
      return new UiRenderer(graphics);
   }
}
