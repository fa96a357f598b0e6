/*
 * Marks items a player takes from an unowned faction mob's equipment menu as stolen from that
 * faction. Opening such a menu stores, under the player's UUID, the mob's faction, the stacks in
 * the menu's first 47 slots and a snapshot of the player's inventory. Closing removes that entry
 * and compares both sides per distinct item. It then marks that many inventory items, queues a
 * delayed body-looting witness report and shows a grey status message.
 */
package com.alvidor.crime;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.inventory.RecruitEquipMenu;
import com.alvidor.law.Deed;
import com.alvidor.law.LawWitnesses;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Marks items taken from an unowned faction mob's equipment menu as stolen from that faction.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CorpseLootWatcher {
    private CorpseLootWatcher() {}

    private record Snapshot(int mobId, FactionId faction, List<ItemStack> items, List<ItemStack> inv) {}

    /**
     * Keyed by player UUID; at most one pending snapshot per player, and a later open replaces it.
     */
    private static final Map<UUID, Snapshot> OPENED = new ConcurrentHashMap<>();

    public static void clearAll() { OPENED.clear(); }

    @SubscribeEvent
    public static void onOpen(PlayerContainerEvent.Open event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (!(event.getContainer() instanceof RecruitEquipMenu menu)) return;
        KenshiMobBase mob = menu.mob;
        // Owned mobs are skipped, so only items taken from unowned mobs count as theft.
        if (mob == null || mob.getOwnerUUID().isPresent()) return;
        FactionId f = mob.getFactionId();
        if (f == FactionId.NONE || f == FactionId.PLAYER) return;
        List<ItemStack> items = new ArrayList<>(47);
        // Copies are stored so that later changes to the menu slots cannot alter the baseline.
        for (int i = 0; i < 47; i++) items.add(menu.m_38853_(i).m_7993_().m_41777_());
        OPENED.put(sp.m_20148_(), new Snapshot(mob.m_19879_(), f, items, TheftWatcher.snapshot(sp.m_150109_())));
    }

    @SubscribeEvent
    public static void onClose(PlayerContainerEvent.Close event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // The entry is removed before the container checks, so any close clears it, even one for
        // another menu.
        Snapshot before = OPENED.remove(sp.m_20148_());
        if (before == null) return;
        if (!(event.getContainer() instanceof RecruitEquipMenu menu)) return;
        if (!(sp.m_9236_() instanceof ServerLevel level)) return;
        List<ItemStack> mobNow = new ArrayList<>(before.items().size());
        for (int i = 0; i < before.items().size(); i++) mobNow.add(menu.m_38853_(i).m_7993_());
        List<ItemStack> invNow = TheftWatcher.snapshot(sp.m_150109_());
        List<ItemStack> seen = new ArrayList<>();
        boolean anyTaken = false;
        for (ItemStack pre : before.items()) {
            // Empty stacks are skipped, and `seen` makes each distinct item count once even when
            // it fills several mob slots.
            if (pre.m_41619_() || TheftWatcher.countMatching(seen, pre) > 0) continue;
            seen.add(pre);
            // Per item across all mob slots: only what left the mob and arrived in the player's
            // inventory counts as taken, e.g. 16 at open and 10 now with 6 gained gives 6.
            int taken = Math.min(
                    TheftWatcher.countMatching(before.items(), pre) - TheftWatcher.countMatching(mobNow, pre),
                    TheftWatcher.countMatching(invNow, pre) - TheftWatcher.countMatching(before.inv(), pre));
            if (taken > 0) {
                markStolenInInventory(sp, pre, taken, before.faction());
                anyTaken = true;
            }
        }
        if (!anyTaken) return;
        LawWitnesses.later(sp, "faction:" + before.faction().name(), before.faction().displayName(),
                LawAuthority.of(before.faction()), Deed.LOOT_BODY, 60);
        sp.m_5661_(Component.m_237115_("alvidor.msg.theft.corpse_looted").m_130940_(ChatFormatting.GRAY), true);
    }

    private static void markStolenInInventory(ServerPlayer sp, ItemStack template, int count, FactionId faction) {
        Inventory inv = sp.m_150109_();
        // Stops as soon as the requested count has been marked, even if more matching stacks
        // remain.
        for (int i = 0; i < inv.m_6643_() && count > 0; i++) {
            ItemStack stack = inv.m_8020_(i);
            if (stack.m_41619_() || !ItemStack.m_150942_(stack, template)) continue;
            // Stacks that are already marked are left alone and do not use up the count.
            if (StolenGoods.stolenFrom(stack) != null) continue;
            int take = Math.min(count, stack.m_41613_());
            // A stack that is wholly taken is marked in place; otherwise it is split, e.g. taking
            // 6 from a stack of 10 leaves 4 unmarked and adds a new marked stack of 6.
            if (take == stack.m_41613_()) {
                StolenGoods.mark(stack, faction);
            } else {
                stack.m_41774_(take);
                ItemStack tagged = template.m_41777_();
                tagged.m_41764_(take);
                StolenGoods.mark(tagged, faction);
                // If the marked stack cannot be inserted into the inventory, it is passed to
                // m_36176_ instead.
                if (!inv.m_36054_(tagged)) sp.m_36176_(tagged, false);
            }
            count -= take;
        }
    }
}
