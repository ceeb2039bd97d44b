/*
 * Tests DirectBlockStates against the vanilla block state codec. A two-section chunk is saved, and
 * each section's saved "block_states" tag must equal DirectBlockStates.encode of that section. It
 * must also hold the same block at every position as the codec's tag, even where the tags differ
 * because the palettes are ordered differently. A PalettedContainer subclass, or data holding an
 * id outside its palette, must make encode return null so the codec handles it. codec reads the
 * vanilla codec from a private static field.
 */
package com.wellevo.fastchunkgen.opts.chunkio.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.serialization.Codec;

import java.lang.reflect.Field;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;

import org.junit.jupiter.api.Test;

public class DirectBlockStatesTest {
	/**
	 * Saving writes the direct tag of every section, and it holds the codec's block at every
	 * position although the two palettes are ordered differently.
	 */
	@Test
	void savedSectionsHoldTheCodecsBlocks() throws Exception {
		// The chunk has two sections, as the size of the saved list shows.
		ProtoChunk chunk = new ProtoChunk(new ChunkPos(0, 0), 0, 32);
		// Stone is stored before dirt but lies above it; gravel, between them, stays in the
		// palette unused.
		chunk.m_6978_(new BlockPos(0, 15, 0), Blocks.STONE.m_49966_(), false);
		chunk.m_6978_(new BlockPos(5, 5, 5), Blocks.GRAVEL.m_49966_(), false);
		chunk.m_6978_(new BlockPos(5, 5, 5), Blocks.f_50016_.m_49966_(), false);
		chunk.m_6978_(new BlockPos(0, 0, 0), Blocks.DIRT.m_49966_(), false);
		// The section above stays all air: a single-entry palette and no data.

		ListTag sections = ChunkSerializer.write(null, chunk).m_128437_("sections", 10);
		assertEquals(2, sections.size());
		for (int i = 0; i < sections.size(); i++) {
			PalettedContainer<BlockState> states = chunk.m_183278_(i).getStates();
			CompoundTag saved = (CompoundTag) ((CompoundTag) sections.get(i)).m_128423_("block_states");
			// orElseThrow fails the test if the codec reports an error.
			CompoundTag codec = (CompoundTag) codec().encodeStart(NbtOps.f_128958_, states).result().orElseThrow();

			assertEquals(DirectBlockStates.encode(states), saved);
			// sameBlocks compares blocks position by position, not the tags themselves.
			assertTrue(DirectBlockStates.sameBlocks(saved, codec));
			// Only section 0 has a palette order that differs from the codec's; the all-air
			// section encodes identically.
			if (i == 0) assertNotEquals(codec, saved);
		}
	}

	/** A subclass, or an id outside the palette, is left to the codec. */
	@Test
	void containersItCannotReadGoToTheCodec() {
		BlockState air = Blocks.f_50016_.m_49966_();
		// Any subclass, even an empty anonymous one, is refused.
		assertNull(DirectBlockStates.encode(new PalettedContainer<>(Block.f_49791_, air) {
		}));

		PalettedContainer<BlockState> container = new PalettedContainer<>(Block.f_49791_, air);
		int[] ids = new int[4096];
		// Index 100 gets id 3, while the new container's palette holds only air.
		ids[100] = 3;
		// The 4-bit storage replaces the data but keeps the palette the container already had, so
		// id 3 has no entry.
		container.f_188032_ = new PalettedContainer.Data<>(new SimpleBitStorage(4, 4096, ids), container.f_188032_.f_188102_());
		assertNull(DirectBlockStates.encode(container));
	}

	@SuppressWarnings("unchecked")
	public static Codec<PalettedContainer<BlockState>> codec() throws ReflectiveOperationException {
		// The codec is a private static field, so it is read by reflection after setAccessible; a
		// null receiver works because the field is static.
		Field field = ChunkSerializer.class.getDeclaredField("f_188227_");
		field.setAccessible(true);
		return (Codec<PalettedContainer<BlockState>>) field.get(null);
	}
}
