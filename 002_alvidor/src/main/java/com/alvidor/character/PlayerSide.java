package com.alvidor.character;

import com.alvidor.entity.KenshiMobBase;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Which player a body acts for: a player for themselves, a Kenshi mob
 * for its owner.
 */
public final class PlayerSide {
    private PlayerSide() {}

    /**
     * The UUID of the player this entity belongs to, or null if none.
     */
    @Nullable
    public static UUID of(@Nullable Entity e) {
        if (e instanceof Player p) return p.m_20148_();
        // An unowned mob belongs to nobody.
        if (e instanceof KenshiMobBase m) return m.getOwnerUUID().orElse(null);
        return null;
    }

    /**
     * Whether both entities belong to the same player. Entities that
     * belong to nobody are never on the same side.
     */
    public static boolean same(@Nullable Entity a, @Nullable Entity b) {
        UUID sa = of(a);
        // Two ownerless entities give false, not true.
        return sa != null && sa.equals(of(b));
    }

    /** The online player answering for this entity, if any. */
    @Nullable
    public static ServerPlayer responsible(@Nullable Entity e) {
        if (e instanceof ServerPlayer sp) return sp;
        UUID id = of(e);
        // The owner is looked up through the entity's own server level. If that finds no server
        // player, the result is null.
        return id != null && e.m_9236_() instanceof ServerLevel sl
                && sl.m_46003_(id) instanceof ServerPlayer sp ? sp : null;
    }
}
