/**
 * Evaluates a uniform cubic B-spline over the control values in Curve's table, in 12-bit fixed
 * point. sample returns the curve value and slope a derivative-based value; both wrap the position
 * into [0, period) when period is positive, read four neighbouring control values, and blend them
 * with weights from 17-row tables that the static initializer fills once. Each control value spans
 * 32768 position units, split into 16 table steps of 2048, with linear interpolation between
 * adjacent rows for positions in between.
 */
public class BSplineCurve extends Curve
{
    /**
     * Basis weights where 4096 means 1; at index 0 the four rows hold 682, 2730, 682 and 0,
     * summing to 4094 because of integer division.
     */
    public static final int[] weight0 = new int[17];
    public static final int[] weight1 = new int[17];
    public static final int[] weight2 = new int[17];
    public static final int[] weight3 = new int[17];
    /**
     * Twice the derivative of the matching basis weight, at a scale where 256 means 1; at index 0
     * they hold -256, 0, 256 and 0.
     */
    public static final int[] derivWeight0 = new int[17];
    public static final int[] derivWeight1 = new int[17];
    public static final int[] derivWeight2 = new int[17];
    public static final int[] derivWeight3 = new int[17];

    // Precomputed cubic B-spline basis weights and their derivatives in 12-bit fixed point
    static
    {
	for (int index = 0; index <= 16; index++)
	{
	    int tFixed = index << 12 >> 4;
	    int tSquared = tFixed * tFixed >> 12;
	    int tCubed = tSquared * tFixed >> 12;
	    int invT = (1 << 12) - tFixed;

	    weight0[index] = ((invT * invT >> 12) * invT >> 12) / 6;
	    weight1[index] = ((1 << 14) - 6 * tSquared + 3 * tCubed) / 6;
	    weight2[index] = ((1 << 12) + 3 * tFixed + 3 * tSquared - 3 * tCubed) / 6;
	    weight3[index] = tCubed / 6;

	    derivWeight0[index] = -((tFixed - (1 << 12)) * (tFixed - (1 << 12))) >> 16;
	    derivWeight1[index] = (3 * tSquared - 4 * tFixed) >> 4;
	    derivWeight2[index] = ((1 << 12) + 2 * tFixed - 3 * tSquared) >> 4;
	    derivWeight3[index] = tSquared >> 4;
	}
    }

    public BSplineCurve(int[] indices, int[] values, int period)
    {
	super(indices, values, period);
    }
    public int sample(int position)
    {
	if (period > 0)
	{
	    position %= period;
	    if (position < 0)
	    {
		position += period;
	    }
	}

	// Starts one control value before position >> 15; clamping to [0, maxIndex] repeats the end
	// values instead of reading outside the table.
	int idx = (position >> 15) - 1;
	int v0 = table[idx < 0 ? 0 : (idx > maxIndex ? maxIndex : idx)];
	idx++;
	int v1 = table[idx < 0 ? 0 : (idx > maxIndex ? maxIndex : idx)];
	idx++;
	int v2 = table[idx < 0 ? 0 : (idx > maxIndex ? maxIndex : idx)];
	idx++;
	int v3 = table[idx < 0 ? 0 : (idx > maxIndex ? maxIndex : idx)];

	// For position 41984, seg is 4 and frac is 2048, halfway to row 5; row 16 exists so seg + 1 is
	// always valid.
	int seg = (position >> 11) & 15;
	int frac = (position << 4 >> 3) & ((1 << 12) - 1);

	int result = (v0 * weight0[seg] + v1 * weight1[seg] + v2 * weight2[seg] + v3 * weight3[seg]) >> 12;

	if (frac > 0)
	{
	    result = result * ((1 << 12) - frac) + (v0 * weight0[seg + 1] + v1 * weight1[seg + 1] + v2 * weight2[seg + 1] + v3 * weight3[seg + 1] >> 12) * frac >> 12;
	}
	return result;
    }
    public int slope(int position)
    {
	if (period > 0)
	{
	    position %= period;
	    if (position < 0)
	    {
		position += period;
	    }
	}

	int idx = (position >> 15) - 1;
	int v0 = table[idx < 0 ? 0 : (idx > maxIndex ? maxIndex : idx)];
	idx++;
	int v1 = table[idx < 0 ? 0 : (idx > maxIndex ? maxIndex : idx)];
	idx++;
	int v2 = table[idx < 0 ? 0 : (idx > maxIndex ? maxIndex : idx)];
	idx++;
	int v3 = table[idx < 0 ? 0 : (idx > maxIndex ? maxIndex : idx)];

	int seg = (position >> 11) & 15;
	int frac = (position << 4 >> 3) & ((1 << 12) - 1);

	int result = (v0 * derivWeight0[seg] + v1 * derivWeight1[seg] + v2 * derivWeight2[seg] + v3 * derivWeight3[seg]) >> 12;
	if (frac > 0)
	{
	    result = result * ((1 << 12) - frac) + (v0 * derivWeight0[seg + 1] + v1 * derivWeight1[seg + 1] + v2 * derivWeight2[seg + 1] + v3 * derivWeight3[seg + 1] >> 12) * frac >> 12;
	}
	return result;
    }
}
