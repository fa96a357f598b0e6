package com.alvidor.client;

import com.alvidor.combat.swing.AttackDir;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client table of guard directions: entity id → the side it holds its block on, as
 * {@link com.alvidor.network.GuardDirPacket} sends them. No guard is not stored: the entry is
 * removed.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientGuards {

    private ClientGuards() {}

    private static final Map<Integer, AttackDir> GUARDS = new ConcurrentHashMap<>();

    /** {@code dir} null (the packet's -1) means the entity dropped its guard. */
    public static void set(int entityId, @Nullable AttackDir dir) {
        if (dir == null) GUARDS.remove(entityId);
        else GUARDS.put(entityId, dir);
    }
}
