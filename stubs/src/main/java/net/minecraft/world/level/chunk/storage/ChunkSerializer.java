// Stand-in for Minecraft's ChunkSerializer: writes a chunk's position, status and sections, each
// section's block states through the block-state codec with NbtOps.
package net.minecraft.world.level.chunk.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;

public class ChunkSerializer {
	/** A block state as {"Name": its block's name}, the shape NbtUtils writes too. */
	private static final Codec<BlockState> BLOCK_STATE_CODEC = new Codec<>() {
		@Override
		public <T> DataResult<T> encodeStart(DynamicOps<T> ops, BlockState state) {
			// Writes Name only, where Minecraft's BlockState codec also writes non-default
			// Properties, so two states of one block save alike here.
			return DataResult.success(ops.createMap(Map.of("Name", ops.createString(state.m_60734_().name()))));
		}
	};

	private static final Codec<PalettedContainer<BlockState>> f_188227_ = PalettedContainer.codec(Block.f_49791_, BLOCK_STATE_CODEC);

	private ChunkSerializer() {
	}

	public static CompoundTag write(ServerLevel level, ChunkAccess chunk) {
		ChunkPos pos = chunk.m_7697_();
		CompoundTag tag = new CompoundTag();
		tag.putInt("xPos", pos.f_45578_);
		tag.putInt("zPos", pos.f_45579_);
		tag.putString("Status", chunk.m_6415_().toString());

		ListTag sections = new ListTag();
		LevelChunkSection[] all = chunk.getSections();
		for (int i = 0; i < all.length; i++) {
			CompoundTag section = new CompoundTag();
			// Written as an int; Minecraft writes Y as a byte.
			section.putInt("Y", chunk.m_151560_() + i);
			section.m_128365_("block_states", f_188227_.encodeStart(NbtOps.f_128958_, all[i].getStates()).result().orElseThrow());
			sections.add(section);
		}
		tag.m_128365_("sections", sections);
		return tag;
	}
}
