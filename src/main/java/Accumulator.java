public final class Accumulator
{
	/**
	 * x and y are never applied to total here; callers must clamp if they need it.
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
