/*
 * Wraps one LCDUI Graphics so callers draw through a single object. Most methods pass straight
 * through to the held context, the image methods print and swallow any exception, and a static
 * helper requests garbage collection.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter 
{
	public Graphics graphics;
	public static int zeroValue = 0;
	public static int dottedStroke = 1;
	
	public Painter(Graphics g)
	{
		graphics = g;
	}

	public final void setClip(int x, int y, int width, int height)
	{
		graphics.setClip(x, y, width, height);
	}

	public final int getClipX()
	{
		return graphics.getClipX();
	}

	public final int getClipY()
	{
		return graphics.getClipY();
	}

	public final int getClipWidth()
	{
		return graphics.getClipWidth();
	}

	public final int getClipHeight()
	{
		return graphics.getClipHeight();
	}

	public final void setColor(int color)
	{
		graphics.setColor(color);
	}

	public final void fillRect(int x, int y, int width, int height)
	{
		graphics.fillRect(x, y, width, height);
	}

	public final void drawLine(int x1, int y1, int x2, int y2)
	{
		graphics.drawLine(x1, y1, x2, y2);
	}

	public final void drawRect(int x, int y, int width, int height) 
	{
		graphics.drawRect(x, y, width, height);
	}

	public final void drawImage(Image image, int x, int y)
	{
		try {
			// The anchor is fixed at top-left, so x and y give the image's upper-left corner.
			graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The anchor is passed as given. drawImage rejects an invalid anchor combination with an
	 * exception, which is printed and swallowed here.
	 */
	public final void drawImageAnchored(Image image, int x, int y, int anchor)
	{
		try {
			graphics.drawImage(image, x, y, anchor);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void setStrokeStyle(int stroke)
	{
		graphics.setStrokeStyle(stroke);
	}

	/**
	 * AudioPlayer.stop calls this after closing a player. System.gc only asks the VM to collect.
	 */
	public static final void collectGarbage()
	{
		try {
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
