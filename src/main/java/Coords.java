public class Coords implements GameResources 
{
	public int posX;
	public int posY;
	public int posZ;
	public int typeCode = 0;
	public int delay = 0;
	public int turnOrder = 1;

	public Coords()
	{
	}

	public Coords(int x, int y, int z, int code)
	{
		posX = x;
		posY = y;
		posZ = z;
		// For a plain entry of the draw list the code is the tile drawn there.
		typeCode = code;
	}
	
}
