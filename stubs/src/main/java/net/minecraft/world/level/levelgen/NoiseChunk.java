// Stand-in for Minecraft's NoiseChunk: samples a chunk's density functions cell by cell, interpolating
// cell corners, with the caches the density function markers ask for.
package net.minecraft.world.level.levelgen;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Samples a chunk's density functions cell by cell. The generator starts interpolation, advances
 * one x layer of cells at a time, selects each y and z cell, and then steps through the blocks.
 * Along the way, markers in the router are swapped on first use for this chunk's caches and
 * interpolators.
 */
public class NoiseChunk implements DensityFunction.ContextProvider, DensityFunction.FunctionContext, DensityFunction.Visitor {
	private final NoiseSettings noiseSettings;
	final int f_188718_;
	final int f_188719_;
	final int f_188720_;
	private final int f_188721_;
	private final int f_188722_;
	private final int firstNoiseX;
	private final int firstNoiseZ;
	final List<NoiseInterpolator> f_188725_ = new ArrayList<>();
	final List<CacheAllInCell> cellCaches = new ArrayList<>();
	private final Map<DensityFunction, DensityFunction> wrapped = new HashMap<>();
	private final Long2IntMap preliminarySurfaceLevels = new Long2IntOpenHashMap();
	private final Aquifer aquifer;
	private final DensityFunction finalDensity;
	private final DensityFunction initialDensityNoJaggedness;
	private final Blender f_188731_;
	private final DensityFunctions.BeardifierOrMarker beardifier;
	private final int f_209170_;
	private final int f_209171_;
	boolean interpolating;
	boolean f_209173_;
	private int f_209150_;
	int cellStartBlockY;
	private int cellStartBlockZ;
	private int inCellX;
	private int inCellY;
	private int inCellZ;
	long interpolationCounter;

	public static NoiseChunk forChunk(ChunkAccess chunk, RandomState random, DensityFunctions.BeardifierOrMarker beardifier,
			NoiseGeneratorSettings settings, Aquifer.FluidPicker fluidPicker, Blender blender) {
		NoiseSettings noise = settings.noiseSettings();
		// The noise settings are used as given, unlike Minecraft, which first clamps them to the
		// chunk's height range.
		return new NoiseChunk(16 / noise.cellWidth(), random, chunk.m_7697_().m_45604_(), chunk.m_7697_().m_45605_(), noise,
				beardifier, settings, fluidPicker, blender);
	}

	public NoiseChunk(int cellCountXZ, RandomState random, int firstX, int firstZ, NoiseSettings settings,
			DensityFunctions.BeardifierOrMarker beardifier, NoiseGeneratorSettings generatorSettings,
			Aquifer.FluidPicker fluidPicker, Blender blender) {
		this.noiseSettings = settings;
		this.f_209170_ = settings.cellWidth();
		this.f_209171_ = settings.cellHeight();
		this.f_188718_ = cellCountXZ;
		this.f_188719_ = settings.height() / f_209171_;
		this.f_188720_ = Math.floorDiv(settings.minY(), f_209171_);
		this.f_188721_ = Math.floorDiv(firstX, f_209170_);
		this.f_188722_ = Math.floorDiv(firstZ, f_209170_);
		this.firstNoiseX = firstX >> 2;
		this.firstNoiseZ = firstZ >> 2;
		this.beardifier = beardifier;
		this.f_188731_ = blender;
		// The aquifer here is always disabled, whatever the generator settings say, unlike
		// Minecraft, which builds a full aquifer when the settings enable aquifers.
		this.aquifer = Aquifer.createDisabled(fluidPicker);
		NoiseRouter router = random.router().m_224412_(this);
		this.finalDensity = DensityFunctions.cacheAllInCell(DensityFunctions.add(router.f_209391_(),
				DensityFunctions.BeardifierMarker.INSTANCE)).m_207456_(this);
		this.initialDensityNoJaggedness = router.f_209390_();
	}

	public int cellWidth() { return f_209170_; }

	public int cellHeight() { return f_209171_; }

	/** The climate sampler over this chunk's versions of the router's climate functions. */
	public Climate.Sampler cachedClimateSampler(NoiseRouter router, List<Climate.ParameterPoint> spawnTarget) {
		return new Climate.Sampler(router.f_209384_().m_207456_(this), router.f_224392_().m_207456_(this),
				router.f_209386_().m_207456_(this), router.f_209387_().m_207456_(this), router.f_209388_().m_207456_(this),
				router.f_209389_().m_207456_(this), spawnTarget);
	}

	/** The highest cell-aligned y of a column where the initial density says there is ground. */
	public int preliminarySurfaceLevel(int blockX, int blockZ) {
		int x = Math.floorDiv(blockX, 4) * 4, z = Math.floorDiv(blockZ, 4) * 4;
		long key = (long) x << 32 | z & 0xFFFFFFFFL;
		synchronized (preliminarySurfaceLevels) {
			if (preliminarySurfaceLevels.containsKey(key)) {
				return preliminarySurfaceLevels.get(key);
			}
		}
		int minY = noiseSettings.minY();
		// A column with no ground gives minY in this stub, unlike Minecraft, which gives
		// Integer.MAX_VALUE.
		int level = minY;
		for (int y = minY + noiseSettings.height() - f_209171_; y >= minY; y -= f_209171_) {
			if (initialDensityNoJaggedness.m_207386_(new DensityFunction.SinglePointContext(x, y, z)) > 0.390625) {
				level = y;
				break;
			}
		}
		synchronized (preliminarySurfaceLevels) {
			preliminarySurfaceLevels.put(key, level);
		}
		return level;
	}

	public Aquifer m_188817_() { return aquifer; }

	/** The block the material rule gives at the current position; null where it is solid. */
	protected BlockState m_209247_() {
		// Only the aquifer decides the block here, while Minecraft also runs the ore vein rule
		// when the settings enable ore veins.
		return aquifer.computeSubstance(this, finalDensity.m_207386_(this));
	}

	@Override
	public int m_207115_() { return f_209150_ + inCellX; }

	@Override
	public int m_207114_() { return cellStartBlockY + inCellY; }

	@Override
	public int m_207113_() { return cellStartBlockZ + inCellZ; }

	@Override
	public Blender getBlender() { return f_188731_; }

	/** Positions inside the current cell, top layer first. */
	@Override
	public DensityFunction.FunctionContext forIndex(int index) {
		int layer = f_209170_ * f_209170_;
		inCellY = f_209171_ - 1 - index / layer;
		inCellX = index % layer / f_209170_;
		inCellZ = index % f_209170_;
		interpolationCounter++;
		return this;
	}

	@Override
	public void fillAllDirectly(double[] array, DensityFunction function) {
		for (int i = 0; i < array.length; i++) {
			forIndex(i);
			array[i] = function.m_207386_(this);
		}
	}

	@Override
	public DensityFunction m_214017_(DensityFunction function) {
		return wrapped.computeIfAbsent(function, this::wrapNew);
	}

	private DensityFunction wrapNew(DensityFunction function) {
		if (function instanceof DensityFunctions.Marker marker) {
			return switch (marker.type()) {
				case Interpolated -> new NoiseInterpolator(marker.wrapped());
				case FlatCache -> new FlatCache(marker.wrapped(), true);
				case Cache2D -> new Cache2D(marker.wrapped());
				case CacheOnce -> new CacheOnce(marker.wrapped());
				case CacheAllInCell -> new CacheAllInCell(marker.wrapped());
			};
		}
		// Blend alpha and blend offset markers are left as they are here, unlike Minecraft, which
		// replaces them with this chunk's blending caches when the blender is not the empty one.
		if (function == DensityFunctions.BeardifierMarker.INSTANCE) {
			return beardifier;
		}
		if (function instanceof DensityFunctions.HolderHolder holder) {
			return holder.f_208636_().m_203334_();
		}
		return function;
	}

	public void m_188791_() {
		if (interpolating) {
			throw new IllegalStateException("Staring interpolation twice");
		}
		interpolating = true;
		interpolationCounter = 0;
		fillSlice(true, f_188721_);
	}

	public void m_188749_(int cellX) {
		fillSlice(false, f_188721_ + cellX + 1);
		f_209150_ = (f_188721_ + cellX) * f_209170_;
	}

	/** Samples every interpolator at the corners of one x layer of cells. */
	private void fillSlice(boolean first, int cellX) {
		f_209150_ = cellX * f_209170_;
		inCellX = inCellY = inCellZ = 0;
		for (int z = 0; z <= f_188718_; z++) {
			cellStartBlockZ = (f_188722_ + z) * f_209170_;
			for (int y = 0; y <= f_188719_; y++) {
				cellStartBlockY = (y + f_188720_) * f_209171_;
				interpolationCounter++;
				for (NoiseInterpolator interpolator : f_188725_) {
					(first ? interpolator.f_188828_ : interpolator.f_188829_)[z][y] = interpolator.noiseFiller.m_207386_(this);
				}
			}
		}
	}

	public void m_188810_(int cellY, int cellZ) {
		for (NoiseInterpolator interpolator : f_188725_) {
			interpolator.selectCellYZ(cellY, cellZ);
		}
		f_209173_ = true;
		cellStartBlockY = (cellY + f_188720_) * f_209171_;
		cellStartBlockZ = (f_188722_ + cellZ) * f_209170_;
		for (CacheAllInCell cache : cellCaches) {
			cache.noiseFiller.m_207362_(cache.values, this);
		}
		f_209173_ = false;
	}

	public void m_209191_(int y, double delta) {
		inCellY = y - cellStartBlockY;
		for (NoiseInterpolator interpolator : f_188725_) {
			interpolator.updateForY(delta);
		}
	}

	public void m_209230_(int x, double delta) {
		inCellX = x - f_209150_;
		for (NoiseInterpolator interpolator : f_188725_) {
			interpolator.updateForX(delta);
		}
	}

	public void m_209241_(int z, double delta) {
		inCellZ = z - cellStartBlockZ;
		interpolationCounter++;
		for (NoiseInterpolator interpolator : f_188725_) {
			interpolator.updateForZ(delta);
		}
	}

	public void m_188804_() {
		for (NoiseInterpolator interpolator : f_188725_) {
			interpolator.swapSlices();
		}
	}

	public void m_209248_() {
		interpolating = false;
	}

	/** The caches and interpolators a chunk puts in place of markers. */
	abstract class Cache implements DensityFunctions.MarkerOrMarked {
		private final DensityFunctions.Marker.Type type;

		Cache(DensityFunctions.Marker.Type type) {
			this.type = type;
		}

		@Override
		public DensityFunctions.Marker.Type m_207136_() { return type; }

		@Override
		public void m_207362_(double[] array, DensityFunction.ContextProvider provider) {
			provider.fillAllDirectly(array, this);
		}

		@Override
		public DensityFunction m_207456_(DensityFunction.Visitor visitor) {
			return visitor.m_214017_(this);
		}

		@Override
		public double m_207402_() { return m_207056_().m_207402_(); }

		@Override
		public double m_207401_() { return m_207056_().m_207401_(); }

		@Override
		public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() { return m_207056_().m_214023_(); }
	}

	/** Interpolates its function between the values at the current cell's eight corners. */
	public class NoiseInterpolator extends Cache {
		double[][] f_188828_;
		double[][] f_188829_;
		private final DensityFunction noiseFiller;
		private double c000, c001, c100, c101, c010, c011, c110, c111;
		private double v00, v10, v01, v11, v0, v1, value;

		NoiseInterpolator(DensityFunction noiseFiller) {
			super(DensityFunctions.Marker.Type.Interpolated);
			this.noiseFiller = noiseFiller;
			this.f_188828_ = m_188854_(f_188719_, f_188718_);
			this.f_188829_ = m_188854_(f_188719_, f_188718_);
			f_188725_.add(this);
		}

		private double[][] m_188854_(int yCells, int zCells) {
			return new double[zCells + 1][yCells + 1];
		}

		void selectCellYZ(int cellY, int cellZ) {
			c000 = f_188828_[cellZ][cellY];
			c001 = f_188828_[cellZ + 1][cellY];
			c100 = f_188829_[cellZ][cellY];
			c101 = f_188829_[cellZ + 1][cellY];
			c010 = f_188828_[cellZ][cellY + 1];
			c011 = f_188828_[cellZ + 1][cellY + 1];
			c110 = f_188829_[cellZ][cellY + 1];
			c111 = f_188829_[cellZ + 1][cellY + 1];
		}

		void updateForY(double delta) {
			v00 = Mth.lerp(delta, c000, c010);
			v10 = Mth.lerp(delta, c100, c110);
			v01 = Mth.lerp(delta, c001, c011);
			v11 = Mth.lerp(delta, c101, c111);
		}

		void updateForX(double delta) {
			v0 = Mth.lerp(delta, v00, v10);
			v1 = Mth.lerp(delta, v01, v11);
		}

		void updateForZ(double delta) {
			value = Mth.lerp(delta, v0, v1);
		}

		void swapSlices() {
			double[][] slice = f_188828_;
			f_188828_ = f_188829_;
			f_188829_ = slice;
		}

		@Override
		public double m_207386_(DensityFunction.FunctionContext context) {
			if (context != NoiseChunk.this) {
				return noiseFiller.m_207386_(context);
			}
			if (!interpolating) {
				throw new IllegalStateException("Trying to sample interpolator outside the interpolation loop");
			}
			if (!f_209173_) {
				return value;
			}
			double dy = (double) inCellY / f_209171_, dx = (double) inCellX / f_209170_;
			double x0 = Mth.lerp(dx, Mth.lerp(dy, c000, c010), Mth.lerp(dy, c100, c110));
			double x1 = Mth.lerp(dx, Mth.lerp(dy, c001, c011), Mth.lerp(dy, c101, c111));
			return Mth.lerp((double) inCellZ / f_209170_, x0, x1);
		}

		@Override
		public DensityFunction m_207056_() { return noiseFiller; }
	}

	/** A two-dimensional field sampled once per 4x4 column over the chunk, at y 0. */
	class FlatCache extends Cache {
		private final DensityFunction noiseFiller;
		private final double[] values;
		private final int size;

		FlatCache(DensityFunction noiseFiller, boolean fill) {
			super(DensityFunctions.Marker.Type.FlatCache);
			this.noiseFiller = noiseFiller;
			this.size = (f_188718_ * f_209170_ >> 2) + 1;
			this.values = new double[size * size];
			if (fill) {
				for (int i = 0; i < size; i++) {
					for (int j = 0; j < size; j++) {
						values[i * size + j] = noiseFiller.m_207386_(
								new DensityFunction.SinglePointContext(firstNoiseX + i << 2, 0, firstNoiseZ + j << 2));
					}
				}
			}
		}

		@Override
		public double m_207386_(DensityFunction.FunctionContext context) {
			int i = (context.m_207115_() >> 2) - firstNoiseX, j = (context.m_207113_() >> 2) - firstNoiseZ;
			if (i >= 0 && j >= 0 && i < size && j < size) {
				return values[i * size + j];
			}
			return noiseFiller.m_207386_(context);
		}

		@Override
		public DensityFunction m_207056_() { return noiseFiller; }
	}

	/** Remembers the value of the last column asked for. */
	class Cache2D extends Cache {
		private final DensityFunction function;
		private long lastColumn = Long.MIN_VALUE;
		private double lastValue;

		Cache2D(DensityFunction function) {
			super(DensityFunctions.Marker.Type.Cache2D);
			this.function = function;
		}

		@Override
		public double m_207386_(DensityFunction.FunctionContext context) {
			long column = (long) context.m_207115_() << 32 | context.m_207113_() & 0xFFFFFFFFL;
			if (column != lastColumn) {
				lastColumn = column;
				lastValue = function.m_207386_(context);
			}
			return lastValue;
		}

		@Override
		public DensityFunction m_207056_() { return function; }
	}

	/** Remembers the value at the chunk's current position until the position moves on. */
	class CacheOnce extends Cache {
		private final DensityFunction function;
		private long lastCounter = -1;
		private double lastValue;

		CacheOnce(DensityFunction function) {
			super(DensityFunctions.Marker.Type.CacheOnce);
			this.function = function;
		}

		@Override
		public double m_207386_(DensityFunction.FunctionContext context) {
			if (context != NoiseChunk.this) {
				return function.m_207386_(context);
			}
			if (lastCounter != interpolationCounter) {
				lastCounter = interpolationCounter;
				lastValue = function.m_207386_(context);
			}
			return lastValue;
		}

		@Override
		public DensityFunction m_207056_() { return function; }
	}

	/** Holds its function's values for every block of the current cell, filled when the cell is selected. */
	class CacheAllInCell extends Cache {
		final DensityFunction noiseFiller;
		final double[] values;

		CacheAllInCell(DensityFunction noiseFiller) {
			super(DensityFunctions.Marker.Type.CacheAllInCell);
			this.noiseFiller = noiseFiller;
			this.values = new double[f_209170_ * f_209170_ * f_209171_];
			cellCaches.add(this);
		}

		@Override
		public double m_207386_(DensityFunction.FunctionContext context) {
			if (context != NoiseChunk.this) {
				return noiseFiller.m_207386_(context);
			}
			if (!interpolating) {
				throw new IllegalStateException("Trying to sample interpolator outside the interpolation loop");
			}
			int x = inCellX, y = inCellY, z = inCellZ;
			return x >= 0 && y >= 0 && z >= 0 && x < f_209170_ && y < f_209171_ && z < f_209170_
					? values[((f_209171_ - 1 - y) * f_209170_ + x) * f_209170_ + z]
					: noiseFiller.m_207386_(context);
		}

		@Override
		public DensityFunction m_207056_() { return noiseFiller; }
	}
}
