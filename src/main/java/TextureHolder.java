/*
 * Loads an M3G file and uses its first object as the image of a Texture2D with blending mode 226;
 * on failure texture stays null and getImage throws.
 */
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Texture2D;

public final class TextureHolder
{
	public Texture2D texture;

	public TextureHolder(String filename)
	{
		try
		{
			Image2D image2D = (Image2D)Loader.load(filename)[0];
			texture = new Texture2D(image2D);
			texture.setBlending(226);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public final Image2D getImage()
	{
		return texture.getImage();
	}
}
