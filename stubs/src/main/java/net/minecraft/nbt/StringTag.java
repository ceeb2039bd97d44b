// Stand-in for Minecraft's StringTag: a string NBT value.
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
	@Override
	public byte getId() {
		return TAG_STRING;
	}

	@Override
	public String toString() {
		// The game escapes quotes and backslashes in the value; this does not.
		return '"' + value + '"';
	}
}
