/*
 * Intercepts findValueIndex before it runs and answers from a FlatClimateTree built lazily on
 * first use. A list whose class is not exactly ParameterList, or whose tree cannot be built, is
 * marked unsupported and always falls through. Lookups use the tree until ShortcutVerify reports a
 * mismatch.
 */
package com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.climate;

import com.wellevo.fastchunkgen.opts.worldgen.vanilla.common.FlatClimateTree;
import com.wellevo.fastchunkgen.opts.worldgen.vanilla.common.ShortcutVerify;
import com.mojang.datafixers.util.Pair;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Climate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Answers climate lookups from a flat tree built once per list, checking the result against the
// vanilla search either always (verification enabled) or on a random sample of calls.
@Mixin(Climate.ParameterList.class)
public abstract class MixinParameterList<T> {
    /**
     * Stored in fcg$flat so an unsupported list skips the build on later calls.
     */
    @Unique private static final Object FCG$UNSUPPORTED = new Object();
    /**
     * Volatile so the unsynchronized read in fcg$flatSearch sees the value published by the
     * synchronized builder.
     */
    @Unique private volatile Object fcg$flat;

    @Inject(method = "findValueIndex(Lnet/minecraft/world/level/biome/Climate$TargetPoint;)Ljava/lang/Object;", at = @At("HEAD"), cancellable = true)
    private void fcg$flatSearch(Climate.TargetPoint target, CallbackInfoReturnable<T> cir) {
        Object flat = fcg$flat;
        if (flat == null) flat = fcg$buildFlat();
        // Returning without a value lets the target method run normally.
        if (flat == FCG$UNSUPPORTED) return;
        // once a mismatch has been seen, leave every lookup to the vanilla search
        if (ShortcutVerify.CLIMATE.broken()) return;
        T found = (T) ((FlatClimateTree) flat).find(target);
        if (ShortcutVerify.ENABLED) {
            Climate.ParameterList<T> self = (Climate.ParameterList<T>) (Object) this;
            T brute = self.m_204254_(target);
            // a different value with equal fitness still counts as a match
            ShortcutVerify.CLIMATE.record(found == brute || fcg$fitness(self, found, target) == fcg$fitness(self, brute, target), target);
        } else if (ThreadLocalRandom.current().nextInt(4096) == 0) {
            Climate.ParameterList<T> self = (Climate.ParameterList<T>) (Object) this;
            T brute = self.m_204254_(target);
            // A mismatch needs both different values and different fitness.
            if (found != brute && fcg$fitness(self, found, target) != fcg$fitness(self, brute, target)) {
                ShortcutVerify.CLIMATE.broke(target);
                // This call returns the brute result; later calls return early at the broken()
                // check.
                cir.setReturnValue(brute);
                return;
            }
        }
        cir.setReturnValue(found);
    }

    // lowest fitness of any parameter point mapped to value
    @Unique private static <T> long fcg$fitness(Climate.ParameterList<T> list, T value, Climate.TargetPoint target) {
        // Stays Long.MAX_VALUE when no pair maps to value, so two such values compare equal.
        long best = Long.MAX_VALUE;
        for (Pair<Climate.ParameterPoint, T> pair : list.m_186850_()) {
            if (pair.getSecond() != value) continue;
            Climate.ParameterPoint p = pair.getFirst();
            // Adds six terms comparing each parameter with its matching target coordinate and one
            // from the point's last field.
            long f = Mth.m_184643_(p.f_186863_().m_186825_(target.f_187003_()))
                    + Mth.m_184643_(p.f_186864_().m_186825_(target.f_187004_()))
                    + Mth.m_184643_(p.f_186865_().m_186825_(target.f_187005_()))
                    + Mth.m_184643_(p.f_186866_().m_186825_(target.f_187006_()))
                    + Mth.m_184643_(p.f_186867_().m_186825_(target.f_187007_()))
                    + Mth.m_184643_(p.f_186868_().m_186825_(target.f_187008_()))
                    + Mth.m_184643_(p.f_186869_());
            if (f < best) best = f;
        }
        return best;
    }

    /**
     * Synchronized with a recheck, so concurrent first calls build once.
     */
    @Unique private synchronized Object fcg$buildFlat() {
        if (fcg$flat == null) {
            FlatClimateTree tree = ((Object) this).getClass() == Climate.ParameterList.class
                    ? FlatClimateTree.build((Climate.ParameterList<T>) (Object) this) : null;
            fcg$flat = tree != null ? tree : FCG$UNSUPPORTED;
        }
        return fcg$flat;
    }
}
