package com.wellevo.fastchunkgen.opts.worldgen.vanilla.common;

import com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.fill.ICacheAllInCell;
import com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.fill.ICacheOnce;
import com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.fill.INoiseInterpolator;

import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.util.CubicSpline;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;

import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

/** Bounds a density function over a whole noise cell with interval arithmetic, so that cells
 *  which are uniformly air or solid can be recognised without interpolating every block.
 *  The density function is walked as an expression tree: every recognised leaf is bounded over
 *  the cell and the bounds are combined up to the root. Caches are folded into the function they
 *  cache, and anything not recognised is unbounded. */
public final class CellBounds {
    public static final int NORMAL = 0;
    public static final int AIR = 1;
    public static final int SOLID = 2;

    /** Lets a chunk whose cells are all air above some height skip them. */
    public interface HighAir {
        /** Whether these cells are all air. */
        boolean fcg$allHighAir(int x0, int z0, int minY, int cellHeight, int cellCountY);

        /** Reports a cell that was skipped instead of interpolated. */
        void fcg$skippedCell(boolean next, int cellX, int cellY, int cellZ);
    }

    /** Implemented by the beardifier for the beard bound. */
    public interface BeardBounds {
        /** True when the beardifier's contribution is exactly 0 over this whole block range. */
        boolean fcg$zeroIn(int minX, int minY, int minZ, int maxX, int maxY, int maxZ);
    }

    /** Names the fast interpolators use to sort and classify cells. */
    public interface Cells {
        /** Starts sorting the cells about to be filled. */
        void fcg$beginCellSorting(boolean start);

        /** The classification mode of the current cell. */
        int fcg$cellMode();

        /** Whether the cells have been filled. */
        boolean fcg$cellsFilled();

        /** Whether the cells are currently being filled. */
        boolean fcg$filling();

        /** The interpolator's cell span. */
        int fcg$cellWidth();
        int fcg$cellHeight();

        /** The cell interpolator's current output. */
        BlockState fcg$interpolatedState();
    }

    /** The interval bound of one subtree, recomputed for each cell by {@link #eval}. */
    public static abstract class Node {
        /**
         * A bound of negative to positive infinity means nothing is known. Values are valid only
         * after eval has run for the current cell.
         */
        public double lo;
        public double hi;

        /** Bounds this subtree over the cell. */
        public abstract void eval(int cellY, int cellZ, int minX, int minY, int minZ);
    }

    private CellBounds() {}

    private static final Field[] UNKNOWN_BEARD_TERMS = new Field[0];
    private static final Set<String> KNOWN_BEARD_MIXINS = Set.of("com.yungnickyoung.minecraft.yungsapi.mixin.BeardifierMixin",
            "com.craisinlord.integrated_api.mixins.structures.BeardifierMixin",
            "com.finndog.moogs_structures.mixins.terrainadaptation.BeardifierMixin",
            "com.finderfeed.fdbosses.mixin.BeardifierMixin", "io.redspace.ironsspellbooks.mixin.BeardifierMixin");
    private static final Set<String> VANILLA_BEARD_TERMS = Set.of("pieceIterator", "junctionIterator", "f_158065_",
            "f_158066_");

    /** The iterator fields other mods added to the beardifier, found once; {@link #UNKNOWN_BEARD_TERMS}
     *  when the beardifier was changed in a way that cannot be checked. */
    private static volatile Field[] foreignBeardTerms;

    // A record's component fields in declaration order, or none when they cannot be matched.
    static final ClassValue<Field[]> COMPONENTS = new ClassValue<>() {
        @Override
        protected Field[] computeValue(Class<?> type) {
            // getRecordComponents gives null for a class that is not a record.
            RecordComponent[] comps = type.getRecordComponents();
            if (comps == null) {
                return new Field[0];
            }
            Field[] out = new Field[comps.length];
            int index = 0;
            // getDeclaredFields has no guaranteed order, so each field's type is checked against
            // the component at the same position. Any mismatch gives no fields at all.
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                // Instance fields beyond the component count are ignored.
                if (index == out.length) {
                    break;
                }
                if (field.getType() != comps[index].getType()) {
                    return new Field[0];
                }
                field.setAccessible(true);
                out[index++] = field;
            }
            // Fewer instance fields than components also gives no fields.
            return index == out.length ? out : new Field[0];
        }
    };

    public static final double MARGIN = 1.0E-6;

    private static final String DENSITY_FUNCTIONS = "net.minecraft.world.level.levelgen.DensityFunctions$";
    private static final String FLAT_CACHE = "net.minecraft.world.level.levelgen.NoiseChunk$FlatCache";
    private static final String SPECIAL_3D = "com.wellevo.lithoform.bowl.Special3D";

    /** Special3D's plain test, or null when that class is not present. */
    private static final MethodHandle PLAIN = plain();

    private static MethodHandle plain() {
        try {
            return MethodHandles.publicLookup().findStatic(Class.forName(SPECIAL_3D), "plain",
                    MethodType.methodType(boolean.class, int.class, int.class, int.class));
        } catch (ReflectiveOperationException | LinkageError missing) {
            return null;
        }
    }

    /** The function Special3D wraps: its first record component. */
    private static DensityFunction special(DensityFunction function) {
        try {
            // An empty component array throws here. That failure is not caught in node, so the
            // whole compile returns null.
            return (DensityFunction) COMPONENTS.get(function.getClass())[0].get(function);
        } catch (ReflectiveOperationException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** True when every beard term other mods added to the beardifier is empty. */
    public static boolean onlyVanillaBeardTerms(Beardifier beardifier) {
        // Two threads may both run the search; either result is kept, and both are computed the
        // same way.
        Field[] terms = foreignBeardTerms;
        if (terms == null) {
            terms = foreignBeardTerms = findForeignBeardTerms();
        }
        // This is an identity test against the marker. A beardifier with no foreign fields yields
        // a distinct empty array and so passes.
        if (terms == UNKNOWN_BEARD_TERMS) {
            return false;
        }
        try {
            for (Field term : terms) {
                ObjectListIterator<?> iterator = (ObjectListIterator<?>) term.get(beardifier);
                // hasPrevious also catches a list whose iterator has already been advanced, so any
                // nonempty list counts whatever its position.
                if (iterator != null && (iterator.hasNext() || iterator.hasPrevious())) {
                    return false;
                }
            }
            return true;
        } catch (IllegalAccessException | RuntimeException unreadable) {
            // A term that cannot be read counts as possibly contributing.
            return false;
        }
    }

    private static Field[] findForeignBeardTerms() {
        try {
            Set<String> interfaces = new HashSet<>();
            for (Class<?> type : Beardifier.class.getInterfaces()) {
                interfaces.add(type.getName());
            }
            // A method merged in by an unknown mixin may change the beard in ways no field shows.
            for (Method method : Beardifier.class.getDeclaredMethods()) {
                MixinMerged merged = method.getAnnotation(MixinMerged.class);
                // A merged method from any mixin other than the listed ones, this package's own,
                // or one named like an interface the beardifier implements makes the beardifier
                // unknown.
                if (merged != null && !KNOWN_BEARD_MIXINS.contains(merged.mixin())
                        && !merged.mixin().startsWith("com.wellevo.") && !interfaces.contains(merged.mixin())) {
                    return UNKNOWN_BEARD_TERMS;
                }
            }
            List<Field> terms = new ArrayList<>();
            for (Field field : Beardifier.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.getName().startsWith("fcg$")
                        || field.getName().startsWith("coo$")) {
                    continue;
                }
                // Any other instance field is state this check cannot read, so the beardifier is
                // unknown.
                if (field.getType() != ObjectListIterator.class) {
                    return UNKNOWN_BEARD_TERMS;
                }
                // The vanilla iterators are listed under both names they may carry and are never
                // checked here.
                if (!VANILLA_BEARD_TERMS.contains(field.getName())) {
                    field.setAccessible(true);
                    terms.add(field);
                }
            }
            return terms.toArray(new Field[0]);
        } catch (Throwable unreadable) {
            return UNKNOWN_BEARD_TERMS;
        }
    }

    /** Compiles the tree over this cell shape, or null when the function cannot be bounded. */
    public static Node compile(DensityFunction root, int width, int height, boolean emptyBlender) {
        // Any failure while walking the tree means the function cannot be bounded.
        try {
            Node node = node(root, width, height, emptyBlender, 0);
            // Only a root that is a fixed, fully unbounded node is rejected. A composite root can
            // still come back unbounded for some cells, since its bounds depend on the cell.
            return node instanceof CellBounds.Fixed fixed && Double.isInfinite(fixed.lo) && Double.isInfinite(fixed.hi)
                    ? null : node;
        } catch (RuntimeException unwalkable) {
            return null;
        }
    }

    private static Node node(DensityFunction fn, int width, int height, boolean emptyBlender, int depth) {
        // Past 32 levels a subtree is unbounded, which keeps the recursion through holders, caches
        // and splines finite.
        if (depth > 32) {
            return Fixed.unknown();
        }
        if (fn instanceof NoiseChunk.NoiseInterpolator) {
            // The interpolated value lies within its cell's corner values.
            return new Corners((INoiseInterpolator) fn);
        }
        if (fn instanceof ICacheAllInCell cache) {
            // A cache is bounded by the function it caches.
            return node(cache.fcg$noiseFiller(), width, height, emptyBlender, depth + 1);
        }
        if (fn instanceof ICacheOnce cache) {
            return node(cache.fcg$function(), width, height, emptyBlender, depth + 1);
        }
        // The match is on the exact class, so a subclass of Beardifier falls through to the checks
        // below.
        if (fn.getClass() == Beardifier.class) {
            return new Beard((BeardBounds) fn, width, height);
        }
        if (fn instanceof ColumnNoise) {
            return new Column(fn, width);
        }
        if (fn instanceof PointNoise noise) {
            return node(noise.inner(), width, height, emptyBlender, depth + 1);
        }
        String name = fn.getClass().getName();
        if (name.equals(FLAT_CACHE)) {
            // A flat cache holds a two-dimensional field.
            return new Column(fn, width);
        }
        if (name.equals(SPECIAL_3D)) {
            // When Special3D's test cannot be found, the wrapped function is not walked.
            return PLAIN == null ? Fixed.unknown() : new Special(node(special(fn), width, height, emptyBlender, depth + 1), width);
        }
        if (!name.startsWith(DENSITY_FUNCTIONS)) {
            // Anything else is an opaque function of position.
            return Fixed.unknown();
        }
        try {
            return record(fn, name.substring(DENSITY_FUNCTIONS.length()), COMPONENTS.get(fn.getClass()),
                    width, height, emptyBlender, depth);
        } catch (ReflectiveOperationException | RuntimeException hostile) {
            return Fixed.unknown();
        }
    }

    private static Node record(DensityFunction fn, String kind, Field[] parts, int width, int height,
                               boolean emptyBlender, int depth) throws ReflectiveOperationException {
        switch (kind) {
            case "BeardifierMarker" -> {
                return new Fixed(0.0, 0.0);
            }
            case "Constant" -> {
                double value = (double) parts[0].get(fn);
                return new Fixed(value, value);
            }
            case "YClampedGradient" ->
                    {  // components: fromY, toY, fromValue, toValue
                        return new YGradient((int) parts[0].get(fn), (int) parts[1].get(fn),
                                (double) parts[2].get(fn), (double) parts[3].get(fn), height);
                    }
            case "HolderHolder" ->
                    // Wraps a registry holder.
                    {
                        return node(((Holder<DensityFunction>) parts[0].get(fn)).m_203334_(),
                                width, height, emptyBlender, depth + 1);
                    }
            case "BlendDensity" -> {
                // Passes its input through when the blender is empty.
                return emptyBlender
                        ? node((DensityFunction) parts[0].get(fn), width, height, emptyBlender, depth + 1)
                        : Fixed.unknown();
            }
            case "Ap2" ->
                    // (type, first input, second input)
                    {
                        // The operation is chosen by enum ordinal: 0 adds, 1 multiplies, 2 takes
                        // the minimum and any other the maximum.
                        return new Binary(((Enum<?>) parts[0].get(fn)).ordinal(),
                                node((DensityFunction) parts[1].get(fn), width, height, emptyBlender, depth + 1),
                                node((DensityFunction) parts[2].get(fn), width, height, emptyBlender, depth + 1));
                    }
            case "MulOrAdd" ->
                    // (type, input, ..., argument)
                    {
                        // Ordinal 0 is taken as multiply and any other ordinal as add.
                        return new MulOrAdd(((Enum<?>) parts[0].get(fn)).ordinal() == 0,
                                (double) parts[4].get(fn),
                                node((DensityFunction) parts[1].get(fn), width, height, emptyBlender, depth + 1));
                    }
            case "Mapped" -> {
                return new Mapped(((Enum<?>) parts[0].get(fn)).ordinal(),
                        node((DensityFunction) parts[1].get(fn), width, height, emptyBlender, depth + 1));
            }
            case "Clamp" -> {  // (input, min, max)
                return new Clamp((double) parts[1].get(fn), (double) parts[2].get(fn),
                        node((DensityFunction) parts[0].get(fn), width, height, emptyBlender, depth + 1));
            }
            case "RangeChoice" -> {  // (input, minInclusive, maxExclusive, whenInRange, whenOutOfRange)
                return new Choice((double) parts[1].get(fn), (double) parts[2].get(fn),
                        node((DensityFunction) parts[0].get(fn), width, height, emptyBlender, depth + 1),
                        node((DensityFunction) parts[3].get(fn), width, height, emptyBlender, depth + 1),
                        node((DensityFunction) parts[4].get(fn), width, height, emptyBlender, depth + 1));
            }
            case "Noise", "ShiftedNoise", "Shift" ->
                // Each reports its own minimum and maximum value.
                    {
                        return new Fixed(fn.m_207402_(), fn.m_207401_());
                    }
            case "Spline" ->
                    {
                        return spline(((DensityFunctions.Spline) fn).f_211702_(), width, height, emptyBlender, depth + 1);
                    }
            default -> {
                // Any other record stays opaque.
                return Fixed.unknown();
            }
        }
    }

    /** Bounds a spline from the bounds of its coordinate and of its sub-splines. Only constant
     *  splines and multipoint splines on a coordinate are recognised. */
    private static Node spline(CubicSpline<?, ?> spline, int width, int height, boolean emptyBlender, int depth) {
        if (spline instanceof CubicSpline.Constant<?, ?> constant) {
            return new Fixed(constant.f_184308_(), constant.f_184308_());
        }
        // Constant splines are accepted before the depth check, so they stay bounded at any depth.
        if (depth > 32 || !(spline instanceof CubicSpline.Multipoint<?, ?> multi)
                || !(multi.f_184319_() instanceof DensityFunctions.Spline.Coordinate coordinate)) {
            return Fixed.unknown();
        }
        // values[i] is the sub-spline at points[i]. The points, derivatives and values arrays must
        // be the same length.
        Node[] values = new Node[multi.f_184321_().size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = spline(multi.f_184321_().get(i), width, height, emptyBlender, depth + 1);
        }
        return new SplineBounds(node(coordinate.f_224122_().m_203334_(), width, height, emptyBlender, depth + 1),
                multi.f_184320_(), multi.f_184322_(), values);
    }

    /** A two-dimensional field, bounded by sampling every block column of the cell at its bottom
     *  y. Memoized on the cell's x and z. */
    private static final class Column extends Node {
        private final DensityFunction function;
        private final int width;
        private int atX = Integer.MIN_VALUE, atZ = Integer.MIN_VALUE;

        Column(DensityFunction function, int width) {
            this.function = function;
            this.width = width;
        }

        @Override
        public void eval(int cellY, int cellZ, int minX, int minY, int minZ) {
            // The field does not vary with y, so the cells of one column reuse the last result.
            // Both markers start at Integer.MIN_VALUE, which forces the first evaluation.
            if (minX == atX && minZ == atZ) {
                return;
            }
            atX = minX;
            atZ = minZ;
            double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
            // This takes width * width samples, for example 16 for a width of 4, all at the cell's
            // bottom y.
            for (int i = minX; i < minX + width; i++) {
                for (int j = minZ; j < minZ + width; j++) {
                    double value = function.m_207386_(new DensityFunction.SinglePointContext(i, minY, j));
                    lo = Math.min(lo, value);
                    hi = Math.max(hi, value);
                }
            }
            this.lo = lo;
            this.hi = hi;
        }
    }

    /** Special3D's wrapper: where its plain test passes for the cell's columns, the wrapped
     *  function's bounds hold; otherwise nothing is known. The test is memoized on the cell's
     *  x and z. */
    private static final class Special extends Node {
        private final Node argument;
        private final int width;
        private int atX = Integer.MIN_VALUE, atZ = Integer.MIN_VALUE;
        private boolean plain;

        Special(Node argument, int width) {
            this.argument = argument;
            this.width = width;
        }

        @Override
        public void eval(int cellY, int cellZ, int minX, int minY, int minZ) {
            if (minX != atX || minZ != atZ) {
                atX = minX;
                atZ = minZ;
                try {
                    // invokeExact needs the call's type to be exactly (int, int, int) boolean. The
                    // boolean cast and int arguments keep it so.
                    plain = (boolean) PLAIN.invokeExact(minX, minZ, width);
                } catch (Throwable fail) {
                    plain = false; // unknown: treated as not plain
                }
            }
            // When the test fails the wrapped subtree is not evaluated for this cell.
            if (plain) {
                argument.eval(cellY, cellZ, minX, minY, minZ);
                lo = argument.lo;
                hi = argument.hi;
            } else {
                lo = Double.NEGATIVE_INFINITY;
                hi = Double.POSITIVE_INFINITY;
            }
        }
    }

    /** Bounds a spline from its coordinate's range and its sub-splines. */
    private static final class SplineBounds extends Node {
        private final Node coordinate;
        private final float[] points;
        private final float[] derivatives;
        private final Node[] values;

        SplineBounds(Node coordinate, float[] points, float[] derivatives, Node[] values) {
            this.coordinate = coordinate;
            this.points = points;
            this.derivatives = derivatives;
            this.values = values;
        }

        @Override
        public void eval(int cellY, int cellZ, int minX, int minY, int minZ) {
            coordinate.eval(cellY, cellZ, minX, minY, minZ);
            double l = coordinate.lo, h = coordinate.hi;
            int last = points.length - 1;
            lo = Double.POSITIVE_INFINITY;
            hi = Double.NEGATIVE_INFINITY;
            // The negated test also catches a NaN in either bound.
            if (!(l <= h)) {    // degenerate bounds: nothing provable
                lo = Double.NEGATIVE_INFINITY;
                hi = Double.POSITIVE_INFINITY;
                return;
            }
            // Beyond the first and last points the spline is extrapolated linearly.
            if (l < points[0]) {
                // Left of the first point the spline continues in a line with slope
                // derivatives[0]. Only the part of the coordinate range below points[0] is
                // extrapolated.
                end(0, l, Math.min(h, points[0]), cellY, cellZ, minX, minY, minZ);
            }
            if (h >= points[last]) {
                end(last, Math.max(l, points[last]), h, cellY, cellZ, minX, minY, minZ);
            }
            for (int i = 0; i < last; i++) {
                if (h < points[i] || l > points[i + 1]) {
                    continue;   // outside this segment's range
                }
                Node a = values[i], b = values[i + 1];
                a.eval(cellY, cellZ, minX, minY, minZ);
                b.eval(cellY, cellZ, minX, minY, minZ);
                double seg = Math.min(a.lo, b.lo), seh = Math.max(a.hi, b.hi);
                float da = derivatives[i], db = derivatives[i + 1];
                // Skipping zero slopes keeps an infinite value bound from producing 0 * infinity =
                // NaN.
                if (da != 0 || db != 0) {
                    double dx = points[i + 1] - points[i];
                    double ma = da * dx, mb = db * dx;
                    // Within a segment the spline adds t(1 - t) times a value lying between ma -
                    // (y1 - y0) and -mb + (y1 - y0). t(1 - t) peaks at 0.25 at t = 0.5, so the
                    // extra term lies in 0.25 times that range widened to include 0. For example,
                    // da = 1, dx = 2 and both values fixed at 0 give ma = 2, so hi rises by 0.5.
                    // The y0 and y1 bounds are taken independently, which only widens the result.
                    seg += 0.25 * Math.min(Math.min(ma - b.hi + a.lo, -mb + b.lo - a.hi), 0.0);
                    seh += 0.25 * Math.max(Math.max(ma - b.lo + a.hi, -mb + b.hi - a.lo), 0.0);
                }
                lo = Math.min(lo, seg);
                hi = Math.max(hi, seh);
            }
            // Padding covers rounding, since points and derivatives are floats. It is relative
            // with a floor of 1e-5: bounds of [-2, 3] are widened by 4e-5 on each side.
            double margin = 1.0E-5 * (1.0 + Math.max(Math.abs(lo), Math.abs(hi)));
            lo -= margin;
            hi += margin;
        }

        private void end(int i, double from, double to, int cellY, int cellZ, int minX, int minY, int minZ) {
            values[i].eval(cellY, cellZ, minX, minY, minZ);
            double le = values[i].lo, he = values[i].hi;
            double derivative = derivatives[i];
            // Only a nonzero slope is multiplied, so an unbounded coordinate with a flat end gives
            // NaN-free bounds equal to the end value's.
            if (derivative != 0) {
                // For example, derivative 0.5, points[i] = 1 and a range of [1, 3] add between 0
                // and 1 to the end value's bounds.
                double el = derivative * (from - points[i]);
                double eh = derivative * (to - points[i]);
                le += Math.min(el, eh);
                he += Math.max(el, eh);
            }
            lo = Math.min(lo, le);
            hi = Math.max(hi, he);
        }
    }

    private static final class Fixed extends Node {
        Fixed(double lo, double hi) {
            this.lo = lo;
            this.hi = hi;
        }

        static Fixed unknown() {
            return new Fixed(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        }

        @Override
        public void eval(int cellY, int cellZ, int minX, int minY, int minZ) {
        }
    }

    /** Bounds an interpolator output by its cell's eight corner values: every interpolated value
     *  lies between them. */
    private static final class Corners extends Node {
        private final INoiseInterpolator interpolator;

        Corners(INoiseInterpolator interpolator) {
            this.interpolator = interpolator;
        }

        @Override
        public void eval(int cellY, int cellZ, int minX, int minY, int minZ) {
            double[][] a = interpolator.fcg$slice0(), b = interpolator.fcg$slice1();
            double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
            for (int cz = 0; cz <= 1; cz++) {
                for (int cy = 0; cy <= 1; cy++) {
                    // The slices are indexed [z][y]. cellZ + 1 and cellY + 1 must be within them.
                    // The two slices supply the cell's low and high x faces, giving eight corners
                    // in all.
                    double va = a[cellZ + cz][cellY + cy], vb = b[cellZ + cz][cellY + cy];
                    lo = Math.min(lo, Math.min(va, vb));
                    hi = Math.max(hi, Math.max(va, vb));
                }
            }
            this.lo = lo;
            this.hi = hi;
        }
    }

    /** The beardifier: zero where it proves it contributes nothing, otherwise unbounded. */
    private static final class Beard extends Node {
        private final BeardBounds beard;
        private final int width, height;

        Beard(BeardBounds beard, int width, int height) {
            this.beard = beard;
            this.width = width;
            this.height = height;
        }

        @Override
        public void eval(int cellY, int cellZ, int minX, int minY, int minZ) {
            // The maximum coordinates are inclusive, hence the -1.
            boolean zero = beard.fcg$zeroIn(minX, minY, minZ, minX + width - 1, minY + height - 1, minZ + width - 1);
            lo = zero ? 0.0 : Double.NEGATIVE_INFINITY;
            hi = zero ? 0.0 : Double.POSITIVE_INFINITY;
        }
    }

    private static final class YGradient extends Node {
        private final int fromY, toY, height;
        private final double fromValue, toValue;

        YGradient(int fromY, int toY, double fromValue, double toValue, int height) {
            this.fromY = fromY;
            this.toY = toY;
            this.fromValue = fromValue;
            this.toValue = toValue;
            this.height = height;
        }

        @Override
        public void eval(int cellY, int cellZ, int minX, int minY, int minZ) {
            // The clamped gradient is monotone in y, so the bottom and top block rows give the
            // bounds. minY + height - 1 is the top row.
            double first = Mth.m_144851_(minY, fromY, toY, fromValue, toValue);
            double last = Mth.m_144851_(minY + height - 1, fromY, toY, fromValue, toValue);
            lo = Math.min(first, last);
            hi = Math.max(first, last);
        }
    }

    private static final class Binary extends Node {
        private final int type;
        private final Node first, second;

        Binary(int type, Node first, Node second) {
            this.type = type;
            this.first = first;
            this.second = second;
        }

        @Override
        public void eval(int cellY, int cellZ, int minX, int minY, int minZ) {
            first.eval(cellY, cellZ, minX, minY, minZ);
            second.eval(cellY, cellZ, minX, minY, minZ);
            double aLo = first.lo, aHi = first.hi, bLo = second.lo, bHi = second.hi;
            switch (type) {
                case 0 -> {
                    lo = aLo + bLo;
                    hi = aHi + bHi;
                }
                case 1 -> {
                    // Interval product: the extremes lie among the four corner products. For
                    // example, [-1, 2] times [3, 4] gives -3, -4, 6 and 8, so the bounds are [-4,
                    // 8].
                    double p0 = aLo * bLo, p1 = aLo * bHi, p2 = aHi * bLo, p3 = aHi * bHi;
                    lo = Math.min(Math.min(p0, p1), Math.min(p2, p3));
                    hi = Math.max(Math.max(p0, p1), Math.max(p2, p3));
                }
                case 2 -> {
                    lo = Math.min(aLo, bLo);
                    hi = Math.min(aHi, bHi);    // min/max: monotone in each argument
                }
                default -> {
                    lo = Math.max(aLo, bLo);
                    hi = Math.max(aHi, bHi);
                }
            }
        }
    }

    /** Adds or multiplies a constant; a negative factor swaps the bounds. */
    private static final class MulOrAdd extends Node {
        private final boolean mul;
        private final double argument;
        private final Node input;

        MulOrAdd(boolean mul, double argument, Node input) {
            this.mul = mul;
            this.argument = argument;
            this.input = input;
        }

        @Override
        public void eval(int cellY, int cellZ, int minX, int minY, int minZ) {
            input.eval(cellY, cellZ, minX, minY, minZ);
            if (!mul) {
                lo = input.lo + argument;
                hi = input.hi + argument;
            } else if (argument >= 0) {
                lo = input.lo * argument;
                hi = input.hi * argument;
            } else {
                lo = input.hi * argument;
                hi = input.lo * argument;
            }
        }
    }

    private static final class Mapped extends Node {
        private final int type;
        private final Node input;

        Mapped(int type, Node input) {
            this.type = type;
            this.input = input;
        }

        @Override
        public void eval(int cellY, int cellZ, int minX, int minY, int minZ) {
            input.eval(cellY, cellZ, minX, minY, minZ);
            double l = input.lo, h = input.hi;
            if (type <= 1) {
                // Absolute value and square: the smallest magnitude is zero when the interval
                // spans it, and NaN bounds stay NaN.
                double a = l >= 0 ? l : h <= 0 ? -h : 0.0;
                double b = Math.max(-l, h);
                lo = type == 0 ? a : a * a;
                hi = type == 0 ? b : b * b;
                if (Double.isNaN(l) || Double.isNaN(h)) {
                    lo = hi = Double.NaN;
                }
            } else {
                // The remaining mappings are monotone, so the endpoints map to the bounds.
                lo = transform(type, l);
                hi = transform(type, h);
            }
        }

        private static double transform(int type, double v) {
            return switch (type) {
                case 2 -> v * v * v;                    // cube
                // Scaling negatives by a positive factor keeps the mapping increasing.
                case 3 -> v > 0 ? v : v * 0.5;          // halves negatives
                case 4 -> v > 0 ? v : v * 0.25;         // quarters negatives
                default -> {                            // squeeze
                    double cl = Mth.m_14008_(v, -1, 1);
                    // On [-1, 1] this has slope 1/2 - x^2/8 > 0, so it is increasing. 1 maps to
                    // 0.5 - 1/24, about 0.458.
                    yield cl / 2 - cl * cl * cl / 24;
                }
            };
        }
    }

    private static final class Clamp extends Node {
        private final double min, max;
        private final Node input;

        Clamp(double min, double max, Node input) {
            this.min = min;
            this.max = max;
            this.input = input;
        }

        @Override
        public void eval(int cellY, int cellZ, int minX, int minY, int minZ) {
            input.eval(cellY, cellZ, minX, minY, minZ);
            // Clamping is monotone, so clamping the endpoints bounds the result. For example, [-5,
            // 0.3] clamped to [-1, 1] gives [-1, 0.3].
            lo = Mth.m_14008_(input.lo, min, max);
            hi = Mth.m_14008_(input.hi, min, max);
        }
    }

    private static final class Choice extends Node {
        private final double minInclusive, maxExclusive;
        private final Node input, inRange, outOfRange;

        Choice(double minInclusive, double maxExclusive, Node input, Node inRange, Node outOfRange) {
            this.minInclusive = minInclusive;
            this.maxExclusive = maxExclusive;
            this.input = input;
            this.inRange = inRange;
            this.outOfRange = outOfRange;
        }

        @Override
        public void eval(int cellY, int cellZ, int minX, int minY, int minZ) {
            input.eval(cellY, cellZ, minX, minY, minZ);
            // When the input's bounds decide neither way, both children count.
            double iLo = input.lo, iHi = input.hi;
            // The range is [minInclusive, maxExclusive). With [0, 1), an input of [0.2, 0.9] takes
            // only inRange, and [1, 4] takes only outOfRange.
            if (iLo >= minInclusive && iHi < maxExclusive) {
                inRange.eval(cellY, cellZ, minX, minY, minZ);
                lo = inRange.lo;
                hi = inRange.hi;
            } else if (iHi < minInclusive || iLo >= maxExclusive) {
                outOfRange.eval(cellY, cellZ, minX, minY, minZ);
                lo = outOfRange.lo;
                hi = outOfRange.hi;
            } else {
                inRange.eval(cellY, cellZ, minX, minY, minZ);
                outOfRange.eval(cellY, cellZ, minX, minY, minZ);
                lo = Math.min(inRange.lo, outOfRange.lo);
                hi = Math.max(inRange.hi, outOfRange.hi);
            }
        }
    }

}
