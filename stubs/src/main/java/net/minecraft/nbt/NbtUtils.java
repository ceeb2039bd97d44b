// Stand-in for Minecraft's NbtUtils: writes a block state as a tag holding its block's name.
package net.minecraft.nbt;

import net.minecraft.world.level.block.state.BlockState;

public final class NbtUtils {
	private NbtUtils() {
	}

	public static CompoundTag m_129202_(BlockState state) {
		CompoundTag tag = new CompoundTag();
		// Only Name is written; the game also writes a Properties tag for states that have
		// properties.
		tag.putString("Name", state.m_60734_().name());
		return tag;
	}
}
