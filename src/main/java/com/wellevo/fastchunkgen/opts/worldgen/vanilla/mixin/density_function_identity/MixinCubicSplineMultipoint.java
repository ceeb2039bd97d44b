package com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.density_function_identity;

import java.util.List;

import net.minecraft.util.CubicSpline;
import net.minecraft.util.ToFloatFunction;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Returns the same instance when nothing under the multipoint changes.
 * <p>
 * Otherwise the multipoint is rebuilt through vanilla's factory with the mapped coordinate and
 * values.
 */
@Mixin(CubicSpline.Multipoint.class)
public abstract class MixinCubicSplineMultipoint<C, I extends ToFloatFunction<C>> {

    @Shadow @Final private I f_184319_;
    @Shadow @Final private float[] f_184320_;
    @Shadow @Final private List<CubicSpline<C, I>> f_184321_;
    @Shadow @Final private float[] f_184322_;

    /**
     * This body never runs because calls are bound to the target's own static factory.
     */
    @Shadow
    static <C, I extends ToFloatFunction<C>> CubicSpline.Multipoint<C, I> m_216143_(
            I coordinate, float[] locations, List<CubicSpline<C, I>> values, float[] derivatives) {
        throw new AssertionError();
    }

    /**
     * @reason Single-pass {@code CoordinateVisitor} mapping. Skip the rebuild when neither the
     * coordinate nor any contained value changed identity.
     */
    @Overwrite
    public CubicSpline<C, I> m_211396_(CubicSpline.CoordinateVisitor<I> visitor) {
        I mappedCoordinate = visitor.m_216122_(this.f_184319_);
        List<CubicSpline<C, I>> values = this.f_184321_;
        int valueCount = values.size();

        // Lazy snapshot: only convert the List to an Object[] on the first change.
        // The common case (no value changes identity) skips the snapshot entirely.
        Object[] mapped = null;
        for (int i = 0; i < valueCount; i++) {
            CubicSpline<C, I> value = values.get(i);
            CubicSpline<C, I> result = value.m_211396_(visitor);
            if (mapped == null && result != value) {
                // toArray copies every value, so slots before i keep their unchanged originals and
                // only later slots are overwritten. For [a, b, c] where only b maps to b', the
                // snapshot at i=1 ends as [a, b', c].
                mapped = values.toArray();
            }
            if (mapped != null) {
                mapped[i] = result;
            }
        }

        if (mapped == null && mappedCoordinate == this.f_184319_) {
            return (CubicSpline<C, I>) (Object) this;
        }
        // List.of rejects null elements, so no value may map to null once a snapshot exists.
        List<CubicSpline<C, I>> newValues = mapped == null ? values : (List<CubicSpline<C, I>>) (List<?>) List.of(mapped);
        // locations and derivatives are passed as the same arrays.
        return m_216143_(mappedCoordinate, this.f_184320_, newValues, this.f_184322_);
    }

}
