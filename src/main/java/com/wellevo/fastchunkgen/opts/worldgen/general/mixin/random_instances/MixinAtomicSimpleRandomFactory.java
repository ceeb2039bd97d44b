/*
 * Overwrites both factory methods of LegacyRandomSource.LegacyPositionalRandomFactory so each
 * returns a new SingleThreadedRandomSource, seeded from the position or the name combined with the
 * stored f_188586_ value by XOR.
 */
package com.wellevo.fastchunkgen.opts.worldgen.general.mixin.random_instances;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.SingleThreadedRandomSource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(LegacyRandomSource.LegacyPositionalRandomFactory.class)
public abstract class MixinAtomicSimpleRandomFactory implements PositionalRandomFactory {
    @Shadow
    @Final
    private long f_188586_;

    @Override
    @Overwrite
    public RandomSource m_213715_(int x, int y, int z) {
        long pos = Mth.m_14130_(x, y, z);
        // Equal coordinates give the same seed, so every call at one position starts an identical
        // sequence.
        long seed = pos ^ this.f_188586_;
        return new SingleThreadedRandomSource(seed);
    }

    @Overwrite
    public RandomSource m_214111_(String name) {
        int hash = name.hashCode();
        // The int hash is sign-extended before the XOR, so a negative hash also flips the upper 32
        // bits of f_188586_.
        return new SingleThreadedRandomSource(hash ^ this.f_188586_);
    }
}
