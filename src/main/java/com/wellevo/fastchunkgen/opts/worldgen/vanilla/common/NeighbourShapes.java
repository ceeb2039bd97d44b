package com.wellevo.fastchunkgen.opts.worldgen.vanilla.common;

import cpw.mods.modlauncher.api.INameMappingService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/**
 * Tells whether a block state can be changed by neighbour shape updates.
 *
 * <p>A state counts as static when neither its block's class nor any superclass below
 * {@link BlockBehaviour} declares its own {@code updateShape}, so the base implementation
 * applies.</p>
 */
public final class NeighbourShapes {
    private static final Class<?>[] UPDATE_SHAPE_ARGS = {BlockState.class, Direction.class, BlockState.class,
            LevelAccessor.class, BlockPos.class, BlockPos.class};
    /**
     * Runtime name of {@code updateShape}, or {@code null} if it cannot be found, in which case no
     * state counts as static.
     */
    private static final String UPDATE_SHAPE = resolveUpdateShape();

    private NeighbourShapes() {
    }

    public static boolean isStatic(BlockState state) {
        // A null name short-circuits before the lookup, so computeValue never receives it.
        return UPDATE_SHAPE != null && !CHANGES_SHAPE.get(state.m_60734_().getClass());
    }

    /**
     * Per block class: whether it or a superclass below {@link BlockBehaviour} declares
     * {@code updateShape}.
     */
    private static final ClassValue<Boolean> CHANGES_SHAPE = new ClassValue<Boolean>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            // The walk stops at BlockBehaviour, whose declaration is the base one. A class not
            // below BlockBehaviour ends the walk with false.
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                if (c == BlockBehaviour.class) {
                    return Boolean.FALSE;
                }
                try {
                    // Only a declaration with exactly these parameter types counts.
                    c.getDeclaredMethod(UPDATE_SHAPE, UPDATE_SHAPE_ARGS);
                    return Boolean.TRUE;
                } catch (NoSuchMethodException ignored) {
                    // not declared here, try the superclass
                } catch (Throwable ignored) {
                    return Boolean.TRUE; // cannot be checked, assume it changes shape
                }
            }
            return Boolean.FALSE;
        }
    };

    private static String resolveUpdateShape() {
        try {
            String name = ObfuscationReflectionHelper.remapName(INameMappingService.Domain.METHOD,
                    "m_7417_");
            // Requiring the name to exist on BlockBehaviour with these parameters turns a wrong
            // name into null, and then no state counts as static.
            BlockBehaviour.class.getDeclaredMethod(name, UPDATE_SHAPE_ARGS);
            return name;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
