// Stand-in for Minecraft's ChunkStatus: the generation steps a chunk goes through, each with its task.
package net.minecraft.world.level.chunk;

import com.google.common.collect.ImmutableList;
import com.mojang.datafixers.util.Either;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.profiling.jfr.JvmProfiler;
import net.minecraft.util.profiling.jfr.callback.ProfiledDuration;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.Structures;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class ChunkStatus {
	private static final EnumSet<Heightmap.Types> WORLDGEN = EnumSet.of(Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG);
	/**
	 * Lacks the MOTION_BLOCKING and MOTION_BLOCKING_NO_LEAVES heightmaps, which Minecraft's
	 * post-feature statuses also keep.
	 */
	private static final EnumSet<Heightmap.Types> FINAL = EnumSet.of(Heightmap.Types.OCEAN_FLOOR, Heightmap.Types.WORLD_SURFACE);
	private static final GenerationTask PASS = (status, executor, level, generator, templates, light, full, chunks, chunk) ->
			CompletableFuture.completedFuture(Either.left(chunk));

	public static final ChunkStatus EMPTY = new ChunkStatus("empty", null, WORLDGEN, PASS);
	public static final ChunkStatus f_62315_ = new ChunkStatus("structure_starts", EMPTY, WORLDGEN,
			(status, executor, level, generator, templates, light, full, chunks, chunk) -> {
				Structures.createStarts(level.getSeed(), chunk, templates);
				return CompletableFuture.completedFuture(Either.left(chunk));
			});
	/**
	 * Does nothing here, as do features, initialize_light and full, whose Minecraft counterparts
	 * add references, place features, set up light and make a LevelChunk; Minecraft also has
	 * carvers, light and spawn steps, so indexes differ.
	 */
	public static final ChunkStatus STRUCTURE_REFERENCES = new ChunkStatus("structure_references", f_62315_, WORLDGEN, PASS);
	public static final ChunkStatus BIOMES = new ChunkStatus("biomes", STRUCTURE_REFERENCES, WORLDGEN,
			(status, executor, level, generator, templates, light, full, chunks, chunk) -> {
				// Uses the empty blender, where Minecraft blends biomes and noise through a
				// blender built from the region.
				generator.createBiomes(level.randomState(), Blender.m_190153_(), structures(level, chunks, status), chunk);
				return CompletableFuture.completedFuture(Either.left(chunk));
			});
	public static final ChunkStatus NOISE = new ChunkStatus("noise", BIOMES, WORLDGEN,
			(status, executor, level, generator, templates, light, full, chunks, chunk) -> {
				generator.fillFromNoise(Blender.m_190153_(), level.randomState(), structures(level, chunks, status), chunk);
				return CompletableFuture.completedFuture(Either.left(chunk));
			});
	public static final ChunkStatus SURFACE = new ChunkStatus("surface", NOISE, WORLDGEN,
			(status, executor, level, generator, templates, light, full, chunks, chunk) -> {
				WorldGenRegion region = new WorldGenRegion(level, chunks, status, 0);
				generator.buildSurface(region, new StructureManager(region), level.randomState(), chunk);
				return CompletableFuture.completedFuture(Either.left(chunk));
			});
	public static final ChunkStatus FEATURES = new ChunkStatus("features", SURFACE, FINAL, PASS);
	public static final ChunkStatus f_279614_ = new ChunkStatus("initialize_light", FEATURES, FINAL, PASS);
	public static final ChunkStatus FULL = new ChunkStatus("full", f_279614_, FINAL, PASS);

	/** The status a chunk needs at each distance from a chunk being made full. */
	private static final List<ChunkStatus> f_62330_ = ImmutableList.of(FULL, FEATURES, SURFACE, BIOMES, STRUCTURE_REFERENCES);

	private final String name;
	private final int index;
	private final EnumSet<Heightmap.Types> heightmaps;
	private final GenerationTask f_62335_;

	public ChunkStatus(String name, ChunkStatus parent, EnumSet<Heightmap.Types> heightmaps, GenerationTask task) {
		this.name = name;
		this.index = parent == null ? 0 : parent.index + 1;
		this.heightmaps = heightmaps;
		this.f_62335_ = task;
	}

	private static StructureManager structures(ServerLevel level, List<ChunkAccess> chunks, ChunkStatus status) {
		return new StructureManager(new WorldGenRegion(level, chunks, status, 0));
	}

	/**
	 * An index outside the list throws here, where Minecraft gives EMPTY past the end and FULL for
	 * a negative distance.
	 */
	public static ChunkStatus getStatusAroundFullChunk(int distance) {
		return f_62330_.get(distance);
	}

	public static int maxDistance() { return f_62330_.size(); }

	public boolean m_62427_(ChunkStatus other) { return index >= other.index; }

	public EnumSet<Heightmap.Types> m_62500_() { return heightmaps; }

	/** Runs this step on the middle chunk of the square of chunks it may touch. */
	public CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> m_280308_(Executor executor, ServerLevel level,
			ChunkGenerator generator, StructureTemplateManager templates, ThreadedLevelLightEngine light,
			Function<ChunkAccess, CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> full,
			List<ChunkAccess> chunks) {
		ChunkAccess chunk = chunks.get(chunks.size() / 2);
		ProfiledDuration duration = JvmProfiler.f_185340_.m_183559_(chunk.m_7697_(), level.m_46472_(), toString());
		return f_62335_.m_214024_(this, executor, level, generator, templates, light, full, chunks, chunk).thenApply(result -> {
			if (result.left().isPresent() && result.left().get() instanceof ProtoChunk proto && !proto.m_6415_().m_62427_(this)) {
				proto.m_7150_(this);
			}
			if (duration != null) {
				duration.m_185413_();
			}
			return result;
		});
	}

	@Override
	public String toString() { return name; }

	public interface GenerationTask {
		CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> m_214024_(ChunkStatus status, Executor executor,
				ServerLevel level, ChunkGenerator generator, StructureTemplateManager templates, ThreadedLevelLightEngine light,
				Function<ChunkAccess, CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> full,
				List<ChunkAccess> chunks, ChunkAccess chunk);
	}
}
