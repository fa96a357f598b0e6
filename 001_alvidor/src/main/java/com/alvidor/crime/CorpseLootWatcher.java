package com.alvidor.crime;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.inventory.RecruitEquipMenu;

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
 * Lifting loot off an unowned faction mob is theft under that faction's law.
 * Server-side watcher on the unowned-mob equip GUI: snapshot the slots on open,
 * diff on close; whatever left is treated like a shoplifted item —
 * {@link StolenGoods} marks and a petty-theft violation against the mob's faction.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CorpseLootWatcher {

    private CorpseLootWatcher() {}

    private record Snapshot(int mobId, FactionId faction, List<ItemStack> items, List<ItemStack> inv) {}

    /**
     * One pending snapshot per player UUID; opening another such menu before closing replaces the
     * earlier one.
     */
    private static final Map<UUID, Snapshot> OPENED = new ConcurrentHashMap<>();

    /** Drops every pending open-menu snapshot. */
    public static void clearAll() {
        OPENED.clear();
    }

    @SubscribeEvent
    public static void onOpen(PlayerContainerEvent.Open event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getContainer() instanceof RecruitEquipMenu menu)) return;
        KenshiMobBase mob = menu.mob;
        // Owned recruits: inventory management by the owner, no crime.
        if (mob == null || mob.getOwnerUUID().isPresent()) return;
        FactionId f = mob.getFactionId();
        if (f == FactionId.NONE || f == FactionId.PLAYER) return;
        // Snapshot of all 33 slots taken at open, so the diff on close compares against contents
        // as they were then.
        List<ItemStack> items = new ArrayList<>(33);
        for (int i = 0; i < 33; i++) items.add(menu.m_38853_(i).m_7993_().m_41777_());
        OPENED.put(player.m_20148_(), new Snapshot(mob.m_19879_(), f, items, inventoryCopy(player)));
    }

    @SubscribeEvent
    public static void onClose(PlayerContainerEvent.Close event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Removed before the menu check so a snapshot never outlives the player's next close,
        // whatever menu that is.
        Snapshot open = OPENED.remove(player.m_20148_());
        if (open == null) return;
        if (!(event.getContainer() instanceof RecruitEquipMenu menu)) return;
        if (!(player.m_9236_() instanceof ServerLevel)) return;

        List<ItemStack> mobNow = new ArrayList<>(open.items.size());
        for (int i = 0; i < open.items.size(); i++) mobNow.add(menu.m_38853_(i).m_7993_());
        List<ItemStack> invNow = inventoryCopy(player);
        List<ItemStack> seen = new ArrayList<>();
        boolean tookAny = false;
        for (ItemStack before : open.items) {
            if (before.m_41619_() || countMatching(seen, before) > 0) continue;
            seen.add(before);
            // Per item across all mob slots: only what left the mob and arrived in the player's
            // inventory counts as taken, e.g. 16 at open and 10 now with 6 gained gives 6.
            int taken = Math.min(countMatching(open.items, before) - countMatching(mobNow, before),
                countMatching(invNow, before) - countMatching(open.inv, before));
            if (taken <= 0) continue;
            // Tag the stolen units.
            markStolenInInventory(player, before, taken, open.faction);
            tookAny = true;
        }
        if (!tookAny) return;

        // One petty-theft violation per close, however many slots were looted.
        LawBreaker.addViolation(player,
            "faction:" + open.faction.name(), open.faction.displayName(),
            LawAuthority.of(open.faction),
            CrimeData.Crime.PETTY_THEFT, false, 60);
        player.m_5661_(Component.m_237115_("alvidor.msg.theft.corpse_looted")
            .m_130940_(net.minecraft.ChatFormatting.GRAY), true);
    }

    /** Find matching untagged stacks in the inventory and tag the taken units. */
    private static void markStolenInInventory(ServerPlayer player, ItemStack template, int count,
                                              FactionId origin) {
        net.minecraft.world.entity.player.Inventory inv = player.m_150109_();
        // Stops once count units are tagged; units not found in the inventory stay untagged.
        // Already-tagged stacks are skipped so earlier thefts are not tagged again.
        for (int i = 0; i < inv.m_6643_() && count > 0; i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41619_() || !ItemStack.m_150942_(s, template)
                    || StolenGoods.stolenFrom(s) != null) continue;
            int take = Math.min(count, s.m_41613_());
            // The whole stack is needed, so it is tagged in place.
            if (take == s.m_41613_()) {
                StolenGoods.mark(s, origin);
            } else {
                // Split the taken units off as a tagged copy; drop it if the
                // inventory has no room.
                s.m_41774_(take);
                ItemStack stolenPart = template.m_41777_();
                stolenPart.m_41764_(take);
                StolenGoods.mark(stolenPart, origin);
                if (!inv.m_36054_(stolenPart)) player.m_36176_(stolenPart, false);
            }
            count -= take;
        }
    }

    private static List<ItemStack> inventoryCopy(ServerPlayer player) {
        Inventory inv = player.m_150109_();
        List<ItemStack> out = new ArrayList<>(inv.m_6643_());
        for (int i = 0; i < inv.m_6643_(); i++) out.add(inv.m_8020_(i).m_41777_());
        return out;
    }

    private static int countMatching(List<ItemStack> stacks, ItemStack template) {
        int n = 0;
        for (ItemStack s : stacks) {
            if (!s.m_41619_() && ItemStack.m_150942_(s, template)) n += s.m_41613_();
        }
        return n;
    }

}
