/*
 * Only onLoad does any work. The other hooks give the neutral answers Mixin accepts, so which
 * mixins apply, and to what, is decided entirely by each config's own JSON.
 */
package com.wellevo.fastchunkgen;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Config plugin of every mixin config. It starts MixinExtras when a config loads, before any
 * mixin applies, and otherwise leaves every config as written.
 */
public class FastChunkGenMixinPlugin implements IMixinConfigPlugin {
	@Override
	public void onLoad(String mixinPackage) {
		// Every config names this plugin, so init runs once for each config that loads, not just
		// once overall.
		MixinExtrasBootstrap.init();
	}

	@Override
	public String getRefMapperConfig() {
		// Returning null keeps the refmap named in the config itself.
		return null;
	}

	@Override
	public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
		// True for every target and mixin pair, so no mixin is filtered out here.
		return true;
	}

	@Override
	public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
	}

	@Override
	public List<String> getMixins() {
		// Null adds no mixins beyond those the config lists.
		return null;
	}

	@Override
	public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
	}

	@Override
	public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
	}
}
