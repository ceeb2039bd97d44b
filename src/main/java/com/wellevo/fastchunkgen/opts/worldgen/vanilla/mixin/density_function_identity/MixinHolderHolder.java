package com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.density_function_identity;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Unwraps holder indirection when a {@link NoiseChunk} maps the density graph.
 */
@Mixin(DensityFunctions.HolderHolder.class)
public abstract class MixinHolderHolder {

    @Shadow @Final private Holder<DensityFunction> f_208636_;

    /**
     * @reason When the visitor is a {@link NoiseChunk}, return the mapped density directly
     * instead of wrapping it in a fresh holder. Any other visitor gets a new holder around a
     * {@link Holder.Direct} of the mapped density, passed through the visitor.
     */
    @Overwrite
    public DensityFunction m_207456_(DensityFunction.Visitor visitor) {
        // The held density is mapped first, on every path, whatever the visitor is.
        DensityFunction mapped = f_208636_.m_203334_().m_207456_(visitor);
        if (visitor instanceof NoiseChunk) {
            return mapped;
        }
        // Other visitors always get a new HolderHolder, even when mapped is unchanged, and that
        // holder goes through the visitor once more.
        return visitor.m_214017_(new DensityFunctions.HolderHolder(new Holder.Direct<>(mapped)));
    }

}
