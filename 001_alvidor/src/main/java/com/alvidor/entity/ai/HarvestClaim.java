package com.alvidor.entity.ai;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;

/**
 * Item-entity ownership to stop harvest races between mobs seeking the same
 * loot. A claim stamps the item with the picker's UUID; other mobs treat the
 * item as foreign while the claim is live (item younger than {@link #TTL}
 * ticks). Unclaimed items stay free for everyone.
 */
public final class HarvestClaim {

    /** Claim TTL in ticks (60s). */
    private static final int TTL = 1200;

    /**
     * This class holds static helpers only.
     */
    private HarvestClaim() {}

    /** Stamp {@code item} as picked by {@code owner}. */
    public static void claim(ItemEntity item, UUID owner) {
        item.m_32052_(owner);
        item.m_32010_(10);
    }

    /** True if {@code me} holds the claim on {@code item}. */
    public static boolean isMine(ItemEntity item, UUID me) {
        // isMine ignores TTL, so an expired claim still reads as mine.
        Entity owner = item.m_19749_();
        return owner != null && owner.m_20148_().equals(me);
    }

    /** True if another mob holds a live claim on {@code item} — skip it
     *  when scouting foreign loot. */
    public static boolean isForeign(ItemEntity item, UUID me) {
        Entity owner = item.m_19749_();
        // Liveness uses the item's own age, not the time since the claim. Claiming an item already
        // 1200 ticks old blocks no one.
        return owner != null
                && !owner.m_20148_().equals(me)
                && item.f_19797_ < TTL;
    }
}
