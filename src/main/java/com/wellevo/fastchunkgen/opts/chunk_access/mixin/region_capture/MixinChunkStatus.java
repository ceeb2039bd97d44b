/*
 * Replaces m_280308_ on ChunkStatus so that, while this status's GenerationTask is being started,
 * CurrentWorldGenState holds a WorldGenRegion built from the step's chunk list. The chunk in the
 * middle of the list is the one handed to the task and the one timed by JvmProfiler. When the
 * task's future completes, a ProtoChunk result gets m_7150_ with this status unless its m_6415_
 * value passes m_62427_ for it, and the profiler duration is ended.
 */
package com.wellevo.fastchunkgen.opts.chunk_access.mixin.region_capture;

import com.wellevo.fastchunkgen.opts.chunk_access.common.CurrentWorldGenState;
import com.mojang.datafixers.util.Either;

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
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

/**
 * A priority of 990 is below Mixin's default of 1000.
 */
@Mixin(value = ChunkStatus.class, priority = 990)
public abstract class MixinChunkStatus {

	/**
	 * The GenerationTask that does this status's actual work.
	 */
	@Shadow
	@Final
	private ChunkStatus.GenerationTask f_62335_;

	/**
	 * Shadowed so it can be called on this instance; it labels the profiler entry.
	 */
	@Override
	@Shadow
	public abstract String toString();

	@Overwrite
	public CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> m_280308_(Executor executor, ServerLevel world, ChunkGenerator generator, StructureTemplateManager structureTemplateManager, ThreadedLevelLightEngine lightingProvider, Function<ChunkAccess, CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> fullChunkConverter, List<ChunkAccess> chunks) {
		try {
			// The cast goes through Object because the mixin class is not a ChunkStatus at compile
			// time.
			var thiz = (ChunkStatus) (Object) this;

			// record the region being generated for the duration of this step
			CurrentWorldGenState.setCurrentRegion(new WorldGenRegion(world, chunks, thiz, -1));

			// Integer division picks the middle entry, e.g. index 4 for a list of 9 chunks.
			ChunkAccess chunk = chunks.get(chunks.size() / 2);
			ProfiledDuration finishable = JvmProfiler.f_185340_.m_183559_(chunk.m_7697_(), world.m_46472_(), this.toString());

			CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> completableFuture =
					this.f_62335_.m_214024_(thiz, executor, world, generator, structureTemplateManager, lightingProvider, fullChunkConverter, chunks, chunk);

			// This callback runs when the future completes, which may be after the finally block
			// has already cleared the region.
			return completableFuture.thenApply(either -> {
				if (either.left().isPresent()) {
					Object leftValue = either.left().get();
					if (leftValue instanceof ProtoChunk protoChunk) {
						if (!protoChunk.m_6415_().m_62427_(thiz)) {
							protoChunk.m_7150_(thiz);
						}
					}
				}

				// The profiler may hand back null, and then there is nothing to finish.
				if (finishable != null) {
					finishable.m_185413_();
				}

				return either;
			});

		} finally {
			// Runs as soon as the future is built, so the region is set only while this method
			// runs, and also if the task throws.
			CurrentWorldGenState.clearCurrentRegion();
		}
	}
}
