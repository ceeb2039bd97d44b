/*
 * Generates village pieces for seeds 0 to 399 twice from the same random seed. One run uses the
 * game's pools, where weighted elements repeat one object; the other uses pools where every entry
 * is a new copy. Both runs must give the same pieces and leave their randoms in the same state.
 * Counting template loads shows that at least one seed replayed repeats instead of trying them
 * again, and JigsawRewind must still report active at the end.
 */
package com.wellevo.fastchunkgen.opts.worldgen.vanilla.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.Structures;
import net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement;
import net.minecraft.world.level.levelgen.structure.pools.LegacySinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.junit.jupiter.api.Test;

class JigsawRewindTest {
	/**
	 * The village pools list weighted elements as one object several times; the same pools made of
	 * distinct copies have no repeats to replay, so the game tries every candidate there.
	 */
	@Test
	void repeatsReplayedGiveTheGamesPiecesAndRandom() {
		Map<String, StructureTemplatePool> copies = new HashMap<>();
		// Every entry is copied, so no object appears twice in any copied pool.
		Structures.POOLS.forEach((name, pool) -> copies.put(name, new StructureTemplatePool(pool.templates().stream().map(JigsawRewindTest::copy).toList())));
		ChunkPos chunk = new ChunkPos(0, 0);
		BlockPos origin = new BlockPos(8, 64, 8);
		boolean replayed = false;
		// past the first few hundred checks most repeats are replayed without a check
		for (long seed = 0; seed < 400; seed++) {
			Counting rewound = new Counting(), retried = new Counting();
			// Drawing once more from each random after building shows both runs used the random
			// alike.
			LegacyRandomSource rewoundRandom = new LegacyRandomSource(seed), retriedRandom = new LegacyRandomSource(seed);
			List<String> withRepeats = describe(JigsawPlacement.addPieces(rewound, Structures.POOLS, Structures.VILLAGE_START, origin, 4,
					Structures.limit(chunk, origin), rewoundRandom));
			List<String> withoutRepeats = describe(JigsawPlacement.addPieces(retried, copies, Structures.VILLAGE_START, origin, 4,
					Structures.limit(chunk, origin), retriedRandom));
			assertEquals(withoutRepeats, withRepeats, "seed " + seed);
			assertEquals(retriedRandom.m_188505_(), rewoundRandom.m_188505_(), "seed " + seed);
			// Fewer loads with repeats means some candidate was replayed without its template
			// being loaded.
			replayed |= rewound.loads < retried.loads;
		}
		assertTrue(replayed);
		assertTrue(JigsawRewind.active());
	}

	private static StructurePoolElement copy(StructurePoolElement element) {
		// Every pool element is assumed to be a SinglePoolElement; the cast throws otherwise.
		String name = ((SinglePoolElement) element).templateName();
		// LegacySinglePoolElement is tested first so a legacy entry stays legacy in its copy.
		return element instanceof LegacySinglePoolElement ? new LegacySinglePoolElement(name) : new SinglePoolElement(name);
	}

	private static List<String> describe(List<StructurePiece> pieces) {
		// Each piece is described by its m_209918_ value, rotation and bounding box.
		return pieces.stream().map(piece -> ((PoolElementStructurePiece) piece).m_209918_() + " " + ((PoolElementStructurePiece) piece).getRotation()
				+ " " + piece.getBoundingBox()).toList();
	}

	/** Counts template loads: every jigsaw shuffle loads its template once. */
	private static final class Counting extends StructureTemplateManager {
		/**
		 * Counts per manager; each run gets a new manager, so counts for one seed compare
		 * directly.
		 */
		int loads;

		@Override
		public StructureTemplate getOrCreate(String name) {
			loads++;
			return super.getOrCreate(name);
		}
	}
}
