public class Coords implements GameResources 
{
	public int posX;
	public int posY;
	public int posZ;
	public int velocityX = 0;
	public int delay = 0;
	public int turnOrder = 1;

	public Coords()
	{
	}

	public Coords(int x, int y, int z, int direction)
	{
		posX = x;
		posY = y;
		posZ = z;
		// direction is stored as the starting X velocity.
		velocityX = direction;
	}
	
}
