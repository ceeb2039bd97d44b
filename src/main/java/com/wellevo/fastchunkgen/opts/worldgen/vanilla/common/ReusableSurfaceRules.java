/*
 * Keeps one surface rule and its context for a given rule source, random state and world height,
 * so that later chunks built from the same inputs can reuse them. A caller checks matches(), then
 * calls repoint() to swap the context's per-chunk references before applying rule(), and release()
 * drops those references afterwards. The context's fields are reached through the
 * ISurfaceRulesContext accessor interface.
 */
package com.wellevo.fastchunkgen.opts.worldgen.vanilla.common;

import com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.surface_rules.ISurfaceRulesContext;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

/**
 * One reusable vanilla surface rule, re-pointing its context between chunks.
 *
 * The rule and its context are kept together with the rule source, random state and
 * world height they were built for; matches() tells whether they can serve another chunk.
 */
public final class ReusableSurfaceRules {
    private final SurfaceRules.RuleSource source;
    private final RandomState randomState;
    private final int minY;
    private final int height;
    private final SurfaceRules.Context context;
    private final SurfaceRules.SurfaceRule rule;

    public ReusableSurfaceRules(
            SurfaceRules.RuleSource source,
            RandomState randomState,
            WorldGenerationContext generationContext,
            SurfaceRules.Context context,
            SurfaceRules.SurfaceRule rule) {
        this.source = source;
        this.randomState = randomState;
        // Only the two ints are kept, so matches() can compare by value without holding on to the
        // generation context.
        this.minY = generationContext.m_142201_();
        this.height = generationContext.m_142208_();
        this.context = context;
        this.rule = rule;
    }

    public boolean matches(SurfaceRules.RuleSource source, RandomState randomState, WorldGenerationContext generationContext) {
        // Source and random state compare by identity, so an equal but distinct instance does not
        // match.
        return this.source == source
                && this.randomState == randomState
                && this.minY == generationContext.m_142201_()
                && this.height == generationContext.m_142208_();
    }

    public SurfaceRules.Context context() {
        return this.context;
    }

    public SurfaceRules.SurfaceRule rule() {
        return this.rule;
    }

    public void repoint(SurfaceRules.Context fresh) {
        // Casting through Object lets the compiler accept a cast to an interface that Context does
        // not declare.
        final ISurfaceRulesContext from = (ISurfaceRulesContext) (Object) fresh;

        // Only the fresh context's four per-chunk references are read; nothing else on it is used.
        this.repoint(from.fcg$getChunk(), from.fcg$getNoiseChunk(), from.fcg$getBiomeGetter(), from.fcg$getGenerationContext());
    }

    /**
     * Points the kept context at another chunk and forgets its cached preliminary surface cell.
     */
    public void repoint(ChunkAccess chunk, NoiseChunk noiseChunk, Function<BlockPos, Holder<Biome>> biomeGetter,
            WorldGenerationContext generationContext) {
        final ISurfaceRulesContext to = (ISurfaceRulesContext) (Object) this.context;

        to.fcg$setChunk(chunk);
        to.fcg$setNoiseChunk(noiseChunk);
        to.fcg$setBiomeGetter(biomeGetter);
        to.fcg$setGenerationContext(generationContext);
        to.fcg$setLastPreliminarySurfaceCellOrigin(Long.MAX_VALUE);
    }

    /**
     * Nulls the four references so an idle kept context does not hold on to the last chunk. The
     * preliminary surface cell is left as is, because the next repoint resets it.
     */
    public void release() {
        final ISurfaceRulesContext to = (ISurfaceRulesContext) (Object) this.context;

        to.fcg$setChunk(null);
        to.fcg$setNoiseChunk(null);
        to.fcg$setBiomeGetter(null);
        to.fcg$setGenerationContext(null);
    }

    /**
     * Whether ModernFix's per-thread COMPUTED_POSSIBLE_BIOMES is present and set on this thread.
     */
    public static boolean hasModernFixPossibleBiomes() {
        return MODERNFIX_POSSIBLE_BIOMES != null && MODERNFIX_POSSIBLE_BIOMES.get() != null;
    }

    /**
     * Resolved once when this class initializes, so a null result stays null for the rest of the
     * run.
     */
    private static final ThreadLocal<?> MODERNFIX_POSSIBLE_BIOMES = findModernFixPossibleBiomes();

    private static ThreadLocal<?> findModernFixPossibleBiomes() {
        try {
            // getField finds only public fields, and get(null) reads the field as static. The
            // broad catch turns a missing class, a linkage error or a failed cast into null.
            final Class<?> holder = Class.forName(
                    "org.embeddedt.modernfix.world.gen.ExtendedSurfaceContext", true, ReusableSurfaceRules.class.getClassLoader());

            return (ThreadLocal<?>) holder.getField("COMPUTED_POSSIBLE_BIOMES").get(null);
        } catch (final Throwable t) {
            // ModernFix absent or its field not found
            return null;
        }
    }
}
