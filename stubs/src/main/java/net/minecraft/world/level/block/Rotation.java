// Stand-in for Minecraft's Rotation: the four quarter turns a structure piece is placed with, about
// the vertical axis through its origin.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;

public enum Rotation {
	NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

	/** getShuffled: the four rotations shuffled by nextInt(4), nextInt(3), nextInt(2) in that order. */
	public static List<Rotation> m_221992_(RandomSource random) {
		List<Rotation> rotations = new ArrayList<>(List.of(values()));
		for (int i = rotations.size() - 1; i > 0; i--) {
			Collections.swap(rotations, i, random.m_188503_(i + 1));
		}
		return rotations;
	}

	public static Rotation getRandom(RandomSource random) {
		return values()[random.m_188503_(4)];
	}

	/** The position turned about the origin: a quarter turn clockwise takes (x, z) to (-z, x). */
	public BlockPos rotate(BlockPos pos) {
		int x = pos.m_123341_(), z = pos.m_123343_();
		return switch (this) {
			case NONE -> pos;
			case CLOCKWISE_90 -> new BlockPos(-z, pos.m_123342_(), x);
			case CLOCKWISE_180 -> new BlockPos(-x, pos.m_123342_(), -z);
			case COUNTERCLOCKWISE_90 -> new BlockPos(z, pos.m_123342_(), -x);
		};
	}

	public Direction rotate(Direction direction) {
		BlockPos turned = rotate(new BlockPos(direction.dx, direction.dy, direction.dz));
		for (Direction candidate : Direction.values()) {
			if (candidate.dx == turned.m_123341_() && candidate.dy == turned.m_123342_() && candidate.dz == turned.m_123343_()) {
				return candidate;
			}
		}
		throw new IllegalStateException(direction.toString());
	}
}
