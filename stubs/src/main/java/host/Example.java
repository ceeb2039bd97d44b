// The host's example run, standing in for a server generating chunks: takes a seed and chunk
// positions, runs each chunk through the structure starts, biomes, noise and surface steps via
// ChunkStatus's generate step on a worker pool, saves it with ChunkSerializer.write and prints its
// position, a digest of its blocks and a digest of its saved tag. Run under the host agent it is the
// game with the mod; without it, the game alone.
package host;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class Example {
	private final ServerLevel level;
	private final NoiseBasedChunkGenerator generator;
	private final StructureTemplateManager templates = new StructureTemplateManager();
	private final ThreadedLevelLightEngine light = new ThreadedLevelLightEngine();
	private final ExecutorService pool = Executors.newFixedThreadPool(2);

	public Example(long seed) {
		NoiseGeneratorSettings settings = NoiseGeneratorSettings.overworldLike();
		this.level = new ServerLevel(seed, settings);
		this.generator = new NoiseBasedChunkGenerator(MultiNoiseBiomeSource.overworldLike(), new Holder.Direct<>(settings));
	}

	/** Usage: Example seed x,z [x,z ...] */
	public static void main(String[] args) throws Exception {
		Example example = new Example(Long.parseLong(args[0]));
		List<ChunkPos> positions = new ArrayList<>();
		for (int i = 1; i < args.length; i++) {
			String[] xz = args[i].split(",");
			positions.add(new ChunkPos(Integer.parseInt(xz[0].trim()), Integer.parseInt(xz[1].trim())));
		}
		for (String line : example.generate(positions)) {
			System.out.println(line);
		}
	}

	/** Generates the chunks and gives one line per chunk: position, block digest, saved tag digest. */
	public List<String> generate(List<ChunkPos> positions) throws Exception {
		try {
			step(ChunkStatus.f_62315_, around(positions, 3), 0);
			step(ChunkStatus.STRUCTURE_REFERENCES, around(positions, 1), 0);
			step(ChunkStatus.BIOMES, around(positions, 1), 2);
			step(ChunkStatus.NOISE, positions, 2);
			step(ChunkStatus.SURFACE, positions, 2);
			List<String> lines = new ArrayList<>();
			for (ChunkPos pos : positions) {
				ChunkAccess chunk = chunk(pos);
				lines.add("chunk " + pos.f_45578_ + "," + pos.f_45579_ + " blocks=" + digest(blocks(chunk))
						+ " tag=" + digest(canonical(ChunkSerializer.write(level, chunk))));
			}
			return lines;
		} finally {
			pool.shutdown();
		}
	}

	public ChunkAccess chunk(ChunkPos pos) {
		return level.m_6325_(pos.f_45578_, pos.f_45579_);
	}

	/** Runs one status on each chunk in parallel, each with the square of chunks around it. */
	private void step(ChunkStatus status, List<ChunkPos> positions, int radius) {
		List<CompletableFuture<?>> running = new ArrayList<>();
		for (ChunkPos pos : positions) {
			List<ChunkAccess> region = new ArrayList<>();
			for (int dz = -radius; dz <= radius; dz++) {
				for (int dx = -radius; dx <= radius; dx++) {
					region.add(level.m_6325_(pos.f_45578_ + dx, pos.f_45579_ + dz));
				}
			}
			running.add(CompletableFuture.supplyAsync(() -> status.m_280308_(pool, level, generator, templates, light,
					chunk -> CompletableFuture.completedFuture(com.mojang.datafixers.util.Either.left(chunk)), region), pool).thenCompose(future -> future));
		}
		CompletableFuture.allOf(running.toArray(CompletableFuture[]::new)).join();
	}

	private static List<ChunkPos> around(List<ChunkPos> positions, int radius) {
		Set<ChunkPos> all = new LinkedHashSet<>();
		for (ChunkPos pos : positions) {
			for (int dz = -radius; dz <= radius; dz++) {
				for (int dx = -radius; dx <= radius; dx++) {
					all.add(new ChunkPos(pos.f_45578_ + dx, pos.f_45579_ + dz));
				}
			}
		}
		return new ArrayList<>(all);
	}

	private static String blocks(ChunkAccess chunk) {
		StringBuilder out = new StringBuilder();
		ChunkPos pos = chunk.m_7697_();
		for (int y = chunk.m_141937_(); y < chunk.m_151558_(); y++) {
			for (int z = 0; z < 16; z++) {
				for (int x = 0; x < 16; x++) {
					out.append(chunk.m_8055_(new BlockPos(pos.m_45604_() + x, y, pos.m_45605_() + z)).m_60734_().name()).append(';');
				}
			}
		}
		return out.toString();
	}

	/** The saved tag with each section's block states written out per position, whatever the palette order. */
	private static String canonical(CompoundTag tag) {
		StringBuilder out = new StringBuilder();
		for (String key : new java.util.TreeSet<>(tag.m_128431_())) {
			Tag value = tag.m_128423_(key);
			if (key.equals("sections")) {
				for (Tag section : (ListTag) value) {
					CompoundTag states = (CompoundTag) ((CompoundTag) section).m_128423_("block_states");
					ListTag palette = states.m_128437_("palette", 10);
					int bits = PalettedContainer.Strategy.f_188137_.m_188151_(Block.f_49791_, palette.size());
					SimpleBitStorage ids = bits == 0 ? null : new SimpleBitStorage(bits, 4096, states.m_128467_("data"));
					out.append(((CompoundTag) section).m_128423_("Y")).append(':');
					for (int i = 0; i < 4096; i++) {
						out.append(palette.get(ids == null ? 0 : ids.m_13514_(i))).append(';');
					}
				}
			} else {
				out.append(key).append('=').append(value).append(';');
			}
		}
		return out.toString();
	}

	private static String digest(String text) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
		return HexFormat.of().formatHex(hash, 0, 8);
	}
}
