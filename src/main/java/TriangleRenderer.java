/*
 * Fills a four-point shape as two triangles sharing the 0–2 diagonal, through a static `Graphics`
 * that the constructor must set first.
 */
import javax.microedition.lcdui.Graphics;

public final class TriangleRenderer
{

	public static void drawQuad(int ax[], int ay[], int i)
	{
		
		graphics.setColor(-15104);

		graphics.fillTriangle(ax[0], ay[0], ax[1], ay[1], ax[2], ay[2]);
		graphics.fillTriangle(ax[0], ay[0], ax[3], ay[3], ax[2], ay[2]);

	}

	public TriangleRenderer(Graphics graphics)
	{
		TriangleRenderer.graphics = graphics;
	}

	private static Graphics graphics;

}
