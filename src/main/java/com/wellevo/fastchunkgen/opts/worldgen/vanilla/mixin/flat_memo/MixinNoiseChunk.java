package com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.flat_memo;

import com.wellevo.fastchunkgen.opts.worldgen.vanilla.common.FlatColumnMemos;

import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(NoiseChunk.class)
public abstract class MixinNoiseChunk implements FlatColumnMemos.Chunk {
	@Unique private int fcg$flatCount; // one increment per FlatCache built
	@Unique private FlatColumnMemos fcg$flatMemos;
	
	@Inject(method = "<init>", at = @At("RETURN"))
	private void fcg$joinFlatColumnMemos(int cellCountXZ, RandomState random, int firstX, int firstZ, NoiseSettings settings, DensityFunctions.BeardifierOrMarker beardifier, NoiseGeneratorSettings generatorSettings, Aquifer.FluidPicker fluidPicker, Blender blender, CallbackInfo ci) {
		// only chunks generated without blending share column memos
		if (blender == Blender.m_190153_()) {
			// Otherwise fcg$flatMemos stays null, and every FlatCache of this chunk ends up with
			// NONE.
			this.fcg$flatMemos = FlatColumnMemos.of(random);
		}
	}
	
	@Override
	public int fcg$nextFlatIndex() {
		// Returns the count before incrementing, so the first FlatCache gets index 0. Caches built
		// in the same order in two chunks get the same indices.
		return this.fcg$flatCount++;
	}
	
	@Override
	public FlatColumnMemos fcg$flatColumnMemos() {
		// Null when the chunk was built with any other blender.
		return this.fcg$flatMemos;
	}
}
