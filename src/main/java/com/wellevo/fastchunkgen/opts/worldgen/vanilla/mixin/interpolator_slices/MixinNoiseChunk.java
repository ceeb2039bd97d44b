package com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.interpolator_slices;

import com.wellevo.fastchunkgen.opts.worldgen.vanilla.common.InterpolatorSlices;

import java.util.List;

import net.minecraft.world.level.levelgen.NoiseChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(NoiseChunk.class)
public abstract class MixinNoiseChunk {
	@Shadow @Final private List<NoiseChunk.NoiseInterpolator> f_188725_;
	@Shadow @Final int f_188718_;
	@Shadow @Final int f_188719_;
	
	// slices are acquired before the first cell column is filled
	@Inject(method = "initializeForFirstCellX", at = @At("HEAD"))
	private void fcg$acquireSlices(CallbackInfo ci) {
		// Acquiring skips slices an interpolator already holds, so a repeated call takes nothing
		// new.
		List<NoiseChunk.NoiseInterpolator> interpolators = this.f_188725_;
		for (int i = 0, n = interpolators.size(); i < n; i++) {
			((InterpolatorSlices) interpolators.get(i)).fcg$acquireSlices(this.f_188719_, this.f_188718_);
		}
	}
	
	@Inject(method = "stopInterpolation", at = @At("TAIL"))
	private void fcg$releaseSlices(CallbackInfo ci) {
		// Runs after stopInterpolation's own work. The pool is per thread, so this must run on the
		// thread that acquired the slices.
		List<NoiseChunk.NoiseInterpolator> interpolators = this.f_188725_;
		for (int i = 0, n = interpolators.size(); i < n; i++) {
			((InterpolatorSlices) interpolators.get(i)).fcg$releaseSlices();
		}
	}
}
