// Stand-in for Minecraft's CompoundTag: NBT values by name, compared by content.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class CompoundTag implements Tag {
	private final Map<String, Tag> tags;

	public CompoundTag() {
		this(new HashMap<>());
	}

	/** Wraps the map as it is; an unmodifiable map makes a tag that cannot be changed. */
	public CompoundTag(Map<String, Tag> tags) {
		this.tags = tags;
	}

	/** The names of the values. */
	public Set<String> m_128431_() {
		return tags.keySet();
	}

	/** The value named key, or null. */
	public Tag m_128423_(String key) {
		return tags.get(key);
	}

	/** The list named key if its elements have the given type (or it is empty), else a new empty list. */
	public ListTag m_128437_(String key, int type) {
		if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.elementType() == type)) {
			return list;
		}
		return new ListTag();
	}

	/** The long array named key, or an empty array if there is none. */
	public long[] m_128467_(String key) {
		return tags.get(key) instanceof LongArrayTag t ? t.values() : new long[0];
	}

	/** Puts a value, returning the one it replaced. */
	public Tag m_128365_(String key, Tag value) {
		return tags.put(key, value);
	}

	public void m_128388_(String key, long[] values) {
		tags.put(key, new LongArrayTag(values));
	}

	public void putInt(String key, int value) {
		tags.put(key, new IntTag(value));
	}

	public void putString(String key, String value) {
		tags.put(key, new StringTag(value));
	}

	@Override
	public byte getId() {
		return TAG_COMPOUND;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CompoundTag t && tags.equals(t.tags);
	}

	@Override
	public int hashCode() {
		return tags.hashCode();
	}

	/** Names in sorted order, so equal tags print the same. */
	@Override
	public String toString() {
		// The game writes SNBT, {name:value,...} without spaces; this prints the map form
		// {name=value, ...}.
		return new TreeMap<>(tags).toString();
	}
}
