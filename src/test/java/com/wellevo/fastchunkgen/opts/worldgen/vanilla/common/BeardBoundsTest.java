/*
 * Checks the bound query that Beardifier answers through CellBounds.BeardBounds. fcg$zeroIn may
 * claim a cell box is zero only where no piece or junction term reaches, and the bounded
 * beardifier must give the same density as a reference that walks every term. The main test
 * samples every point of 4-block cells on a grid around both pieces. The second test shows that an
 * ENCAPSULATE adjustment or a BoundingBox subclass keeps the query false even far away.
 */
package com.wellevo.fastchunkgen.opts.worldgen.vanilla.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

import org.junit.jupiter.api.Test;

class BeardBoundsTest {
	// a beard reaching from y 43 (ground 55 minus 12) to 81, a buried box far off and a junction between
	private static final List<Beardifier.Rigid> PIECES = List.of(
			new Beardifier.Rigid(new BoundingBox(0, 60, 0, 9, 69, 9), TerrainAdjustment.BEARD_THIN, -5),
			new Beardifier.Rigid(new BoundingBox(100, 60, 100, 104, 64, 104), TerrainAdjustment.BURY, 1));
	/**
	 * The junction at x 50 lies between the beard piece near the origin and the buried box near x
	 * 100, so the overall bounds include ground where no single term reaches.
	 */
	private static final List<JigsawJunction> JUNCTIONS = List.of(new JigsawJunction(50, 64, 0));

	@Test
	void computeUnchangedAndZeroOnlyWhereNoPieceReaches() {
		Beardifier beard = beard(PIECES);
		// A far ENCAPSULATE term is unbounded for the mixin, so this one's compute walks every term
		// everywhere; the term itself is 0 at every point sampled.
		List<Beardifier.Rigid> withFar = new ArrayList<>(PIECES);
		withFar.add(new Beardifier.Rigid(new BoundingBox(5000, 0, 5000, 5000, 0, 5000), TerrainAdjustment.ENCAPSULATE, 0));
		Beardifier full = beard(withFar);
		// This cast only succeeds because the beardifier class implements BeardBounds at run time.
		CellBounds.BeardBounds bounds = (CellBounds.BeardBounds) beard;
		int zeroRegions = 0;
		// x and z run from -24 to 120 and cover both boxes (0 to 9 and 100 to 104) with more than
		// 12 blocks of margin, and y 36 to 87 covers the beard's reach of 43 to 81 on both sides.
		for (int x = -24; x < 124; x += 4) {
			for (int y = 36; y < 88; y += 4) {
				for (int z = -24; z < 124; z += 4) {
					boolean zero = bounds.fcg$zeroIn(x, y, z, x + 3, y + 3, z + 3);
					zeroRegions += zero ? 1 : 0;
					for (int i = 0; i < 64; i++) {
						// The 64 values of i spread over the cell's 4x4x4 points: i & 3 is the x
						// offset, i >> 2 & 3 the y offset and i >> 4 the z offset; for example i
						// 37 gives offsets 1, 1, 2.
						DensityFunction.SinglePointContext at = new DensityFunction.SinglePointContext(x + (i & 3), y + (i >> 2 & 3), z + (i >> 4));
						double value = full.m_207386_(at);
						// Equality with the full walk shows the bounded compute skips only terms
						// that add nothing at this point.
						assertEquals(value, beard.m_207386_(at), at::toString);
						if (zero) {
							assertEquals(0.0, value, at::toString);
						}
					}
				}
			}
		}
		// Without this the test would also pass if fcg$zeroIn always answered false.
		assertTrue(zeroRegions > 0);
		// 12 blocks past the box's side is still reached, 13 is not, also between terms inside the overall bounds
		assertNotEquals(0.0, full.m_207386_(new DensityFunction.SinglePointContext(21, 60, 5)));
		// The box ends at x 9, so a cell starting at x 21 touches the 12-block reach, and one
		// starting at 22 begins 13 blocks out.
		assertFalse(bounds.fcg$zeroIn(21, 60, 0, 24, 63, 3));
		assertTrue(bounds.fcg$zeroIn(22, 60, 0, 25, 63, 3));
		// This cell's top y 43 is the lowest y the beard reaches; the next cell, from 82, lies
		// wholly above the top reach of 81.
		assertFalse(bounds.fcg$zeroIn(0, 40, 0, 3, 43, 3));
		assertTrue(bounds.fcg$zeroIn(0, 82, 0, 3, 85, 3));
	}

	/**
	 * Both beardifiers are asked about a cell 5000 blocks from their only piece, where a bounded
	 * term could not reach, and must still answer false.
	 */
	@Test
	void unknownAdjustmentOrBoxClassIsNeverZero() {
		Beardifier encapsulated = beard(List.of(new Beardifier.Rigid(new BoundingBox(0, 60, 0, 9, 69, 9), TerrainAdjustment.ENCAPSULATE, 0)));
		// The empty anonymous body makes a BoundingBox of another class with the same corners.
		Beardifier subclassed = beard(List.of(new Beardifier.Rigid(new BoundingBox(0, 60, 0, 9, 69, 9) {}, TerrainAdjustment.BEARD_BOX, 0)));
		// the ENCAPSULATE term reaches past 12 blocks, which is why it must stay unbounded
		assertNotEquals(0.0, encapsulated.m_207386_(new DensityFunction.SinglePointContext(25, 64, 5)));
		assertFalse(((CellBounds.BeardBounds) encapsulated).fcg$zeroIn(5000, 0, 5000, 5003, 3, 5003));
		assertFalse(((CellBounds.BeardBounds) subclassed).fcg$zeroIn(5000, 0, 5000, 5003, 3, 5003));
	}

	private static Beardifier beard(List<Beardifier.Rigid> pieces) {
		// Each call copies the lists into new fastutil lists, so every beardifier consumes its own
		// iterators and PIECES and JUNCTIONS can be reused.
		return new Beardifier(new ObjectArrayList<>(pieces).iterator(), new ObjectArrayList<>(JUNCTIONS).iterator());
	}
}
