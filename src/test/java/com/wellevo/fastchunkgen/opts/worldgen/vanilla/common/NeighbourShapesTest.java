/*
 * Checks NeighbourShapes.isStatic, which counts stone's default state as static and the grass
 * block's as not.
 */
package com.wellevo.fastchunkgen.opts.worldgen.vanilla.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class NeighbourShapesTest {
	/** Blocks whose classes up to BlockBehaviour keep the base updateShape are static; grass declares its own. */
	@Test
	void staticUnlessABlockClassDeclaresUpdateShape() {
		assertTrue(NeighbourShapes.isStatic(Blocks.STONE.m_49966_()));
		assertFalse(NeighbourShapes.isStatic(Blocks.GRASS_BLOCK.m_49966_()));
	}
}
