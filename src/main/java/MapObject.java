/**
 * Places one map object and sets up its behaviour by type code. The constructor picks screen
 * coordinates (posX, posY, posZ) and a moveSpeed, then marks the cells it occupies in the shared
 * GameWorld.edgeFlags or blockFlags grids. release and setOpen later clear or restore those same
 * marks. Because every mark is found again from tileX and tileY, those fields must not change
 * between construction and those calls. release also reaches into Game.gameScene.interactables,
 * using state as the index.
 */
public final class MapObject extends Coords
{
	/**
	 * Starts at -1; release uses it as an index into Game.gameScene.interactables and skips the
	 * explode call when it is negative or out of range.
	 */
	int state;
	public int tileX, tileY, steps;
	private int moveSpeed;
	public boolean active, paused, removed, visible, selected;
	public int timer, cooldown, kind, duration, ticks;
	/**
	 * Starts false, matching the edge bits the constructor sets for types 22 and 23; setOpen(true)
	 * clears those bits and sets this flag.
	 */
	private boolean open;

	public final int getState()
	{
		return state;
	}

	public final void setState(int state)
	{
		this.state = state;
	}

	public MapObject()
	{
		state = -1;
		tileX = tileY = 0;
		moveSpeed = 1;
		steps = 0;
		active = false;
		paused = false;
		removed = false;
		visible = true;
		selected = false;
		timer = 0;
		cooldown = 0;
		kind = 0;
		duration = 0;
		ticks = 0;
		open = false;
	}

	public MapObject(int tx, int ty, int type)
	{
		state = -1;
		tileX = tx;
		tileY = ty;
		moveSpeed = 1;
		steps = 0;
		active = false;
		paused = false;
		removed = false;
		visible = true;
		selected = false;
		timer = 0;
		cooldown = 0;
		kind = 0;
		duration = 0;
		ticks = 0;
		open = false;

		// The type is kept in typeCode; release and setOpen read it back to tell object kinds
		// apart.
		switch(typeCode = type)
		{
		default:
			break;

		// Stored as 23 so that setOpen treats it like 23; only posX differs, being 4 lower, e.g.
		// tileY 5 gives 5*20-26 = 74 instead of 78.
		case 10000:
			// variant of type 23, stored as 23 with a different horizontal offset
			typeCode = 23;
			posX = tileY * 20 - 20 - 6;
			posY = tileX * 20 - 60;
			posZ = tileX * 20 - 2;
			moveSpeed = 4;
			steps = 0;
			// Indexes tileX-1 and tileY-1, so both tile coordinates must be at least 1 for this
			// type and for type 23.
			GameWorld.edgeFlags[tileX - 1][tileY] |= 2;
			GameWorld.edgeFlags[tileX][tileY] |= 2;
			GameWorld.edgeFlags[tileX - 1][tileY - 1] |= 8;
			GameWorld.edgeFlags[tileX][tileY - 1] |= 8;
			duration = 40;
			break;

		case 23:
			posX = tileY * 20 - 20 - 2;
			posY = tileX * 20 - 60;
			posZ = tileX * 20 - 2;
			moveSpeed = 4;
			steps = 0;
			GameWorld.edgeFlags[tileX - 1][tileY] |= 2;
			GameWorld.edgeFlags[tileX][tileY] |= 2;
			GameWorld.edgeFlags[tileX - 1][tileY - 1] |= 8;
			GameWorld.edgeFlags[tileX][tileY - 1] |= 8;
			duration = 40;
			break;

		case 28:
			posX = tileY * 20;
			posY = tileX * 20 - 10;
			posZ = posY;
			// Adds 16 rather than setting a bit, so two such objects on one cell leave a count of
			// 32.
			GameWorld.blockFlags[tileX][tileY] += 16;
			break;

		case 22:
			posX = tileY * 20 - 20;
			posY = tileX * 20 - 20;
			posZ = tileX * 20 + 2;
			moveSpeed = 5;
			steps = 0;
			// Indexes tileX+1 and tileY+1, so the object must not sit on the last row or column of
			// the grid.
			GameWorld.edgeFlags[tileX][tileY] |= 4;
			GameWorld.edgeFlags[tileX][tileY + 1] |= 4;
			GameWorld.edgeFlags[tileX + 1][tileY] |= 1;
			GameWorld.edgeFlags[tileX + 1][tileY + 1] |= 1;
			// setOpen clears and restores these same four edge bits, so they must stay in step
			// with it.
			cooldown = 40;
			break;

		case 91:
			posX = tileY * 20 - 10 - 2;
			posY = tileX * 20 - 10 - 2;
			posZ = -10001;
			moveSpeed = 2;
			break;

		case 25:
			moveSpeed = 4;
			new FrameCursor(Monster.bomberType);
			break;

		case 26:
			posX = tileY * 20;
			posY = tileX * 20;
			posZ = -10001;
			active = true;
			new FrameCursor(Monster.bomberType);
			break;

		case 32:
			posX = (tileY - 1) * 20 + 4;
			posY = (tileX - 1) * 20;
			posZ = posY;
			moveSpeed = 6;
			steps = 0;
			break;

		case 27:
			moveSpeed = 16;
			new FrameCursor(Monster.bomberType);
			break;

		case 92:
			posX = tileY * 20;
			posY = tileX * 20;
			posZ = posY;
			active = true;
			// release subtracts this same 16 for type 92, so the two calls stay paired.
			GameWorld.blockFlags[tileX][tileY] += 16;
			timer = 100;
			new FrameCursor(Monster.bomberType);
			break;

		case 20:
			posX = tileY * 20 - 10;
			posY = (tileX * 20 - 40) - 6;
			posZ = tileX * 20;
			break;

		case 21:
			posX = tileY * 20 - 20;
			// Reads the height of image 21, recorded when that image is loaded.
			posY = (tileX * 20 - Game.imageHeights[type] + 10);
			posZ = tileX * 20;
			cooldown = 80;
			moveSpeed = 2;
			break;

		case 19:
			posX = tileY * 20 - 10;
			posY = (tileX * 20 - 50);
			posZ = tileX * 20;
			duration = 60;
			break;
		}
	}

	public final void release()
	{
		removed = true;
		// Only type 92 gives back its blockFlags count here; the 16 added for type 28 is left in
		// place.
		if(typeCode == 92)
			GameWorld.blockFlags[tileX][tileY] -= 16;
		paused = false;
		active = false;
		int pos = state;
		GameScene scene = Game.gameScene;
		// Returns without exploding when there is no list, when the slot is empty, or when state
		// is out of bounds, including the default of -1.
		if(scene.interactables == null || pos < 0 || pos >= scene.interactables.length || scene.interactables[pos] == null)
			return;
		scene.interactables[pos].explode();
	}

	public final void setOpen(boolean value)
	{
		// A repeated call with the current value leaves the grid alone, so the edge bits are never
		// cleared or restored twice.
		if(value == open)
		{
			open = value;
			return;
		}
		if(value)
		{
			// The masks clear exactly the bits the constructor set: value 4 on the first two cells
			// and value 1 on the next row.
			if(typeCode == 22)
			{
				GameWorld.edgeFlags[tileX][tileY] = (byte)(GameWorld.edgeFlags[tileX][tileY] & 0xfffffffb);
				GameWorld.edgeFlags[tileX][tileY + 1] = (byte)(GameWorld.edgeFlags[tileX][tileY + 1] & 0xfffffffb);
				GameWorld.edgeFlags[tileX + 1][tileY] = (byte)(GameWorld.edgeFlags[tileX + 1][tileY] & 0xfffffffe);
				GameWorld.edgeFlags[tileX + 1][tileY + 1] = (byte)(GameWorld.edgeFlags[tileX + 1][tileY + 1] & 0xfffffffe);
			} else
			{
				// Every typeCode other than 22 takes this path, which matches the bits (2 and 8)
				// that types 23 and 10000 set.
				GameWorld.edgeFlags[tileX - 1][tileY] = (byte)(GameWorld.edgeFlags[tileX - 1][tileY] & 0xfffffffd);
				GameWorld.edgeFlags[tileX][tileY] = (byte)(GameWorld.edgeFlags[tileX][tileY] & 0xfffffffd);
				GameWorld.edgeFlags[tileX - 1][tileY - 1] = (byte)(GameWorld.edgeFlags[tileX - 1][tileY - 1] & 0xfffffff7);
				GameWorld.edgeFlags[tileX][tileY - 1] = (byte)(GameWorld.edgeFlags[tileX][tileY - 1] & 0xfffffff7);
			}
		} else
		if(typeCode == 22)
		{
			// Closing puts back the same four edge bits that the constructor set for type 22.
			GameWorld.edgeFlags[tileX][tileY] |= 4;
			GameWorld.edgeFlags[tileX][tileY + 1] |= 4;
			GameWorld.edgeFlags[tileX + 1][tileY] |= 1;
			GameWorld.edgeFlags[tileX + 1][tileY + 1] |= 1;
		} else
		{
			GameWorld.edgeFlags[tileX - 1][tileY] |= 2;
			GameWorld.edgeFlags[tileX][tileY] |= 2;
			GameWorld.edgeFlags[tileX - 1][tileY - 1] |= 8;
			GameWorld.edgeFlags[tileX][tileY - 1] |= 8;
		}
		open = value;
	}
}
