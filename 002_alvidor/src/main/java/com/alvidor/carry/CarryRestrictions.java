package com.alvidor.carry;

import com.alvidor.entity.KenshiMobBase;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * What sets a carried player apart: they keep their mount through a knockout and lose attack and
 * use while held.
 */
public final class CarryRestrictions {
    private CarryRestrictions() {}

    /**
     * Whether the player is being carried: riding a mob (a mob carries a player on its shoulder)
     * or another player. Only the vehicle's kind is read, so the client answers the same as the
     * server.
     */
    public static boolean isCarried(Player p) {
        Entity v = p.m_20202_();
        return v instanceof KenshiMobBase || v instanceof Player;
    }
}
