/*
 * Keeps one PhysicsWorld per dimension and 4096-block square cell, shared through a use count.
 * acquire finds or creates the world for a position and adds a user; release drops a user and
 * closes the world at zero. stepAll advances every open world once, and closeAll closes them all
 * whatever their counts.
 */
package com.alvidor.physics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Физический мир на ячейку {@value #CELL} блоков со счётчиком пользователей.
 */
public final class PhysicsWorlds {

    private static final int CELL = 4096;

    private record Key(ResourceKey<Level> dimension, int cellX, int cellZ) { }

    private static final Map<Key, PhysicsWorld> WORLDS = new HashMap<>();

    private PhysicsWorlds() { }

    /** Мир под (x;z), +1 пользователь. Парный вызов — {@link #release}. */
    public static PhysicsWorld acquire(Level level, double x, double z) {
        // Floor division rounds negatives down: x -1 falls in cell -1, and x 4095 in cell 0.
        Key key = new Key(level.m_46472_(),
                Math.floorDiv((int) Math.floor(x), CELL),
                Math.floorDiv((int) Math.floor(z), CELL));
        // A new world's origin is its cell centre: cell 0 gives 2048, and cell -1 gives -2048.
        PhysicsWorld world = WORLDS.computeIfAbsent(key, k -> new PhysicsWorld(
                k.cellX * (double) CELL + CELL / 2.0,
                k.cellZ * (double) CELL + CELL / 2.0));
        world.users++;
        return world;
    }

    public static void release(PhysicsWorld world) {
        if (--world.users > 0) {
            return;
        }
        // The world does not hold its key, so its map entry is found by identity.
        WORLDS.values().removeIf(w -> w == world);
        world.close();
    }

    /** Шаг всех живых полей. */
    public static void stepAll() {
        if (WORLDS.isEmpty()) {
            return;
        }
        // Steps run over a copy of the values, so the map can change while they run.
        for (PhysicsWorld world : new ArrayList<>(WORLDS.values())) {
            world.step();
        }
    }

    /** Закрыть все поля. */
    public static void closeAll() {
        List<PhysicsWorld> all = new ArrayList<>(WORLDS.values());
        WORLDS.clear();
        for (PhysicsWorld world : all) {
            world.close();
        }
    }
}
