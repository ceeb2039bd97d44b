/*
 * Serializes calls to EndCityPieces.startHouseTower behind one static lock, so at most one call
 * runs at a time across all threads while the others block until it returns.
 */
package com.wellevo.fastchunkgen.fixes.worldgen.threading_issues.mixin.threading;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.structures.EndCityPieces;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(EndCityPieces.class)
public class MixinEndCityPieces {

	/**
	 * One lock object shared by every thread and every call, so the wrapper excludes any two
	 * concurrent calls, not only calls for the same city.
	 */
	@Unique
	private static final Object fcg$GENERATOR_LOCK = new Object();

	@WrapMethod(method = "startHouseTower")
	private static void fcg$oneCityAtATime( StructureTemplateManager templates, BlockPos pos, Rotation rotation, List<StructurePiece> pieces, RandomSource random, Operation<Void> original ) {
		// The original runs inside the lock with unchanged arguments, and an exception from it
		// still releases the monitor as it leaves the block.
		synchronized ( fcg$GENERATOR_LOCK ) {
			original.call( templates, pos, rotation, pieces, random );
		}
	}
}
