package com.alvidor.client;

import com.alvidor.worldgen.WorldScale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Покрытие экранной карты. Два этапа:
 * 1) до прихода sidecar — приближение через позицию игрока;
 * 2) sidecar пришёл — точный {@code (originX, originZ, size)} из
 * sidecar-JSON.
 */
public final class MapProjection {

    /**
     * Shared static state, overwritten by every getter call.
     */
    private static int ox, oz, size; // прямоугольник, блоки
    // true, если покрытие взято из sidecar. Пересчитывается при каждом
    // вызове; MapSidecar.of кэширует разбор, так что overhead минимален.
    private static boolean fromSidecar;

    private MapProjection() { }

    public static int originX() { refresh(); return ox; }
    public static int originZ() { refresh(); return oz; }
    public static int spanBlocks() { refresh(); return size; }

    /** true, если sidecar уже пришёл и покрытие соответствует реальной карте. */
    public static boolean exact() { refresh(); return fromSidecar; }

    /**
     * Each getter re-reads the sidecar. MapClientCache.sidecar() sends a throttled request while
     * none has arrived.
     */
    private static void refresh() {
        MapSidecar sc = MapSidecar.of(MapClientCache.sidecar());
        if (sc.exact()) {
            ox = sc.originX();
            oz = sc.originZ();
            size = sc.spanBlocks();
            fromSidecar = true;
            return;
        }
        fromSidecar = false;
        fallbackToPlayer();
    }

    private static void fallbackToPlayer() {
        size = WorldScale.CONTINENT_SIZE;
        LocalPlayer pl = Minecraft.m_91087_().f_91074_;
        // With no player, the map is centred on the world origin, for example ox = oz = -size / 2.
        if (pl == null) { ox = -size / 2; oz = -size / 2; return; }
        int grid = WorldScale.CONTINENT_GRID;
        int half = grid / 2;
        // Adding half the grid before floorDiv snaps to the nearest cell centre, including for
        // negative coordinates. With a grid of 1000, x = -499 gives cell 0 and x = -501 gives cell
        // -1.
        int ci = Math.floorDiv(pl.m_146903_() + half, grid);
        int cj = Math.floorDiv(pl.m_146907_() + half, grid);
        ox = ci * grid - size / 2;
        oz = cj * grid - size / 2;
    }
}
