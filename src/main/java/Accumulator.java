public final class Accumulator
{
	/**
	 * A node of GameWorld.findPath: x and y are its cell and take no part in total.
	 */
	public int x, y, estimate, cost, total;
	public Accumulator parent;

	public Accumulator()
	{
		cost = 0;
		estimate = 0;
		x = 0;
		y = 0;
		total = 0;
	}

	public final void recalculate()
	{
		// total is only refreshed by this call, so set cost or estimate first and then recalculate.
		total = cost + estimate;
	}
}
