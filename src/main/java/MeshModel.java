/*
 * Loads a textured mesh and an optional animation controller from an M3G file and draws it with a
 * fixed chain of transforms. The constructor finds both objects in the file's World by user ID and
 * gives the mesh a perspective-corrected textured appearance. renderFrame builds a new transform
 * on every call and re-poses the mesh only when the frame changes.
 */
import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class MeshModel
{
  private Mesh mesh;

  private Appearance appearance;

  private AnimationController animation;

  /**
   * Set to -1 before any rendering, so the first renderFrame call with any other frame number
   * animates the mesh.
   */
  private int lastFrame;

  public int rollAngle;

  public int tiltAngle;

  public int[] animFrames;

  public MeshModel(String fileName, int frames, int[] animFrames0, Texture2D texture2D,
                   int meshIndex, int animController)
  {
	  tiltAngle = 0;
    try
    {
      animFrames = animFrames0;
      // The first root object is cast to World; any other type, or an empty result, ends in the
      // catch below.
      Object3D[] objects = Loader.load(fileName);
      World world = (World)objects[0];
      lastFrame = -1;	
      if (animController != -1){
          animation = (AnimationController)world.find(animController);
          // Each frame is 160 ms of animation time, so 10 frames give an active interval of 0 to
          // 1600.
          animation.setActiveInterval(0, frames * 160 );
          animation.setPosition(0f, 0);
      }
      else
      {
        animation = null;
      }
      mesh = (Mesh)world.find(meshIndex);
      appearance = new Appearance();
      PolygonMode pm = new PolygonMode();
      pm.setPerspectiveCorrectionEnable(true);
      appearance.setPolygonMode(pm);
      appearance.setTexture(0, texture2D);
      mesh.setAppearance(0, appearance);
    } catch (Exception e) {
      System.out.println("primitive object exception: "+e);
      e.printStackTrace();
    }
  }

  public final void render(Graphics3D g3d, int posX, int posZ, int heading, int frame)
  {
    renderFrame(g3d, posX, 0, posZ, heading, frame);
  }

  public final void renderFrame(Graphics3D g3d, int posX, int posY, int posZ, int heading, int frame)
  {
    try
    {
      if ((animation != null)&&(frame != lastFrame))
      {
		// Repeated draws of the same frame skip this pass; frame 3 poses the mesh at time 480.
		mesh.animate(frame * 160);
		lastFrame = frame;
      }
      Transform transform = new Transform();
      transform.postTranslate(posX, posY, posZ);
	  int headings;

	  // Negative headings are shifted up one turn, so -90 becomes 270.
	  if (heading < 0)
	  {
		headings = heading + 360;
	  }else{
	    headings = heading;
	  }

	  // use the lookup table where it covers the heading, else the raw value
	  if (headings < Config.angles.length)
	  {
        transform.postRotate(Config.angles[headings], 0, 1, 0);
	  }else
	  {
        transform.postRotate(headings, 0, 1, 0);
    	}
      // Each postRotate multiplies on the right, so vertices are scaled, tilted, rolled and stood
      // upright before the heading rotation and translation apply.
      transform.postRotate(-90f, 1, 0, 0);
      transform.postRotate(rollAngle + 180, 0f, 0.0f, 1.0f);
      transform.postRotate(tiltAngle, 1.0f, 0.0f, 0.0f);
      transform.postScale(0.25f, 0.25f, 0.25f);
      g3d.render(mesh, transform);
    } catch (Exception e) {
        e.printStackTrace();
    }
  }
}
