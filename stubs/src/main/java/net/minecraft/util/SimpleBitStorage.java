// Stand-in for Minecraft's SimpleBitStorage: size values of a fixed bit width packed into longs,
// as many whole values per long as fit (a value never spans two longs), lowest bits first.
package net.minecraft.util;

public class SimpleBitStorage {
	private final long[] data;
	private final int bits;
	private final int size;
	private final long mask;
	private final int valuesPerLong;

	public SimpleBitStorage(int bits, int size, long[] data) {
		if (bits < 1 || bits > 32) throw new IllegalArgumentException("Bits out of range: " + bits);
		this.bits = bits;
		this.size = size;
		this.mask = (1L << bits) - 1L;
		this.valuesPerLong = 64 / bits;
		int length = (size + valuesPerLong - 1) / valuesPerLong;
		if (data.length != length) {
			throw new IllegalArgumentException("Expected " + length + " longs for " + size + " values of " + bits + " bits, got " + data.length);
		}
		this.data = data;
	}

	public SimpleBitStorage(int bits, int size, int[] values) {
		this(bits, size, new long[(size + 64 / bits - 1) / (64 / bits)]);
		for (int i = 0; i < size; i++) set(i, values[i]);
	}

	/** The value at index. */
	public int m_13514_(int index) {
		return (int) (data[index / valuesPerLong] >>> shift(index) & mask);
	}

	/**
	 * Neither index nor value is checked here: a value too wide for the bit width loses its high
	 * bits, and m_13514_ skips the index check too. The game's SimpleBitStorage throws
	 * IllegalArgumentException for both.
	 */
	public void set(int index, int value) {
		int cell = index / valuesPerLong;
		int shift = shift(index);
		data[cell] = data[cell] & ~(mask << shift) | ((long) value & mask) << shift;
	}

	/** The packed longs themselves. */
	public long[] m_13513_() {
		return data;
	}

	/** Unpacks every value into out. */
	public void m_197970_(int[] out) {
		for (int i = 0; i < size; i++) out[i] = m_13514_(i);
	}

	public int bits() {
		return bits;
	}

	private int shift(int index) {
		return index % valuesPerLong * bits;
	}
}
