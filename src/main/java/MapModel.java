/*
 * Loads the mesh with user ID 13 from an M3G world file and keeps its vertex buffer and first
 * index buffer. It pairs them with a new appearance holding a decal-blended, perspective-corrected
 * texture loaded from a second file. Any load failure is printed and leaves the public fields
 * null.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

public final class MapModel
{
	public VertexBuffer vertices;
	public IndexBuffer indices;
	public Appearance appearance;

	public MapModel(String path, String texturePath)
	{
		try {
			World world = (World)Loader.load(path)[0];
			Mesh mesh = (Mesh)world.find(13);

			vertices = mesh.getVertexBuffer();
			Image2D image = (Image2D)Loader.load(texturePath)[0];
			Texture2D texture = new Texture2D(image);
			texture.setBlending(Texture2D.FUNC_DECAL);

			indices =  mesh.getIndexBuffer(0);
			appearance = new Appearance();
			PolygonMode mode = new PolygonMode();
			mode.setPerspectiveCorrectionEnable(true);
			appearance.setPolygonMode(mode);
			appearance.setTexture(0, texture);
			System.out.println("map loaded "+path+" "+texturePath);
		} catch (Exception e) {
			System.out.println("Map exception: "+e);
			e.printStackTrace();
		}
	}

}
