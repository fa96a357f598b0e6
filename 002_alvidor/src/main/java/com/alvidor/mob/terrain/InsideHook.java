package com.alvidor.mob.terrain;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/**
 * Detects whether a block class (below {@code BlockBehaviour}) or an entity class (below {@code Entity}) overrides the
 * "entity inside block" hook, resolved by SRG name. The answer is cached per class with a {@link ClassValue}. When a
 * hook cannot be resolved it is reported as present, so such blocks are never treated as harmless.
 */
public final class InsideHook {

    private InsideHook() {}

    /**
     * Resolved once when the class initialises. A null here makes every query for that kind of
     * class report the hook present.
     */
    private static final Method BLOCK  = find(BlockBehaviour.class, "m_7892_", BlockState.class, Level.class, BlockPos.class, Entity.class);
    private static final Method ENTITY = find(Entity.class,         "m_6763_", BlockState.class);

    private static final ClassValue<Boolean> BLOCK_HAS = new ClassValue<Boolean>() {
        @Override protected Boolean computeValue(Class<?> c) {
            return overrides(c, BLOCK, BlockBehaviour.class);
        }
    };
    private static final ClassValue<Boolean> ENTITY_HAS = new ClassValue<Boolean>() {
        @Override protected Boolean computeValue(Class<?> c) {
            return overrides(c, ENTITY, Entity.class);
        }
    };

    /** Resolve a hook by SRG name, or {@code null} when it cannot be found — which {@link #overrides} treats as "present". */
    private static Method find(Class<?> owner, String srg, Class<?>... params) {
        try {
            return ObfuscationReflectionHelper.findMethod(owner, srg, params);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The answer is cached per concrete class. Each subclass is computed on its own first call.
     */
    public static boolean blockHas(Block b) { return BLOCK_HAS.get(b.getClass()); }

    public static boolean entityHas(Entity e) { return ENTITY_HAS.get(e.getClass()); }

    /** True when {@code cls}, or a superclass up to (not including) {@code root}, declares {@code base}. A null base means
     *  it could not be resolved, so fail safe by reporting the hook present. */
    private static boolean overrides(Class<?> cls, Method base, Class<?> root) {
        if (base == null) return true;
        // The walk stops before root, so the root's own declaration never counts. A class that
        // only inherits it reports false.
        for (Class<?> k = cls; k != null && k != root; k = k.getSuperclass()) {
            try {
                // getDeclaredMethod sees only k's own methods, so each superclass is tried in
                // turn. A match needs the same name and exact parameter types.
                k.getDeclaredMethod(base.getName(), base.getParameterTypes());
                return true;
            } catch (NoSuchMethodException ignored) {
            }
        }
        return false;
    }
}
