/*
 * Once ChunkStatus finishes static initialization, appends ChunkStatus.f_62315_ to the end of the
 * static list f_62330_ and stores the result back as an immutable list.
 */
package com.wellevo.fastchunkgen.fixes.worldgen.vanilla_bugs.mixin.incorrect_required_status_for_generation_in_structure_references_status;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.chunk.ChunkStatus;

import org.spongepowered.asm.mixin.Dynamic;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChunkStatus.class)
public class MixinChunkStatus {

	@Mutable
	@Shadow
	@Final
	private static List< ChunkStatus > f_62330_;

	@Inject(method = "<clinit>", at = @At("RETURN"))
	private static @Dynamic
	void appendStructureStarts( CallbackInfo info ) {
		// The list is copied first because the stored one may not accept changes, and the new
		// entry lands at the old size, so a list of 10 gains index 10.
		List< ChunkStatus > distanceToStatus = new ArrayList<>( f_62330_ );
		distanceToStatus.add( ChunkStatus.f_62315_ );
		// Reassigning this final field relies on Mutable, and every reader after class
		// initialization sees the longer list.
		f_62330_ = ImmutableList.copyOf( distanceToStatus );
	}
}
