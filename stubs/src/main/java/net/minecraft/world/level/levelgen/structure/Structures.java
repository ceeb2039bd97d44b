// Stand-in for the game's structure-starts step (the chunk generator placing the registered
// structures): in some chunks a jigsaw village or an end city tower starts, chosen from the seed
// and the chunk position.
package net.minecraft.world.level.levelgen.structure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement;
import net.minecraft.world.level.levelgen.structure.pools.LegacySinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.structures.EndCityPieces;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class Structures {
	/**
	 * Pieces stay within this many blocks of the start chunk, so a piece and the 12 blocks its beard
	 * reaches lie in the 3x3 chunks around the start.
	 */
	public static final int SPREAD = 4;
	public static final String VILLAGE_START = "village/centers";

	/** The village pools; weighted elements are the same object listed several times. */
	public static final Map<String, StructureTemplatePool> POOLS = Map.of(
			VILLAGE_START, new StructureTemplatePool(List.of(new SinglePoolElement("village/center"))),
			"village/streets", new StructureTemplatePool(weighted(new SinglePoolElement("village/street_straight"), 3,
					new LegacySinglePoolElement("village/street_corner"), 2)),
			"village/houses", new StructureTemplatePool(weighted(new SinglePoolElement("village/house_small"), 3,
					new LegacySinglePoolElement("village/house_big"), 2)));

	private Structures() {
	}

	public static void createStarts(long seed, ChunkAccess chunk, StructureTemplateManager templates) {
		ChunkPos pos = chunk.m_7697_();
		RandomSource random = new LegacyRandomSource(seed);
		random.m_188584_(pos.f_45578_ * random.m_188505_() ^ pos.f_45579_ * random.m_188505_() ^ seed);
		// One draw of 16 decides here: 0 or 1 starts a village, 2 an end city tower, and anything
		// else starts nothing. The game instead picks chunks from each structure's placement
		// spacing and keeps end cities to the End.
		int kind = random.m_188503_(16);
		if (kind > 2) {
			return;
		}
		// The start height here is a random 56 to 67, while the game puts a village's start on the
		// surface heightmap.
		BlockPos origin = new BlockPos(pos.m_45604_() + 8, 56 + random.m_188503_(12), pos.m_45605_() + 8);
		if (kind == 2) {
			List<StructurePiece> pieces = new ArrayList<>();
			EndCityPieces.startHouseTower(templates, origin, Rotation.getRandom(random), pieces, random);
			chunk.addStart(new StructureStart(TerrainAdjustment.NONE, pieces));
		} else {
			chunk.addStart(new StructureStart(TerrainAdjustment.BEARD_THIN,
					JigsawPlacement.addPieces(templates, POOLS, VILLAGE_START, origin, 4, limit(pos, origin), random)));
		}
	}

	/** Where a start's pieces may go: the start chunk widened by {@link #SPREAD}, from 16 below the origin to 32 above. */
	public static BoundingBox limit(ChunkPos pos, BlockPos origin) {
		return new BoundingBox(pos.m_45604_() - SPREAD, origin.m_123342_() - 16, pos.m_45605_() - SPREAD,
				pos.m_45604_() + 15 + SPREAD, origin.m_123342_() + 32, pos.m_45605_() + 15 + SPREAD);
	}

	private static List<StructurePoolElement> weighted(StructurePoolElement a, int weightA, StructurePoolElement b, int weightB) {
		List<StructurePoolElement> elements = new ArrayList<>(Collections.nCopies(weightA, a));
		elements.addAll(Collections.nCopies(weightB, b));
		return elements;
	}
}
