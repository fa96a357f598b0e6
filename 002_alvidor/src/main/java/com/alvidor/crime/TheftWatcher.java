package com.alvidor.crime;

import com.alvidor.AlviDor;
import com.alvidor.combat.BodyRules;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionId;
import com.alvidor.law.Deed;
import com.alvidor.law.LawWitnesses;
import com.alvidor.polity.Polity;
import com.alvidor.polity.PolityRef;
import com.alvidor.production.StationMenu;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.SkillConfig;
import com.alvidor.skills.SkillXpHandler;
import com.alvidor.skills.XpFatigue;
import com.alvidor.territory.Territories;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Detects theft from containers. When a player opens a container they may not modify inside a settlement, its contents and
 * the player's carried items are snapshotted. On close, slots that shrank while the player now carries more of that item
 * count as theft: the goods are marked stolen, thievery XP is awarded, and a witness may report the crime.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TheftWatcher {
    private TheftWatcher() {}

    /**
     * The items are copies taken at open time, so later changes to the container cannot alter the
     * comparison.
     */
    private record Snapshot(List<ItemStack> items, @Nullable UUID settlementOwner, BlockPos pos,
                            Map<Item, Integer> carried) {}
    /**
     * Keyed by player UUID: one watched container per player, and a second open replaces the
     * earlier snapshot.
     */
    private static final Map<UUID, Snapshot> OPENED = new ConcurrentHashMap<>();

    /** Horizontal reach, in blocks, within which an NPC can witness a theft. */
    private static final double WITNESS_RANGE = 24.0;

    /**
     * Closes that arrive after this find no snapshot and are ignored.
     */
    public static void clearAll() { OPENED.clear(); }

    @SubscribeEvent
    public static void onOpen(PlayerContainerEvent.Open event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        Container cont = containerOf(event.getContainer());
        if (cont == null) return;
        // A block entity uses its own position, a double chest uses the player's position, and any
        // other container is not watched.
        BlockPos pos = cont instanceof BlockEntity be ? be.m_58899_()
                : cont instanceof CompoundContainer ? sp.m_20183_() : null;
        if (pos == null) return;
        ServerLevel level = sp.m_284548_();
        // The NPC settlement test uses the player's position, while the beacon owner is looked up
        // at the container's position.
        boolean inNpcSettlement = AlviDor.insideSettlement(
                level.m_7328_(), sp.m_146903_(), sp.m_146907_());
        UUID settlementOwner = Territories.beaconOwnerAt(level, pos.m_123341_(), pos.m_123343_());
        if (!inNpcSettlement && settlementOwner == null) return;
        // Containers the player may modify are never watched.
        if (Territories.canModify(level, sp, pos)) return;
        OPENED.put(sp.m_20148_(), new Snapshot(snapshot(cont), settlementOwner, pos, carried(sp)));
    }

    @SubscribeEvent
    public static void onClose(PlayerContainerEvent.Close event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // Removed before any check so each snapshot is judged at most once.
        Snapshot before = OPENED.remove(sp.m_20148_());
        if (before == null) return;
        Container after = containerOf(event.getContainer());
        if (after == null) return;
        // Both conditions are needed: a slot shrank and the player's carried count of that item
        // rose, so dropping or rearranging items is not theft.
        if (!took(before, after, carried(sp))) return; // shuffled slots, took nothing

        int lvl = BodyRules.skill(sp, KenshiSkill.THIEVERY);
        // Example: level 0 gives 0.98, level 50 gives 0.49 and level 100 gives 0.
        float debuffChance = 0.98f * (1f - lvl / 100f);
        // XP fatigue is tracked per container position
        SkillXpHandler.award(sp, KenshiSkill.THIEVERY, SkillConfig.THIEF_XP_STEAL, XpFatigue.at(before.pos()));

        if (!(sp.m_9236_() instanceof ServerLevel level)) return;
        // Requires both a witness and a random roll below debuffChance.
        boolean noticed = hasWitness(level, sp, before.settlementOwner())
                && sp.m_217043_().m_188501_() < debuffChance;

        // Outside a player settlement the goods are marked with the faction owning the city
        FactionId faction = FactionId.NONE;
        if (before.settlementOwner() == null) {
            CitySites.City city = CrimeHandler.cityAt(level, before.pos());
            if (city != null) faction = CityOwnership.currentFaction(level, city).toFactionId();
        }
        // Marking happens whether or not the theft was noticed.
        markStolen(sp, before.items(), after, faction);
        if (noticed) {
            if (before.settlementOwner() != null)
                CrimeHandler.registerCrime(level, sp, "settlement:" + before.settlementOwner(),
                        "alvidor.settlement",
                        LawAuthority.atSettlement(level, before.settlementOwner()), Deed.STEAL);
            else {
                CitySites.City city = CrimeHandler.cityAt(level, before.pos());
                // If no city is found, nothing is reported, but the player still sees the noticed
                // message.
                if (city != null) LawWitnesses.later(sp, city, Deed.STEAL);
            }
            sp.m_5661_(Component.m_237115_("alvidor.msg.theft.noticed")
                    .m_130940_(ChatFormatting.GRAY), true);
        } else {
            sp.m_5661_(Component.m_237115_("alvidor.msg.theft.clean")
                    .m_130940_(ChatFormatting.DARK_GRAY), true);
        }
    }

    @Nullable private static Container containerOf(AbstractContainerMenu menu) {
        if (menu instanceof ChestMenu c) return c.m_39261_();
        if (menu instanceof StationMenu st) return st.station();
        return null;
    }

    private static boolean hasWitness(ServerLevel level, ServerPlayer sp, @Nullable UUID settlementOwner) {
        // The box reaches 24 blocks horizontally and 10 vertically beyond the player's bounding
        // box.
        AABB box = sp.m_20191_().m_82377_(WITNESS_RANGE, 10.0, WITNESS_RANGE);
        if (settlementOwner != null) {
            // in a player settlement only members of the owner's polity count as witnesses
            PolityRef side = Polity.of(level, settlementOwner);
            return !level.m_6443_(KenshiMobBase.class, box, m ->
                    m.m_6084_() && !m.isDown() && !m.m_5803_() && m.m_142582_(sp)
                            && Polity.of(m).equals(side))
                    .isEmpty();
        }
        // Outside player settlements only unowned NPCs count, so owned NPCs never witness.
        return !level.m_6443_(KenshiMobBase.class, box, m ->
                m.m_6084_() && !m.isDown() && !m.m_5803_() && m.m_142582_(sp)
                        && m.getOwnerUUID().isEmpty())
                .isEmpty();
    }

    /** Marks as stolen the amount by which each distinct snapshotted item shrank, totalled over all slots. */
    private static void markStolen(ServerPlayer sp, List<ItemStack> before, Container after, FactionId faction) {
        if (faction == FactionId.NONE) return; // no owning faction: nothing to mark
        List<ItemStack> now = snapshot(after);
        List<ItemStack> seen = new ArrayList<>();
        for (ItemStack pre : before) {
            // Each distinct item is handled once, at its first slot.
            if (pre.m_41619_() || countMatching(seen, pre) > 0) continue;
            seen.add(pre);
            // Totals over all slots, so moving a stack within the container takes nothing.
            int taken = countMatching(before, pre) - countMatching(now, pre);
            if (taken > 0) markStolenInInventory(sp, pre, taken, faction);
        }
    }

    /**
     * Marks up to {@code count} unmarked items matching the template in the player's inventory, splitting a stack when only
     * part of it is to be marked.
     */
    private static void markStolenInInventory(ServerPlayer sp, ItemStack template, int count, FactionId faction) {
        Inventory inv = sp.m_150109_();
        for (int i = 0; i < inv.m_6643_() && count > 0; i++) {
            ItemStack st = inv.m_8020_(i);
            // Stacks that are already marked are skipped, so no stack gets a second mark or lore
            // line.
            if (st.m_41619_() || !ItemStack.m_150942_(st, template) || StolenGoods.stolenFrom(st) != null) continue;
            int take = Math.min(count, st.m_41613_());
            if (take == st.m_41613_()) {
                StolenGoods.mark(st, faction);
            } else {
                // split: peel off the stolen portion and mark it, leaving the honest remainder
                st.m_41774_(take);
                // The marked part copies the container's original stack and its tags, not the
                // inventory stack. Example: 5 taken from a stack of 16 leaves 11 unmarked plus a
                // new marked stack of 5.
                ItemStack tagged = template.m_41777_();
                tagged.m_41764_(take);
                StolenGoods.mark(tagged, faction);
                // If the inventory cannot take it, the marked stack is dropped at the player.
                if (!inv.m_36054_(tagged)) sp.m_36176_(tagged, false);
            }
            // If fewer unmarked matches exist than count, the rest is never marked.
            count -= take;
        }
    }

    /** Item counts the player holds: every inventory slot plus the cursor stack. */
    private static Map<Item, Integer> carried(ServerPlayer sp) {
        Map<Item, Integer> m = new HashMap<>();
        Inventory inv = sp.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack st = inv.m_8020_(i);
            // Counts are keyed by Item only, so tags are ignored.
            if (!st.m_41619_()) m.merge(st.m_41720_(), st.m_41613_(), Integer::sum);
        }
        // The cursor stack is included so an item still held on the cursor at close counts as
        // carried.
        ItemStack cursor = sp.f_36096_.m_142621_();
        if (!cursor.m_41619_()) m.merge(cursor.m_41720_(), cursor.m_41613_(), Integer::sum);
        return m;
    }

    /** True if some snapshotted slot shrank while the player now carries more of that item than when the container opened. */
    private static boolean took(Snapshot before, Container after, Map<Item, Integer> nowCarried) {
        for (int i = 0; i < before.items().size(); i++) {
            ItemStack pre = before.items().get(i);
            if (pre.m_41619_()) continue;
            ItemStack post = i < after.m_6643_() ? after.m_8020_(i) : ItemStack.f_41583_;
            int postCount = ItemStack.m_150942_(post, pre) ? post.m_41613_() : 0;
            // Example: a slot went from 10 to 4 and the carried count rose from 3 to 9, so this is
            // theft.
            if (postCount < pre.m_41613_()
                    && nowCarried.getOrDefault(pre.m_41720_(), 0) > before.carried().getOrDefault(pre.m_41720_(), 0))
                return true;
        }
        return false;
    }

    /** The total count of the stacks that match the template's item and tags. */
    static int countMatching(List<ItemStack> items, ItemStack template) {
        int n = 0;
        for (ItemStack s : items) if (ItemStack.m_150942_(s, template)) n += s.m_41613_();
        return n;
    }

    static List<ItemStack> snapshot(Container c) {
        List<ItemStack> out = new ArrayList<>(c.m_6643_());
        for (int i = 0; i < c.m_6643_(); i++) out.add(c.m_8020_(i).m_41777_());
        return out;
    }
}
