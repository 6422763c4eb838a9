/*
 * Wraps an unscaled M3G Sprite3D that draws an image at a translated position. Every constructor
 * and setImage builds a fresh Appearance and sprite. Only the Image2D constructor keeps a frame
 * count and crop table, so only those sprites can switch frames. render changes the crop when
 * asked for a new frame and then draws with a new translation on each call.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transform;

public final class PrimitiveSprite
{
	private Sprite3D sprite;  // Mobile 3D Sprite
	private Appearance appearance; 
	public int frameCount;
	/**
	 * Must hold at least frameCount rows, since setFrame checks the frame only against frameCount.
	 */
	private int[][] crops;  // U, V, W, H for each frame, 0-indexed
	private int currentFrame;

	public PrimitiveSprite()
	{
		sprite = null;
	}

	public PrimitiveSprite(String path, int alignment, int width, int height, int[][] crop)
	{
		try {
			// The image is loaded from a resource path and drawn with additive alpha blending.
			// frameCount is 0, so setFrame never crops and the whole image is shown.
			Image2D image2d = new Image2D(Image2D.RGBA, Image.createImage(path));
			appearance = new Appearance();
			CompositingMode mode = new CompositingMode();
			mode.setBlending(CompositingMode.ALPHA_ADD);
			appearance.setCompositingMode(mode);
			sprite = new Sprite3D(false, image2d, appearance); //second param should be a Image2D
			frameCount = 0;
			crops = null;
			setFrame(0);
		} catch (Exception e) {
			System.out.println("primitive sprite exception: "+e);
			e.printStackTrace();
		}
	}

	public PrimitiveSprite(Image2D image2d, int frames, int width, int height, int[][] crop)
	{
		try {
			appearance = new Appearance();
			CompositingMode mode = new CompositingMode();
			mode.setBlending(CompositingMode.ALPHA_ADD);
			mode.setColorWriteEnable(true);
			mode.setAlphaWriteEnable(true);
			mode.setColorWriteEnable(true);
			mode.setDepthWriteEnable(true);

			appearance.setCompositingMode(mode);
			sprite = new Sprite3D(false, image2d, appearance); //second param should be a Image2D
			frameCount = frames;
			crops = crop;
			setFrame(0);
		} catch (Exception e) {
			System.out.println("primitive sprite exception: "+e);
			e.printStackTrace();
		}
	}

	public PrimitiveSprite(String path, int scale1, int scale2, int scale3, int[][] crop, boolean useImage2d)
	{
		try {
			Image2D image2d = new Image2D(Image2D.RGBA, Image.createImage(path));
			appearance = new Appearance();
			CompositingMode mode = new CompositingMode();
			// Uses plain alpha blending where the path constructor above uses additive blending.
			mode.setBlending(CompositingMode.ALPHA);
			appearance.setCompositingMode(mode);
			sprite = new Sprite3D(false, image2d, appearance); //second param should be a Image2D
			frameCount = 0;
			crops = null;
			setFrame(0);
		} catch (Exception e) {
			System.out.println("primitive sprite exception: "+e);
			e.printStackTrace();
		}
	}

	public final void setImage(Image image, boolean copyToTexture)
	{
		try {
			Image2D image2d = new Image2D(Image2D.RGBA, image);
			appearance = new Appearance();
			CompositingMode mode = new CompositingMode();
			mode.setBlending(CompositingMode.ALPHA);
			appearance.setCompositingMode(mode);
			// Replacing the sprite and clearing the frames means later render calls draw the whole
			// image whatever frame they pass.
			sprite = new Sprite3D(false, image2d, appearance); //second param should be a Image2D
			frameCount = 0;
			crops = null;
		} catch (Exception e) {
			System.out.println("primitive sprite setImage exception: "+e);
			e.printStackTrace();
		}
	}

	private boolean setFrame(int frame)
	{
		// Example: with frameCount 4, frame 4 returns false and leaves both the crop and
		// currentFrame untouched.
		if (crops == null || frame >= frameCount) { return false; }

		sprite.setCrop(crops[frame][0], crops[frame][1], crops[frame][2], crops[frame][3]);

		currentFrame = frame;
		return true;
	}

    public final void render(Graphics3D graphics3D, int x, int y, int z, int frame)
    {
	if (sprite == null) return;
		// A rejected frame leaves currentFrame unchanged, so setFrame runs again on every later
		// call with that frame.
		if (frame != currentFrame) { setFrame(frame); }

		Transform translation = new Transform();
		translation.postTranslate(x, y, z);

		graphics3D.render(sprite, translation);
    }	
}
