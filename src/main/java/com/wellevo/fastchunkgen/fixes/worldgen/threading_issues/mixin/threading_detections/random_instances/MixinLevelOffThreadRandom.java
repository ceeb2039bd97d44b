/*
 * Makes Level.getRandom give any thread other than the one stored in f_46423_ its own per-thread
 * random source, while that thread, and levels whose f_46423_ is null, still get the original
 * result.
 */
package com.wellevo.fastchunkgen.fixes.worldgen.threading_issues.mixin.threading_detections.random_instances;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.RandomSupport;
import net.minecraft.world.level.levelgen.SingleThreadedRandomSource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Level.class)
public abstract class MixinLevelOffThreadRandom {

    @Shadow
    @Final
    private Thread f_46423_;

    /**
     * Static, so each thread gets one SingleThreadedRandomSource, seeded on first use from
     * RandomSupport.m_224599_ and shared by every Level that thread calls.
     */
    private static final ThreadLocal<RandomSource> fcg$offThreadRandom = ThreadLocal.withInitial(
            () -> new SingleThreadedRandomSource(RandomSupport.m_224599_()));

    /**
     * With require = 0, a missing getRandom target does not stop loading, and the method is simply
     * left unchanged.
     */
    @Inject(
            method = "getRandom",
            at = @At("HEAD"),
            cancellable = true,
            require = 0)
    private void fcg$safeOffThreadRandom(CallbackInfoReturnable<RandomSource> cir) {
        Thread owner = this.f_46423_;
        // Setting the return value cancels the rest of getRandom, while a null owner falls through
        // to the original code.
        if (owner != null && Thread.currentThread() != owner) {
            cir.setReturnValue(fcg$offThreadRandom.get());
        }
    }
}
