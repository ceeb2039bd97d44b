/*
 * Makes two changes to the spline density function. First, mapAll returns this when the mapped
 * spline is the same object. Second, evaluation reuses pooled Point objects instead of allocating
 * one per call. The pool and a depth counter live on the current C2ME worker thread, or otherwise
 * in DensityScratch.fallback(). Each call claims the slot at the current depth, raises the depth
 * while the spline runs, and lowers it again in a finally block.
 */
package com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.density_function_identity;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.wellevo.fastchunkgen.base.common.util.C2MEForkJoinWorkerThreadFactory;
import com.wellevo.fastchunkgen.base.common.util.DensityScratch;

import java.util.Arrays;

import net.minecraft.util.CubicSpline;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(DensityFunctions.Spline.class)
public abstract class MixinSpline {

    @Shadow @Final private CubicSpline<DensityFunctions.Spline.Point, DensityFunctions.Spline.Coordinate> f_211702_;

    @WrapOperation(
            method = "mapAll",
            at = @At(value = "NEW", target = "(Lnet/minecraft/util/CubicSpline;)Lnet/minecraft/world/level/levelgen/DensityFunctions$Spline;")
    )
    private DensityFunctions.Spline fastchunkgen$keepUnchanged(
            CubicSpline<DensityFunctions.Spline.Point, DensityFunctions.Spline.Coordinate> spline,
            Operation<DensityFunctions.Spline> original
    ) {
        // The whole spline is checked by reference. A different spline object goes to the original
        // constructor.
        if (spline == this.f_211702_) {
            return (DensityFunctions.Spline) (Object) this;
        }
        return original.call(spline);
    }

    /**
     * @reason Pooled {@link DensityFunctions.Spline.Point} stack for the evaluation hot path.
     * Reuses Point objects, swapping the {@code context} field in place when the
     * FunctionContext changes.
     * <p>
     * C2ME fork-join workers keep their pool on the worker thread itself; any other thread uses
     * the pool from {@link DensityScratch#fallback()}. A depth counter gives nested spline
     * evaluations their own Point.
     */
    @Overwrite
    public double m_207386_(DensityFunction.FunctionContext context) {
        if (Thread.currentThread() instanceof C2MEForkJoinWorkerThreadFactory.C2MEForkJoinWorkerThread worker) {
            int depth = worker.splineDepth;
            Object[] pool = worker.splinePoints;

            // When the pool is full, the array doubles and is stored back on the worker so later
            // calls keep it; for example, length 4 at depth 4 grows to 8.
            if (depth >= pool.length) {
                pool = worker.splinePoints = Arrays.copyOf(pool, pool.length * 2);
            }

            DensityFunctions.Spline.Point point = (DensityFunctions.Spline.Point) pool[depth];

            // An empty slot gets a new Point that stays there for later calls at this depth. A
            // filled slot has its context replaced only when the new context differs by reference.
            if (point == null) {
                point = new DensityFunctions.Spline.Point(context);
                pool[depth] = point;
            } else if (point.f_224139_() != context) {
                ((ISplinePoint) (Object) point).fcg$setContext(context);
            }

            // Raising the depth before evaluating means a spline evaluated from inside this one
            // takes the next slot, for example the outer call at 0 and the nested one at 1, so the
            // outer Point's context is not overwritten.
            worker.splineDepth = depth + 1;

            try {
                return this.f_211702_.m_183321_(point);
            } finally {
                // The counter is restored in finally so that an exception still returns it to its
                // entry value; otherwise later calls would start at deeper slots.
                worker.splineDepth = depth;
            }
        }

        // Threads that are not C2ME workers follow the same steps against the fallback scratch
        // object.
        DensityScratch fallback = DensityScratch.fallback();
        int depth = fallback.splineDepth;
        Object[] pool = fallback.splinePoints;

        if (depth >= pool.length) {
            pool = fallback.splinePoints = Arrays.copyOf(pool, pool.length * 2);
        }

        DensityFunctions.Spline.Point point = (DensityFunctions.Spline.Point) pool[depth];

        if (point == null) {
            point = new DensityFunctions.Spline.Point(context);
            pool[depth] = point;
        } else if (point.f_224139_() != context) {
            ((ISplinePoint) (Object) point).fcg$setContext(context);
        }

        fallback.splineDepth = depth + 1;

        try {
            return this.f_211702_.m_183321_(point);
        } finally {
            fallback.splineDepth = depth;
        }
    }

}
