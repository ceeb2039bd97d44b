package com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.jigsaw_rewind;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.wellevo.fastchunkgen.opts.worldgen.vanilla.common.JigsawRewind;

import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

// repeated candidate elements within one candidate list have their random consumption
// replayed instead of being tried again
@Mixin(targets = "net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement$Placer")
public abstract class MixinPlacer {
	@Shadow @Final private StructureTemplateManager f_227256_;
	@Shadow @Final private List<?> f_210319_;
	
	@Unique private Iterator<?> fcg$candidates;
	@Unique private ReferenceOpenHashSet<Object> fcg$tried;
	@Unique private Reference2ObjectOpenHashMap<Object, int[]> fcg$bounds;
	@Unique private Object fcg$repeat;
	@Unique private Object fcg$unverified;
	@Unique private int fcg$piecesBefore;
	
	/**
	 * Ordinal 1 is the second Iterator.next in tryPlacingChildren. With require = 0, a missing
	 * target leaves the game's behaviour unchanged.
	 */
	@WrapOperation(method = "tryPlacingChildren", at = @At(
			value = "INVOKE",
			target = "Ljava/util/Iterator;next()Ljava/lang/Object;",
			ordinal = 1), require = 0)
	private Object fcg$noteRepeat(Iterator<?> iterator, Operation<Object> original) {
		Object element = original.call(iterator);
		
		// the previous unverified repeat is settled once the next candidate is drawn
		if (this.fcg$unverified != null) {
			this.fcg$verifyFailure();
		}
		
		// Candidate lists are told apart by iterator identity, so repeats are only detected within
		// one list.
		if (iterator != this.fcg$candidates) { // a new candidate list starts
			this.fcg$candidates = iterator;
			if (this.fcg$tried != null) {
				this.fcg$tried.clear();
			}
		}
		
		// Cleared on every draw, so a repeat applies only to the shuffle of the element just
		// drawn.
		this.fcg$repeat = null;
		if (element == null || !JigsawRewind.supported(element)) {
			return element;
		}
		if (this.fcg$tried == null) {
			this.fcg$tried = new ReferenceOpenHashSet<>();
		}
		// The set compares by reference. add fails on the second and later draws of the same
		// element object.
		if (!this.fcg$tried.add(element)) {
			this.fcg$repeat = element;
		}
		return element;
	}

	// for a repeated element the rotation shuffle is replaced by a replay of its recorded random use
	@WrapOperation(method = "tryPlacingChildren", at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/world/level/block/Rotation;getShuffled(Lnet/minecraft/util/RandomSource;)Ljava/util/List;",
			ordinal = 0), require = 0)
	private List<Rotation> fcg$rewindRepeat(RandomSource random, Operation<List<Rotation>> original) {
		Object repeat = this.fcg$repeat;
		if (repeat == null) {
			return original.call(random);
		}
		
		// Cleared first, so one repeat affects at most one shuffle.
		this.fcg$repeat = null;
		if (!JigsawRewind.active()) {
			return original.call(random);
		}
		
		StructurePoolElement element = (StructurePoolElement) repeat;
		try {
			if (this.fcg$bounds == null) {
				this.fcg$bounds = new Reference2ObjectOpenHashMap<>();
			}
			// Bounds are kept per element for the whole Placer and are not cleared when a new
			// candidate list starts.
			int[] bounds = this.fcg$bounds.get(repeat);
			boolean first = bounds == null;
			if (first) {
				bounds = JigsawRewind.record(element, this.f_227256_);
				this.fcg$bounds.put(repeat, bounds);
			}
			
			if (JigsawRewind.unusable(bounds)) {
				return original.call(random);
			}
			if (JigsawRewind.shouldCompare(first)) {
				if (!JigsawRewind.sameConsumption(element, this.f_227256_, bounds)) {
					JigsawRewind.switchOff("a replayed repeat leaves the random elsewhere than the game does");
					return original.call(random);
				}
				// Only one repeat is held for verification at a time. While one is pending, other
				// repeats are replayed.
				if (this.fcg$unverified == null) { // let the game run this repeat once to confirm it fails
					this.fcg$unverified = repeat;
					// The size before the game's run marks where that run's pieces would start.
					this.fcg$piecesBefore = this.f_210319_.size();
					return original.call(random);
				}
			}
			
			JigsawRewind.replay(random, bounds);
			// After the random has been advanced as the game's shuffle would, an empty rotation
			// list tries nothing.
			return Collections.emptyList();
		} catch (RuntimeException | LinkageError e) {
			JigsawRewind.switchOff(e.toString());
			return original.call(random);
		}
	}
	
	@Unique
	private void fcg$verifyFailure() {
		Object element = this.fcg$unverified;
		this.fcg$unverified = null;
		// the repeat placed a piece if the first piece added since then is of its element
		if (this.f_210319_.size() > this.fcg$piecesBefore
				&& this.f_210319_.get(this.fcg$piecesBefore) instanceof PoolElementStructurePiece piece
				&& piece.m_209918_() == element) {
			JigsawRewind.switchOff("a repeat of an element that had already failed placed a piece");
		}
	}
}
