/*
 * Holds the latest territory outline points, shops and storages and stamps them to expire 45 game
 * ticks after each update. Either set overload replaces all three lists and resets the expiry. The
 * three readers return empty lists once world time passes that tick or no world is loaded.
 */
package com.alvidor.client.gui;

import com.alvidor.network.TerritoryOutlinePacket;

import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Client cache of territory outline points, shops and storages. Entries expire
 * 45 game ticks after the last update, so markers fade on their own.
 */
public final class TerritoryOverlay {

    private static volatile List<TerritoryOutlinePacket.P> points = List.of();
    private static volatile List<TerritoryOutlinePacket.Shop> shops = List.of();
    private static volatile List<TerritoryOutlinePacket.Storage> storages = List.of();
    /**
     * Set to 45 when no world is loaded at update time, since the clock then reads as 0.
     */
    private static volatile long expiresAt = 0;  // game-time tick

    /**
     * Clears any earlier storage list, because storages are replaced with an empty list.
     */
    public static void set(List<TerritoryOutlinePacket.P> pts,
                           List<TerritoryOutlinePacket.Shop> shopList) {
        set(pts, shopList, List.of());
    }

    public static void set(List<TerritoryOutlinePacket.P> pts,
                           List<TerritoryOutlinePacket.Shop> shopList,
                           List<TerritoryOutlinePacket.Storage> storageList) {
        points = pts;
        shops = shopList;
        storages = storageList;
        Minecraft mc = Minecraft.m_91087_();
        long now = mc.f_91073_ != null ? mc.f_91073_.m_46467_() : 0;
        // Example: an update at tick 1000 gives 1045.
        expiresAt = now + 45;
    }

    public static List<TerritoryOutlinePacket.Shop> activeShops() {
        Minecraft mc = Minecraft.m_91087_();
        // Strictly greater, so reads at tick 1045 still see data and tick 1046 sees none.
        if (mc.f_91073_ == null || mc.f_91073_.m_46467_() > expiresAt) return List.of();
        return shops;
    }

    /** Storages, or empty once expired. */
    public static List<TerritoryOutlinePacket.Storage> activeStorages() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91073_.m_46467_() > expiresAt) return List.of();
        return storages;
    }

    public static List<TerritoryOutlinePacket.P> active() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91073_.m_46467_() > expiresAt) return List.of();
        return points;
    }

    private TerritoryOverlay() {}
}
