/*
 * Wraps the Codec.encodeStart call in ChunkSerializer.write, so that block-state paletted
 * containers encoded to NBT come from DirectBlockStates.encode instead of the vanilla codec. When
 * ShortcutVerify is enabled or the section is sampled, the vanilla tag is built as well and
 * compared block by block; a mismatch switches the direct path off and writes the vanilla result.
 */
package com.wellevo.fastchunkgen.opts.chunkio.mixin.direct_block_states;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.wellevo.fastchunkgen.opts.chunkio.common.DirectBlockStates;
import com.wellevo.fastchunkgen.opts.worldgen.vanilla.common.ShortcutVerify;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ChunkSerializer.class)
public abstract class MixinChunkSerializer {

	@Shadow
	@Final
	private static Codec<PalettedContainer<BlockState>> f_188227_;

	@WrapOperation(
			method = "write",
			at = @At(value = "INVOKE", target = "Lcom/mojang/serialization/Codec;encodeStart(Lcom/mojang/serialization/DynamicOps;Ljava/lang/Object;)Lcom/mojang/serialization/DataResult;", remap = false)
	)
	private static DataResult<?> fcg$directBlockStates(Codec<?> codec, DynamicOps<?> ops, Object input, Operation<DataResult<?>> original) {
		// Identity checks let every other encodeStart call in write, and any non-NBT ops, pass
		// through unchanged.
		if (codec == f_188227_ && ops == NbtOps.f_128958_ && input instanceof PalettedContainer<?> container) {
			CompoundTag direct = DirectBlockStates.encode((PalettedContainer<BlockState>) container);
			// A null result means the direct path is off, or this container cannot be handled
			// directly.
			if (direct != null) {
				// When verifying or sampling, build the vanilla tag too and fall back to it on a mismatch.
				if (ShortcutVerify.ENABLED || DirectBlockStates.shouldCompare()) {
					DataResult<?> vanilla = original.call(codec, ops, input);
					// An error result gives a null tag, which counts as a mismatch.
					Object tag = vanilla.result().orElse(null);
					boolean same = tag instanceof CompoundTag t && DirectBlockStates.sameBlocks(direct, t);

					// Matching and mismatching sections are both recorded.
					if (ShortcutVerify.ENABLED) ShortcutVerify.BLOCK_STATES.record(same, tag);
					if (!same) {
						// The switch stays on, so all later sections skip the direct encoding.
						DirectBlockStates.switchOff();
						return vanilla;
					}
				}

				return DataResult.success(direct);
			}
		}

		return original.call(codec, ops, input);
	}
}
