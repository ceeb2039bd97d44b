/*
 * Lets callers skip beardifier work far from any rigid piece or jigsaw junction. On first use,
 * fcg$bound walks both iterators once and records one expanded box per relevant entry, plus the
 * union of all boxes. fcg$zeroIn tests a whole cuboid against these boxes. The redirect in compute
 * makes every hasNext check report false for samples outside the union, so both loops end at once.
 * The box array, its count and the union bounds are shared by both entry points, and a null array
 * means they are not built yet.
 */
package com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.beardifier;

import com.wellevo.fastchunkgen.opts.worldgen.vanilla.common.CellBounds;

import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import java.util.Arrays;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(Beardifier.class)
public abstract class MixinBeardifier implements CellBounds.BeardBounds {
    @Shadow @Final protected ObjectListIterator<Beardifier.Rigid> f_158065_;
    @Shadow @Final protected ObjectListIterator<JigsawJunction> f_158066_;

    /**
     * MAX/MIN start values let the first include set each bound; with no boxes each min exceeds
     * its max, so every query lies outside and counts as empty.
     */
    @Unique private int fcg$minX = Integer.MAX_VALUE, fcg$minY = Integer.MAX_VALUE, fcg$minZ = Integer.MAX_VALUE;
    @Unique private int fcg$maxX = Integer.MIN_VALUE, fcg$maxY = Integer.MIN_VALUE, fcg$maxZ = Integer.MIN_VALUE;
    /**
     * Stays null until fcg$bound runs, so it doubles as the built flag checked at both entry
     * points.
     */
    @Unique private int[] fcg$boxes;
    @Unique private int fcg$boxCount;

    // collects the boxes outside of which compute() contributes nothing
    @Unique private void fcg$bound() {
        // six ints per box: min x/y/z then max x/y/z, each piece expanded by 12 blocks on every side
        fcg$boxes = new int[24];
        // One unbounded box makes every query overlap, so zeroIn returns false and compute runs
        // its loops as usual.
        if (!CellBounds.onlyVanillaBeardTerms((Beardifier) (Object) this)) {
            fcg$include(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
            return;
        }
        // plain bounding boxes with a known adjustment get a tight box reaching down to the ground level;
        // anything else is treated as unbounded
        while (f_158065_.hasNext()) {
            Beardifier.Rigid rigid = f_158065_.next();
            TerrainAdjustment adjustment = rigid.f_223945_();
            if (adjustment == TerrainAdjustment.NONE) continue;
            BoundingBox box = rigid.f_223944_();
            // A BoundingBox subclass, or an adjustment outside these three, adds an unbounded box.
            if (box.getClass() != BoundingBox.class
                    || (adjustment != TerrainAdjustment.BURY && adjustment != TerrainAdjustment.BEARD_THIN && adjustment != TerrainAdjustment.BEARD_BOX)) {
                fcg$include(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
                continue;
            }
            // The sum is taken as long so it cannot overflow int. For a box read as y 64 to 80
            // with offset -4, groundY is 60 and the stored span is 48 to 92.
            long groundY = (long) box.m_162396_() + rigid.f_223946_();
            fcg$include(box.m_162395_() - 12L, Math.min(groundY, box.m_162396_()) - 12L, box.m_162398_() - 12L,
                    box.m_162399_() + 12L, Math.max(groundY, box.m_162400_()) + 12L, box.m_162401_() + 12L);
        }
        // fastutil's back(n) stops at the list start, so this rewinds fully and compute later
        // iterates every element.
        f_158065_.back(Integer.MAX_VALUE);
        while (f_158066_.hasNext()) {
            JigsawJunction junction = f_158066_.next();
            // Each junction adds a 25-block cube centred on its point.
            fcg$include(junction.m_210252_() - 12L, junction.m_210257_() - 12L, junction.m_210258_() - 12L,
                    junction.m_210252_() + 12L, junction.m_210257_() + 12L, junction.m_210258_() + 12L);
        }
        f_158066_.back(Integer.MAX_VALUE);
    }

    @Unique private void fcg$include(long sx, long sy, long sz, long ex, long ey, long ez) {
        // The array starts at 24 ints (four boxes); the fifth box finds at = 24 and doubles it to
        // 48.
        int at = fcg$boxCount++ * 6;
        if (at == fcg$boxes.length) {
            fcg$boxes = Arrays.copyOf(fcg$boxes, at * 2);
        }
        int[] b = fcg$boxes;
        // Clamping in long before the cast keeps a coordinate minus 12 from wrapping past the int
        // range; unbounded boxes pass through unchanged.
        b[at] = (int) Math.max(Integer.MIN_VALUE, sx);
        b[at + 1] = (int) Math.max(Integer.MIN_VALUE, sy);
        b[at + 2] = (int) Math.max(Integer.MIN_VALUE, sz);
        b[at + 3] = (int) Math.min(Integer.MAX_VALUE, ex);
        b[at + 4] = (int) Math.min(Integer.MAX_VALUE, ey);
        b[at + 5] = (int) Math.min(Integer.MAX_VALUE, ez);
        fcg$minX = Math.min(fcg$minX, b[at]);
        fcg$minY = Math.min(fcg$minY, b[at + 1]);
        fcg$minZ = Math.min(fcg$minZ, b[at + 2]);
        fcg$maxX = Math.max(fcg$maxX, b[at + 3]);
        fcg$maxY = Math.max(fcg$maxY, b[at + 4]);
        fcg$maxZ = Math.max(fcg$maxZ, b[at + 5]);
    }

    @Override
    public boolean fcg$zeroIn(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        if (fcg$boxes == null) fcg$bound();
        // Quick reject against the union; bounds are inclusive on both ends.
        if (maxX < fcg$minX || minX > fcg$maxX || maxY < fcg$minY || minY > fcg$maxY
                || maxZ < fcg$minZ || minZ > fcg$maxZ) return true;
        int[] b = fcg$boxes;
        int end = fcg$boxCount * 6;
        // Any single box overlapping on all three axes means the cuboid may be affected.
        for (int at = 0; at < end; at += 6) {
            if (maxX >= b[at] && minX <= b[at + 3] && maxY >= b[at + 1] && minY <= b[at + 4]
                    && maxZ >= b[at + 2] && minZ <= b[at + 5]) return false;
        }
        return true;
    }

    // skips compute()'s loops for samples outside the overall bounds
    @Redirect(method = "compute", at = @At(value = "INVOKE", target = "Lit/unimi/dsi/fastutil/objects/ObjectListIterator;hasNext()Z", remap = false))
    private boolean fcg$outsideBounds(ObjectListIterator<?> iterator, DensityFunction.FunctionContext context) {
        int x = context.m_207115_(), y = context.m_207114_(), z = context.m_207113_();
        if (fcg$boxes == null) fcg$bound();
        if (x < fcg$minX || x > fcg$maxX || y < fcg$minY || y > fcg$maxY
                || z < fcg$minZ || z > fcg$maxZ) return false;
        return iterator.hasNext();
    }
}
