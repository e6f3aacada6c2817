package mlib;

public class MInteger {

	public static int min(int i, int j) {
		return (i < j) ? i : j;
	}

	/**
	 * Return smallest positive value (zero included) given input values. If there are no positive
	 * values then return -1
	 */
	public static int min_positive(int[] values) {
		int min = -1;

		for(int v : values) {
			if(v > -1 && (v < min || min == -1)) min = v;
		}

		return min;
	}

	/**
	 * The same rules as MLong.value, cut to int.
	 */
	public static int value(Object obj) {
		return (int) MLong.value(obj);
	}
}
