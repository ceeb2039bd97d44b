// Stand-in for Minecraft's JigsawPlacement: grows a structure from a start piece by attaching pool
// elements at jigsaw blocks, breadth first, up to a depth and inside an allowed box.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class JigsawPlacement {
	private JigsawPlacement() {
	}

	/** The pieces of a structure started from the start pool at pos; every piece lies inside limit. */
	public static List<StructurePiece> addPieces(StructureTemplateManager templates, Map<String, StructureTemplatePool> pools,
			String startPool, BlockPos pos, int maxDepth, BoundingBox limit, RandomSource random) {
		StructurePoolElement element = pools.get(startPool).getRandomTemplate(random);
		Rotation rotation = Rotation.getRandom(random);
		PoolElementStructurePiece start = new PoolElementStructurePiece(element, pos, rotation,
				element.getBoundingBox(templates, pos, rotation), 1);
		List<StructurePiece> pieces = new ArrayList<>();
		pieces.add(start);
		Placer placer = new Placer(templates, pools, maxDepth, limit, pieces, random);
		placer.placing.add(new PieceState(start, 0));
		while (!placer.placing.isEmpty()) {
			PieceState next = placer.placing.removeFirst();
			placer.tryPlacingChildren(next.piece(), next.depth());
		}
		return pieces;
	}

	record PieceState(PoolElementStructurePiece piece, int depth) {
	}

	static final class Placer {
		private final StructureTemplateManager f_227256_;
		private final Map<String, StructureTemplatePool> pools;
		private final int maxDepth;
		private final BoundingBox limit;
		private final List<? super PoolElementStructurePiece> f_210319_;
		private final RandomSource random;
		final Deque<PieceState> placing = new ArrayDeque<>();

		Placer(StructureTemplateManager templates, Map<String, StructureTemplatePool> pools, int maxDepth, BoundingBox limit,
				List<? super PoolElementStructurePiece> pieces, RandomSource random) {
			this.f_227256_ = templates;
			this.pools = pools;
			this.maxDepth = maxDepth;
			this.limit = limit;
			this.f_210319_ = pieces;
			this.random = random;
		}

		/**
		 * For each of the piece's jigsaw blocks, tries the target pool's candidates in shuffled order,
		 * each in shuffled rotations, each by its jigsaw blocks facing back; the first one that fits is
		 * placed and the next jigsaw block is taken. Whether a candidate fits depends only on the
		 * pieces placed so far, never on what the random draws.
		 */
		void tryPlacingChildren(PoolElementStructurePiece piece, int depth) {
			jigsaws:
			for (StructureTemplate.StructureBlockInfo jigsaw : piece.m_209918_().m_213638_(f_227256_, piece.getPosition(), piece.getRotation(), random)) {
				StructureTemplatePool pool = jigsaw.pool() == null ? null : pools.get(jigsaw.pool());
				if (pool == null) {
					continue;
				}
				BlockPos target = jigsaw.pos().m_121945_(jigsaw.facing());
				for (StructurePoolElement candidate : pool.getShuffledTemplates(random)) {
					for (Rotation rotation : Rotation.m_221992_(random)) {
						for (StructureTemplate.StructureBlockInfo back : candidate.m_213638_(f_227256_, BlockPos.f_121853_, rotation, random)) {
							// Only the facings are compared here, while the game's test also needs
							// the two jigsaw blocks' names and targets to match.
							if (!opposite(back.facing(), jigsaw.facing())) {
								continue;
							}
							BlockPos origin = new BlockPos(target.m_123341_() - back.pos().m_123341_(),
									target.m_123342_() - back.pos().m_123342_(), target.m_123343_() - back.pos().m_123343_());
							BoundingBox box = candidate.getBoundingBox(f_227256_, origin, rotation);
							if (!fits(box)) {
								continue;
							}
							PoolElementStructurePiece child = new PoolElementStructurePiece(candidate, origin, rotation, box, 1);
							// Only the parent gets a junction here, while the game also gives the
							// child one, pointing back at the parent's jigsaw.
							piece.addJunction(new JigsawJunction(jigsaw.pos().m_123341_(), jigsaw.pos().m_123342_(), jigsaw.pos().m_123343_()));
							f_210319_.add(child);
							if (depth + 1 < maxDepth) {
								placing.addLast(new PieceState(child, depth + 1));
							}
							continue jigsaws;
						}
					}
				}
			}
		}

		/**
		 * The game keeps a free-space shape, cut from the allowed volume as pieces are placed.
		 * Here a box fits if it lies inside limit and overlaps no placed box.
		 */
		private boolean fits(BoundingBox box) {
			if (!limit.isInside(box)) {
				return false;
			}
			for (Object placed : f_210319_) {
				if (((StructurePiece) placed).getBoundingBox().intersects(box)) {
					return false;
				}
			}
			return true;
		}

		private static boolean opposite(Direction a, Direction b) {
			return a.dx == -b.dx && a.dy == -b.dy && a.dz == -b.dz;
		}
	}
}
