// Stand-in for Minecraft's LongArrayTag: a long[] NBT value, compared by content.
package net.minecraft.nbt;

import java.util.Arrays;

public final class LongArrayTag implements Tag {
	private final long[] values;

	public LongArrayTag(long[] values) {
		this.values = values;
	}

	public long[] values() {
		return values;
	}

	@Override
	public byte getId() {
		return TAG_LONG_ARRAY;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof LongArrayTag t && Arrays.equals(values, t.values);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(values);
	}

	@Override
	public String toString() {
		// The game prints an L after each value, without spaces.
		return "[L;" + Arrays.toString(values).substring(1);
	}
}
