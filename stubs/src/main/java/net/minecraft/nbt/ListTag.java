// Stand-in for Minecraft's ListTag: a list of NBT values of one type, compared by content.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
	private final List<Tag> values = new ArrayList<>();

	@Override
	public Tag get(int index) {
		return values.get(index);
	}

	@Override
	public int size() {
		return values.size();
	}

	@Override
	public void add(int index, Tag value) {
		// Mixed element types are accepted here; the game's ListTag throws on them.
		values.add(index, value);
	}

	/** The type of the elements, 0 while the list is empty. */
	public byte elementType() {
		return values.isEmpty() ? 0 : values.get(0).getId();
	}

	@Override
	public byte getId() {
		return TAG_LIST;
	}
}
