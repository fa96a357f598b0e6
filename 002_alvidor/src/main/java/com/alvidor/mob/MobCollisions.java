/*
 * Keeps a per-level set of the boats and shulkers that have joined each level, and turns those
 * near a given box into box-shaped collision shapes for mob movement. joined, left and unloaded
 * maintain the sets, and of reads them. On the server, of skips the entity query whenever its
 * level's set is empty or missing. Client levels have no set, so of always queries them.
 */
package com.alvidor.mob;

import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Формы твёрдых сущностей (лодки, шалкеры), о которые упирается движение мобов. */
public final class MobCollisions {
    private MobCollisions() {
    }

    /**
     * Only these classes count as solid. Both the tracking and the query loop in of read this
     * list, and its order sets the order of the returned shapes.
     */
    private static final List<Class<? extends Entity>> COLLIDABLE = List.of(Boat.class, Shulker.class);

    /** Флаг {@code -Dalvidor.vanillaCollide=true}. */
    public static final boolean VANILLA = Boolean.getBoolean("alvidor.vanillaCollide");

    private static boolean collidable(Entity e) {
        for (var c : COLLIDABLE) if (c.isInstance(e)) return true;
        return false;
    }

    /** Твёрдые сущности каждого мира; пусто — искать нечего. */
    private static final Map<Level, Set<Entity>> PRESENT = new IdentityHashMap<>();

    /**
     * Sets compare by identity, so the same entity joining twice is stored once.
     */
    public static void joined(Level level, Entity e) {
        if (collidable(e))
            PRESENT.computeIfAbsent(level, l -> Collections.newSetFromMap(new IdentityHashMap<>())).add(e);
    }

    /**
     * Nothing happens for a level without a set or for an entity that was never added.
     */
    public static void left(Level level, Entity e) {
        if (!collidable(e)) return;
        Set<Entity> s = PRESENT.get(level);
        if (s != null) s.remove(e);
    }

    /**
     * Drops the whole set, so the map no longer references the unloaded level.
     */
    public static void unloaded(Level level) {
        PRESENT.remove(level);
    }

    /** Формы твёрдых сущностей у {@code box}, кроме {@code self} и отсеянных предикатом. */
    public static List<VoxelShape> of(Level level, Entity self, AABB box) {
        // A box whose size is below 1e-7 gets no shapes and no query.
        if (box.m_82309_() < 1e-7) return List.of();
        // На сервере не ищем, если в мире нет ни одной твёрдой сущности.
        if (!level.m_5776_()) {
            Set<Entity> s = PRESENT.get(level);
            if (s == null || s.isEmpty()) return List.of();
        }
        // The query box grows by 1e-7 so that entities just touching it are found too.
        AABB q = box.m_82400_(1e-7);
        Predicate<Entity> pred = EntitySelector.f_20408_.and(self::m_7337_);
        // The builder is created only on the first hit; with no hits, an empty List.of() is
        // returned.
        ImmutableList.Builder<VoxelShape> out = null;
        for (var c : COLLIDABLE)
            for (Entity e : level.m_6443_(c, q, e -> e != self && pred.test(e))) {
                if (out == null) out = ImmutableList.builder();
                // Each hit adds a box shape matching that entity's current bounding box.
                out.add(Shapes.m_83064_(e.m_20191_()));
            }
        return out == null ? List.of() : out.build();
    }
}
