/*
 * Wraps the processor list of each StructurePlaceSettings in a synchronized list as its
 * constructor returns, so concurrent adds and reads of processors are serialized per instance.
 */
package com.wellevo.fastchunkgen.fixes.worldgen.threading_issues.mixin.threading;

import java.util.Collections;
import java.util.List;

import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(StructurePlaceSettings.class)
public class MixinStructurePlacementData {

	@Mutable
	@Shadow
	@Final
	private List<StructureProcessor> f_74370_;

	@Inject(method = {"<init>"}, at = {@At("RETURN")})
	private void onInit(CallbackInfo ci) {
		// Runs after the constructor's own assignment, so the wrapper covers whatever list the
		// constructor set, and iterating it still needs a manual lock on the wrapper.
		f_74370_ = Collections.synchronizedList(f_74370_);
	}

}
