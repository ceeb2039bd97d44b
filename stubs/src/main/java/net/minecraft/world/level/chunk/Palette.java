// Stand-in for Minecraft's Palette: the values a paletted container holds, numbered in the order
// they were first stored. Entries stay when their last use is overwritten.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class Palette<T> {
	private final List<T> values = new ArrayList<>();
	private final Map<T, Integer> ids = new IdentityHashMap<>();

	public Palette(T initial) {
		idFor(initial);
	}

	/** The id of value, adding it if it is new. */
	public int idFor(T value) {
		Integer id = ids.get(value);
		if (id != null) return id;
		// Grows without limit; Minecraft's palettes call the container's resize handler when full.
		ids.put(value, values.size());
		values.add(value);
		return values.size() - 1;
	}

	/** The value with the given id. */
	public T m_5795_(int id) {
		return values.get(id);
	}

	/** The number of entries. */
	public int m_62680_() {
		return values.size();
	}
}
