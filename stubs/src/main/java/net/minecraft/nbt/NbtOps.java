// Stand-in for Minecraft's NbtOps: the DynamicOps that builds NBT tags.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NbtOps implements DynamicOps<Tag> {
	public static final NbtOps f_128958_ = new NbtOps();

	private NbtOps() {
	}

	@Override
	public Tag createString(String value) {
		return new StringTag(value);
	}

	@Override
	public Tag createLongArray(long[] values) {
		return new LongArrayTag(values);
	}

	@Override
	public Tag createList(List<Tag> values) {
		ListTag list = new ListTag();
		list.addAll(values);
		return list;
	}

	@Override
	public Tag createMap(Map<String, Tag> entries) {
		return new CompoundTag(new HashMap<>(entries));
	}
}
