// Stand-in for Minecraft's Beardifier: the density the structures near a chunk add to its terrain.
// Each piece adds a smooth term by its terrain adjustment and each junction a smooth bump. A term of
// BURY, BEARD_THIN or BEARD_BOX is exactly 0 farther than 12 blocks from its piece's box (the box
// stretched down or up to the piece's ground level), and a junction's farther than 12 blocks from
// it; an ENCAPSULATE term reaches 24 blocks.
package net.minecraft.world.level.levelgen;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectList;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

public class Beardifier implements DensityFunctions.BeardifierOrMarker, DensityFunction.SimpleFunction {
	public static final int REACH = 12;

	protected final ObjectListIterator<Beardifier.Rigid> f_158065_;
	protected final ObjectListIterator<JigsawJunction> f_158066_;

	public Beardifier(ObjectListIterator<Beardifier.Rigid> pieces, ObjectListIterator<JigsawJunction> junctions) {
		this.f_158065_ = pieces;
		this.f_158066_ = junctions;
	}

	/** The pieces (and their junctions) of the starts near the chunk that come within 12 blocks of its columns. */
	public static Beardifier forStructuresInChunk(StructureManager structures, ChunkPos pos) {
		int minX = pos.m_45604_() - REACH, minZ = pos.m_45605_() - REACH, maxX = pos.m_45604_() + 15 + REACH, maxZ = pos.m_45605_() + 15 + REACH;
		ObjectList<Rigid> rigids = new ObjectArrayList<>();
		ObjectList<JigsawJunction> junctions = new ObjectArrayList<>();
		for (StructureStart start : structures.startsNear(pos)) {
			TerrainAdjustment adjustment = start.getTerrainAdjustment();
			if (adjustment == TerrainAdjustment.NONE) {
				continue;
			}
			for (StructurePiece piece : start.getPieces()) {
				if (!piece.getBoundingBox().intersects(minX, minZ, maxX, maxZ)) {
					continue;
				}
				// Every pool piece adds a term here, where Minecraft adds one only for pieces with
				// a rigid projection, still keeping the junctions of the rest.
				if (piece instanceof PoolElementStructurePiece jigsawPiece) {
					rigids.add(new Rigid(piece.getBoundingBox(), adjustment, jigsawPiece.getGroundLevelDelta()));
					for (JigsawJunction junction : jigsawPiece.getJunctions()) {
						if (junction.m_210252_() >= minX && junction.m_210252_() <= maxX && junction.m_210258_() >= minZ && junction.m_210258_() <= maxZ) {
							junctions.add(junction);
						}
					}
				} else {
					rigids.add(new Rigid(piece.getBoundingBox(), adjustment, 0));
				}
			}
		}
		return new Beardifier(rigids.iterator(), junctions.iterator());
	}

	/** compute: the sum of every piece's and every junction's term at the point. */
	@Override
	public double m_207386_(FunctionContext context) {
		int x = context.m_207115_(), y = context.m_207114_(), z = context.m_207113_();
		double density = 0.0;
		while (f_158065_.hasNext()) {
			density += pieceTerm(f_158065_.next(), x, y, z);
		}
		f_158065_.back(Integer.MAX_VALUE);
		while (f_158066_.hasNext()) {
			JigsawJunction junction = f_158066_.next();
			density += 0.4 * falloff(Math.abs(x - junction.m_210252_()), REACH) * falloff(Math.abs(y - junction.m_210257_()), REACH)
					* falloff(Math.abs(z - junction.m_210258_()), REACH);
		}
		f_158066_.back(Integer.MAX_VALUE);
		return density;
	}

	/**
	 * These polynomial falloffs belong to this stub; Minecraft's Beardifier builds beard terms
	 * from a precomputed kernel and bury terms from a linear falloff over 6 blocks, so densities
	 * differ.
	 */
	private static double pieceTerm(Rigid rigid, int x, int y, int z) {
		BoundingBox box = rigid.f_223944_();
		int groundY = box.m_162396_() + rigid.f_223946_();
		int dx = Math.max(0, Math.max(box.m_162395_() - x, x - box.m_162399_()));
		int dy = Math.max(0, Math.max(Math.min(groundY, box.m_162396_()) - y, y - Math.max(groundY, box.m_162400_())));
		int dz = Math.max(0, Math.max(box.m_162398_() - z, z - box.m_162401_()));
		return switch (rigid.f_223945_()) {
			case NONE -> 0.0;
			case BURY -> 0.8 * falloff(dx, REACH) * falloff(dy, REACH) * falloff(dz, REACH);
			case BEARD_THIN -> falloff(dx, REACH) * falloff(dy, REACH) * falloff(dz, REACH) * Mth.m_14008_((groundY - y) / 12.0, -1.0, 1.0);
			case BEARD_BOX -> 0.7 * falloff(dx, REACH) * falloff(dy, REACH) * falloff(dz, REACH) * Mth.m_14008_((groundY - y) / 4.0, -1.0, 1.0);
			case ENCAPSULATE -> 0.3 * falloff(dx, 2 * REACH) * falloff(dy, 2 * REACH) * falloff(dz, 2 * REACH);
		};
	}

	/** 1 at distance 0, falling smoothly to exactly 0 beyond reach. */
	private static double falloff(int distance, int reach) {
		double t = distance / (reach + 1.0);
		return t >= 1.0 ? 0.0 : (1.0 - t * t) * (1.0 - t * t);
	}

	/** The largest magnitude the terms add up to. */
	private double magnitude() {
		double total = 0.0;
		while (f_158065_.hasNext()) {
			total += switch (f_158065_.next().f_223945_()) {
				case NONE -> 0.0;
				case BURY -> 0.8;
				case BEARD_THIN -> 1.0;
				case BEARD_BOX -> 0.7;
				case ENCAPSULATE -> 0.3;
			};
		}
		f_158065_.back(Integer.MAX_VALUE);
		while (f_158066_.hasNext()) {
			f_158066_.next();
			total += 0.4;
		}
		f_158066_.back(Integer.MAX_VALUE);
		return total;
	}

	/**
	 * Finite bounds here, where Minecraft's Beardifier reports negative and positive infinity.
	 */
	@Override
	public double m_207402_() {
		return -magnitude();
	}

	@Override
	public double m_207401_() {
		return magnitude();
	}

	@Override
	public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() {
		return new KeyDispatchDataCodec<>("beardifier");
	}

	public record Rigid(BoundingBox f_223944_, TerrainAdjustment f_223945_, int f_223946_) {
	}
}
