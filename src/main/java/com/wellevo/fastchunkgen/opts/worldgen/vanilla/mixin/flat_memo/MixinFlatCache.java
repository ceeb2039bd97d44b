package com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.flat_memo;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.wellevo.fastchunkgen.opts.worldgen.vanilla.common.FlatColumnMemos;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.world.level.levelgen.NoiseChunk$FlatCache")
public abstract class MixinFlatCache {
	@Unique private NoiseChunk fcg$outer;
	@Unique private int fcg$index;
	@Unique private FlatColumnMemos.Memo fcg$memo; // fetched lazily on the first compute
	
	@Inject(method = "<init>", at = @At("RETURN"))
	private void fcg$numberFlatCache(NoiseChunk outer, DensityFunction wrapped, boolean fill, CallbackInfo ci) {
		fcg$outer = outer;
		fcg$index = ((FlatColumnMemos.Chunk) outer).fcg$nextFlatIndex(); // numbered in construction order
	}
	
	@WrapOperation(method = "compute", at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/world/level/levelgen/DensityFunction;compute(Lnet/minecraft/world/level/levelgen/DensityFunction$FunctionContext;)D"))
	private double fcg$rememberOutsideColumn(DensityFunction wrapped, DensityFunction.FunctionContext context, Operation<Double> original) {
		FlatColumnMemos.Memo memo = this.fcg$memo;
		if (memo == null) {
			FlatColumnMemos memos = ((FlatColumnMemos.Chunk) fcg$outer).fcg$flatColumnMemos();
			// A chunk without memos gets NONE in place of null, so this branch runs once per
			// cache.
			memo = fcg$memo = memos == null ? FlatColumnMemos.NONE
					: memos.memo(fcg$index, ((DensityFunctions.MarkerOrMarked) this).m_207056_());
		}
		// The chunk itself as context goes straight to the wrapped function; only other contexts
		// are remembered per (x, z) column.
		if (context == fcg$outer || !memo.active()) {
			return original.call(wrapped, context);
		}
		
		int x = context.m_207115_();
		int z = context.m_207113_();
		double remembered = memo.find(x, z);
		// NaN from find means no entry, so a computed NaN is never served from the memo and is
		// recomputed on every call.
		if (Double.isNaN(remembered)) {
			double value = original.call(wrapped, context);
			memo.put(x, z, value);
			return value;
		}
		// When checking, the game's value is still computed and passed to checked with the
		// remembered one, and checked's result is returned.
		return memo.shouldCheck() ? memo.checked(remembered, original.call(wrapped, context), x, z) : remembered;
	}
}
