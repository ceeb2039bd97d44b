package com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.interpolator_slices;

import com.wellevo.fastchunkgen.opts.worldgen.vanilla.common.InterpolatorSlices;
import com.wellevo.fastchunkgen.opts.worldgen.vanilla.common.SlicePool;

import net.minecraft.world.level.levelgen.NoiseChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

// the two source slices of a NoiseInterpolator are deferred to interpolation start:
// the constructor allocation is redirected away and the slices are taken from a
// thread-local pool instead, then given back when interpolation stops.
@Mixin(NoiseChunk.NoiseInterpolator.class)
public abstract class MixinNoiseInterpolator implements InterpolatorSlices {
	@Shadow double[][] f_188828_;
	@Shadow double[][] f_188829_;
	
	@Shadow
	private double[][] m_188854_(int yCells, int zCells) {
		throw new AssertionError();
	}
	
	@Redirect(method = "<init>", at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/world/level/levelgen/NoiseChunk$NoiseInterpolator;allocateSlice(II)[[D"))
	private double[][] fcg$deferSlice(NoiseChunk.NoiseInterpolator self, int yCells, int zCells) {
		// Both slices stay null until fcg$acquireSlices runs at interpolation start.
		return null;
	}
	
	@Override
	public void fcg$acquireSlices(int yCells, int zCells) {
		SlicePool pool = SlicePool.local();
		// A slice already held is kept, not replaced.
		if (this.f_188828_ == null) {
			this.f_188828_ = this.fcg$slice(pool, yCells, zCells);
		}
		if (this.f_188829_ == null) {
			this.f_188829_ = this.fcg$slice(pool, yCells, zCells);
		}
	}
	
	@Unique
	private double[][] fcg$slice(SlicePool pool, int yCells, int zCells) {
		// + 1 rows because noise cells end inclusively
		double[][] cells = pool.take(zCells + 1, yCells + 1);
		// A null from take falls back to the game's own allocation. That array is still given to
		// the pool on release.
		return cells != null ? cells : this.m_188854_(yCells, zCells);
	}
	
	@Override
	public void fcg$releaseSlices() {
		SlicePool pool = SlicePool.local();
		pool.give(this.f_188828_);
		pool.give(this.f_188829_);
		// Nulling drops this interpolator's reference to arrays the pool may hand to another
		// interpolator.
		this.f_188828_ = null;
		this.f_188829_ = null;
	}
}
