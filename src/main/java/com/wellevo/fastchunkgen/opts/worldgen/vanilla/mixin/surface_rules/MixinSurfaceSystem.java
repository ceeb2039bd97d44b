package com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.surface_rules;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalBooleanRef;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;
import com.wellevo.fastchunkgen.opts.worldgen.vanilla.common.ReusableSurfaceRules;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.SurfaceSystem;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reuses the {@link SurfaceRules.Context} and the surface rule tree built from it across
 * calls of {@code buildSurface} and {@code topMaterial}. A pooled entry is taken when it
 * matches the rule source, random state and generation context, repointed to the current
 * call, and handed back to the pool when the method finishes; otherwise a fresh tree is
 * built and pooled afterwards.
 */
@Mixin(SurfaceSystem.class)
public class MixinSurfaceSystem {
	// the surface system is used from several threads at once, so each call takes its own
	// entry from a lock-free queue and no entry is ever shared between concurrent calls
	@Unique private final ConcurrentLinkedQueue<ReusableSurfaceRules> fcg$reusableRules = new ConcurrentLinkedQueue<>();

	/**
	 * Runs at HEAD so the flag is set before the apply call that the wrapper below intercepts.
	 */
	@Inject(method = "buildSurface", at = @At("HEAD"))
	private void fcg$checkPerChunkPruning(CallbackInfo ci, @Share("fcg$pruned") LocalBooleanRef pruned) {
		// read once per call so the wrapper below decides consistently whether to bypass reuse
		pruned.set(ReusableSurfaceRules.hasModernFixPossibleBiomes());
	}

	/**
	 * Whatever this returns is the rule tree buildSurface goes on to use; the entry is also stored
	 * in the shared ref so the TAIL hook can pool it.
	 */
	@WrapOperation(
			method = "buildSurface",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/levelgen/SurfaceRules$RuleSource;apply(Ljava/lang/Object;)Ljava/lang/Object;")
	)
	private Object fcg$reuseRules(
			SurfaceRules.RuleSource ruleSource, Object contextObj, Operation<Object> original,
			@Local(argsOnly = true) RandomState randomState,
			@Local(argsOnly = true) WorldGenerationContext generationContext,
			@Local(ordinal = 0) LocalRef<SurfaceRules.Context> contextRef,
			@Share("fcg$reusableRules") LocalRef<ReusableSurfaceRules> reusableRef,
			@Share("fcg$pruned") LocalBooleanRef pruned
	) {
		// with ModernFix's biome pruning active, run the original untouched
		if (pruned.get()) return original.call(ruleSource, contextObj);

		SurfaceRules.Context freshContext = (SurfaceRules.Context) contextObj;
		// poll removes the entry from the queue, so no other call can hold it until it is offered
		// back; an empty queue gives null.
		ReusableSurfaceRules reusable = fcg$reusableRules.poll();
		if (reusable != null) {
			if (reusable.matches(ruleSource, randomState, generationContext)) {
				// repoint the pooled context to this call and make the method use it
				reusable.repoint(freshContext);
				// contextRef is buildSurface's first Context local; swapping it makes the rest of the
				// method read the pooled context instead of the fresh one.
				contextRef.set(reusable.context());
			} else {
				// a mismatched entry is dropped and replaced by a freshly built one
				reusable = new ReusableSurfaceRules(
						ruleSource, randomState, generationContext, freshContext,
						(SurfaceRules.SurfaceRule) original.call(ruleSource, freshContext)
				);
			}
		} else {
			// Nothing pooled: build the tree normally from the fresh context; the entry joins the
			// pool at TAIL.
			reusable = new ReusableSurfaceRules(
					ruleSource, randomState, generationContext, freshContext,
					(SurfaceRules.SurfaceRule) original.call(ruleSource, freshContext)
			);
		}
		// Set on every path except the pruned one, so the TAIL hook pools exactly the entry taken
		// or built here.
		reusableRef.set(reusable);
		return reusable.rule();
	}

	/**
	 * TAIL is not reached when buildSurface throws; in that case the entry is not offered back and
	 * the pool loses it.
	 */
	@Inject(method = "buildSurface", at = @At("TAIL"))
	private void fcg$returnRules(CallbackInfo ci,
			@Share("fcg$reusableRules") LocalRef<ReusableSurfaceRules> reusableRef) {
		ReusableSurfaceRules reusable = reusableRef.get();
		// Null when pruning bypassed reuse, or when the apply call never ran.
		if (reusable != null) {
			// give the entry back for the next call on this (or another) thread
			reusable.release();
			fcg$reusableRules.offer(reusable);
		}
	}

	// topMaterial builds a fresh Context per call; reuse a pooled one when it matches,
	// otherwise fall through to the original constructor
	@WrapOperation(
			method = "topMaterial",
			at = @At(value = "NEW", target = "Lnet/minecraft/world/level/levelgen/SurfaceRules$Context;")
	)
	private SurfaceRules.Context fcg$reuseTopMaterialContext(
			SurfaceSystem surfaceSystem, RandomState randomState, ChunkAccess chunk,
			NoiseChunk noiseChunk, Function<BlockPos, Holder<Biome>> biomeGetter, Registry<Biome> biomeRegistry,
			WorldGenerationContext generationContext, Operation<SurfaceRules.Context> original,
			@Local(argsOnly = true) SurfaceRules.RuleSource ruleSource,
			@Share("fcg$topMaterialRules") LocalRef<ReusableSurfaceRules> reusableRef
	) {
		// A polled entry that does not match is not offered back here; it is dropped and the
		// original constructor runs.
		ReusableSurfaceRules reusable = fcg$reusableRules.poll();
		if (reusable != null) {
			if (reusable.matches(ruleSource, randomState, generationContext)) {
				// Repoints from the constructor arguments, since no Context has been built yet for
				// this call.
				reusable.repoint(chunk, noiseChunk, biomeGetter, generationContext);
				reusableRef.set(reusable);
				return reusable.context();
			}
		}
		// reusableRef stays null on this path, which tells the apply wrapper to build and store a
		// new entry.
		return original.call(surfaceSystem, randomState, chunk, noiseChunk, biomeGetter, biomeRegistry, generationContext);
	}

	// without a reused entry, build the rule tree normally and pool it afterwards
	@WrapOperation(
			method = "topMaterial",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/levelgen/SurfaceRules$RuleSource;apply(Ljava/lang/Object;)Ljava/lang/Object;")
	)
	private Object fcg$reuseTopMaterialRules(
			SurfaceRules.RuleSource ruleSource, Object contextObj, Operation<Object> original,
			@Share("fcg$topMaterialRules") LocalRef<ReusableSurfaceRules> reusableRef
	) {
		// Non-null only when the constructor wrapper handed out a pooled context.
		ReusableSurfaceRules reusable = reusableRef.get();
		if (reusable == null) {
			SurfaceRules.Context freshContext = (SurfaceRules.Context) contextObj;
			ISurfaceRulesContext accessor = (ISurfaceRulesContext) (Object) freshContext;
			// Matching keys are read back from the context the original constructor just built.
			reusable = new ReusableSurfaceRules(
					ruleSource, accessor.fcg$getRandomState(), accessor.fcg$getGenerationContext(),
					freshContext, (SurfaceRules.SurfaceRule) original.call(ruleSource, freshContext)
			);
			reusableRef.set(reusable);
		}
		return reusable.rule();
	}

	// hand the entry back to the pool
	@Inject(method = "topMaterial", at = @At("RETURN"))
	private void fcg$returnTopMaterialRules(CallbackInfoReturnable<?> cir,
			@Share("fcg$topMaterialRules") LocalRef<ReusableSurfaceRules> reusableRef) {
		ReusableSurfaceRules reusable = reusableRef.get();
		if (reusable != null) {
			reusable.release();
			this.fcg$reusableRules.offer(reusable);
		}
	}

}
