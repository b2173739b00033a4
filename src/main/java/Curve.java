/**
 * Builds a lookup table with one entry for every 32768 units of position, interpolated linearly
 * between control points, for subclasses to read through sample and slope. The constructor shifts
 * the caller's index and value arrays left by 15 and 12 in place, and then build fills the table.
 * Positions before the first index hold the first value, and positions after the last index hold
 * the last value.
 */
public abstract class Curve {
	public int[] table;

	public int maxIndex;
	public int maxPosition;

	public int period;

	public Curve(int[] indices, int[] values, int period) {

		// convert indices and values to fixed point
		for (int i = indices.length-1; i >= 0; i--) {
			indices[i] <<= 15;
			values[i] <<= 12;
		}

		this.build(indices, values);
		this.period = period;
	}

	public void build(int[] indices, int[] values) {
		int min = indices[0];
		int max = indices[indices.length-1];
		// A last index of 3 becomes 98304 after shifting and yields 4 entries.
		int sampleCount = 1 + ((max + 32768 - 1) >> 15);
		int position;
		long delta, diff;
		int index = 0;

		this.table = new int[sampleCount];

		for (int i = 0; i < sampleCount; i++) {

			position = i << 15;

			while (index < indices.length-1) { 
				if (indices[index+1] < position) ++index; 
				else break; 
			}

			if (indices[index] >= position) {
				this.table[i] = values[0];
			} else if (index >= indices.length-1 ) {
				this.table[i] = values[indices.length-1];
			} else if (indices[indices.length-1] <= position ) {
				this.table[i] = values[indices.length-1];
			} else {
				delta = indices[index+1] - indices[index];
				diff = position - indices[index];
				this.table[i] = (int)(((delta - diff) * values[index] + diff * values[index+1]) / delta);
			}
		}

		this.maxIndex = this.table.length - 1;
		this.maxPosition = this.maxIndex << 15;
	}

	public abstract int sample(int z);
	public abstract int slope(int z);
}
