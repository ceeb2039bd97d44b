// Stand-in for Minecraft's Tag: one NBT value, with its NBT type id.
package net.minecraft.nbt;

public interface Tag {
	byte TAG_INT = 3;
	byte TAG_STRING = 8;
	byte TAG_LIST = 9;
	byte TAG_COMPOUND = 10;
	byte TAG_LONG_ARRAY = 12;

	byte getId();
}
