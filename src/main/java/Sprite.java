/*
 * Plays a frame animation at a grid position through a PrimitiveSprite. start places the animation
 * and activates it. update moves to the next frame once its time slot has passed, but only after
 * render has drawn the current frame. After frameCount frames, update turns the animation off.
 * setHeading and setHeadingFromTable shift the drawn position through offsetX and offsetY.
 */
import java.util.Random;

import javax.microedition.m3g.Graphics3D;

public final class Sprite
{
	PrimitiveSprite model;
	private int posX, posY, frameCount, frame, height, lastFrame, mode;
	int offsetX, offsetY;
	boolean active;
	private boolean rising;
	private Random random;
	private long lastTime;

	public Sprite(PrimitiveSprite source, int x, int y)
	{
		offsetX = 0;
		offsetY = 0;
		active = true;
		rising = false;
		mode = -1;
		model = source;
		posX = 0;
		posY = 0;
		frameCount = source.frameCount;
		frame = 0;
		height = 20;
		active = false;
		random = new Random();
	}

	public Sprite(PrimitiveSprite source, int x, int y, byte randomness)
	{
		offsetX = 0;
		offsetY = 0;
		active = true;
		rising = false;
		mode = -1;
		model = source;
		posX = 0;
		posY = 0;
		frameCount = source.frameCount;
		frame = 0;
		height = 20;
		active = false;
		random = new Random();
		// With mode 1, update waits a random 25 to 125 ms per frame instead of a fixed 25 ms.
		mode = 1;
	}

	public Sprite(int frameCount)
	{
		offsetX = 0;
		offsetY = 0;
		active = true;
		rising = false;
		mode = -1;
		model = null;
		posX = 0;
		posY = 0;
		this.frameCount = frameCount;
		// Each frame raises the drawn height by 10; model stays null, so render draws nothing for
		// this kind.
		if(frameCount > 0)
			rising = true;
		frame = 0;
		height = 20;
		active = false;
	}

	public final void render(Graphics3D g3d)
	{
		if(model == null)
			return;
		// With frameCount 0 the sprite is drawn even while inactive.
		if(active || frameCount == 0)
		{
			model.render(g3d, posX + 40 + offsetX, height, posY + 40 + offsetY, frame);
			lastFrame = frame;
		}
	}

	public final void renderAt(Graphics3D g3d, int height)
	{
		if(model == null)
			return;
		if(active || frameCount == 0)
		{
			model.render(g3d, posX + 40 + offsetX, height, posY + 40 + offsetY, frame);
			lastFrame = frame;
		}
	}

	public final void start(int x, int y)
	{
		posX = x;
		posY = y;
		frame = 0;
		active = true;
		height = 20;
		lastTime = System.currentTimeMillis();
	}

	public final void setHeading(int heading, int type)
	{
		if(type == 1)
			return;
		// Example: heading 0 becomes 90, so offsetX = 15 and offsetY = 0; type 0 flips this to
		// -15.
		heading = (heading + 90) % 360;
		offsetX = (int)(15D * Math.sin(Math.toRadians(heading)));
		offsetY = (int)(15D * Math.cos(Math.toRadians(heading)));
		if(type == 0)
		{
			offsetX = -offsetX;
			offsetY = -offsetY;
		}
	}

	public final void setHeadingFromTable(int heading, int priority)
	{
		heading = (heading + 90) % 360;
		// For a result from 0 to 359, i lies from 0 to 7; e.g. heading 100 becomes 190, so i = 4.
		int i = heading / 45;
		offsetX = (int)(30 * Config.sinTable[i]);
		offsetY = (int)(30 * Config.cosTable[i]);
	}

	public final void update()
	{
		if(!active)
			return;
		try
		{
			int i;
			if(mode == 1)
				i = 25 * (Math.abs(random.nextInt() % 5) + 1);
			else
				i = 25;
			if(System.currentTimeMillis() - lastTime <= i)
				return;
			// Holds the frame until render has drawn it, so no frame is skipped when drawing is
			// slower than the timer.
			if(lastFrame != frame)
				return;
			frame++;
			if(rising)
				height += 10;
			if(frame >= frameCount)
				active = false;
			lastTime = System.currentTimeMillis();
		}
		catch(Exception e)
		{
			System.out.println((new StringBuffer()).append("Sprite Instance exception: ").append(e).toString());
		}
	}
}
