package com.alvidor.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client table of other entities' belts: entity id → the belt's item types and its selected slot,
 * as {@link com.alvidor.network.BeltPacket} pushes them. The server keeps the belt; this side only
 * sees what tracking clients are sent.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientBelts {

    private ClientBelts() {}

    /** One entity's belt: the selected slot and up to nine stacks (type only, count is not sent). */
    private record Entry(int selected, ItemStack[] items) {}

    private static final Map<Integer, Entry> BELTS = new ConcurrentHashMap<>();

    /** Replaces the whole belt of {@code entityId}; a packet always carries the full belt. */
    public static void set(int entityId, int selected, ItemStack[] items) {
        BELTS.put(entityId, new Entry(selected, items));
    }

    /** The belt stacks last pushed for {@code entityId}, or null when none arrived. */
    @Nullable
    public static ItemStack[] items(int entityId) {
        Entry e = BELTS.get(entityId);
        return e == null ? null : e.items();
    }

    /** The selected belt slot last pushed for {@code entityId}, or -1 when none arrived. */
    public static int selected(int entityId) {
        Entry e = BELTS.get(entityId);
        return e == null ? -1 : e.selected();
    }
}
