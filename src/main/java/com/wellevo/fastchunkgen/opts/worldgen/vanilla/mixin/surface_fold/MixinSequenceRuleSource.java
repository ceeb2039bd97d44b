package com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.surface_fold;

import com.wellevo.fastchunkgen.opts.worldgen.vanilla.common.SurfaceFold;

import java.util.List;

import net.minecraft.world.level.levelgen.SurfaceRules;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets {@link SurfaceFold} replace the rule built by
 * {@link net.minecraft.world.level.levelgen.SurfaceRules.SequenceRuleSource#apply}
 * with a folded one. The {@link SurfaceFold.Plan} is cached per rule source; when no
 * plan applies or the plan builds nothing, the original {@code apply} runs.
 */
@Mixin(SurfaceRules.SequenceRuleSource.class)
public abstract class MixinSequenceRuleSource {
	@Shadow
	@Final
	private List<SurfaceRules.RuleSource> f_189697_;

	/**
	 * Volatile so a plan stored by one thread is seen by others; if threads race, each may store a
	 * plan and the last write stays.
	 */
	@Unique private volatile SurfaceFold.Plan fcg$plan;

	@Inject(method = "apply(Lnet/minecraft/world/level/levelgen/SurfaceRules$Context;)Lnet/minecraft/world/level/levelgen/SurfaceRules$SurfaceRule;",
			at = @At("HEAD"), cancellable = true)
	private void fcg$skipByY(SurfaceRules.Context context, CallbackInfoReturnable<SurfaceRules.SurfaceRule> cir) {
		// Read once so the comparison below and the planFor call see the same value.
		SurfaceFold.Plan known = this.fcg$plan;
		SurfaceFold.Plan plan = SurfaceFold.planFor(this.f_189697_, context, known);
		if (plan == null) return;
		// Writes only when the plan changed, sparing a volatile store on every call.
		if (plan != known) this.fcg$plan = plan;
		SurfaceRules.SurfaceRule folded = plan.build(this.f_189697_, context);
		if (folded != null) cir.setReturnValue(folded);
	}
}
