// segment rate of curvature and rate of height change
public class InterpolatedCurve extends Curve {
	public boolean interpolate = true;

	public InterpolatedCurve(int[] indices, int[] values, int period) {

		super(indices, values, period);
	}

	public int sample(int position) { 

		int index, fraction, value;

		// With a positive period, the position wraps into 0 to period - 1, including from negative
		// values.
		if (this.period > 0) {
			position %= this.period;
			if (position < 0) position += this.period;
		}

		if (position <= 0) {
			return this.table[0];
		}
		else if (position >= this.maxPosition) {
			return this.table[this.maxIndex];
		}

		index = position >> 15;

		value = this.table[index];

		if (this.interpolate) {
			// fraction is the offset within a 32768-wide cell in 1/4096 units. Position 49152
			// gives index 1 and fraction 2048, so the result is the mean of entries 1 and 2.
			fraction = (position >> 3) & 0xFFF; 
			if (fraction > 0) { 
				value = value * (4096 - fraction) + this.table[index+1] * fraction >> 12;
			}
		}

		return value;
	}

	public int slope(int position) {

		int index;

		if (this.period > 0) { 
			position %= this.period;
			if (position < 0) position += this.period;
		}
		if ((position <= 0) || (position >= this.maxPosition)) {
			return 0;
		}  

		index = position >> 15;

		// The difference between neighbouring entries divided by 8; it is zero at or past either
		// end.
		return (this.table[index+1] - this.table[index]) >> 3;

	}
}
