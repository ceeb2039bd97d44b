/*
 * After each StructureTemplate constructor returns, replaces its two list fields with synchronized
 * wrappers, so single list calls made from different threads are serialized per template.
 */
package com.wellevo.fastchunkgen.fixes.worldgen.threading_issues.mixin.threading;

import java.util.Collections;
import java.util.List;

import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(StructureTemplate.class)
public class MixinStructure {

	/**
	 * Mutable is what allows onInit to reassign this final field.
	 */
	@Mutable
	@Shadow
	@Final
	private List< StructureTemplate.Palette > f_74482_;

	@Mutable
	@Shadow
	@Final
	private List< StructureTemplate.StructureEntityInfo > f_74483_;

	@Inject(method = "<init>", at = @At("RETURN"))
	private void onInit( CallbackInfo ci ) {
		// The wrapper only guards single calls, so iterating either list still needs a manual lock
		// on the wrapper.
		f_74482_ = Collections.synchronizedList( f_74482_ );
		f_74483_ = Collections.synchronizedList( f_74483_ );
	}
}
