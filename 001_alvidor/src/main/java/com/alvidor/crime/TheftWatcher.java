package com.alvidor.crime;

import com.alvidor.AlviDor;
import com.alvidor.block.TraderChestBlockEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionId;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.SkillXpHandler;
import com.alvidor.skills.Skills;
import com.alvidor.territory.Territories;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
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
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Detects physical theft from chests. Takes two paths:
 * <ul>
 *   <li>Trader chests: items taken are marked stolen from the current faction
 *       of the city the chest stands in.</li>
 *   <li>Other chests inside an NPC settlement or a player settlement the
 *       player may not modify: a thievery roll decides whether a witness
 *       notices, which files a theft against the settlement's or city's law.</li>
 * </ul>
 *
 * <p>The container's items are snapshotted at open time. At close any overall
 * decrease in the container's item count is treated as theft. Moving items
 * within the same container keeps counts constant and is ignored.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TheftWatcher {

    private TheftWatcher() {}

    /** Snapshot taken at container open — compared against the container at close. */
    private record Snapshot(List<ItemStack> items, @Nullable UUID settlementOwner, BlockPos pos, boolean traderChest) {}

    /**
     * Holds one snapshot per player UUID. Opening another watched chest before closing replaces
     * the earlier snapshot.
     */
    private static final Map<UUID, Snapshot> OPENED = new ConcurrentHashMap<>();

    /** Witness-search radius. */
    private static final double WITNESS_RANGE = 24.0;

    /** Drop all in-progress snapshots. */
    public static void clearAll() {
        OPENED.clear();
    }

    @SubscribeEvent
    public static void onOpen(PlayerContainerEvent.Open event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (!(event.getContainer() instanceof ChestMenu menu)) return;

        Container cont = menu.m_39261_();
        // Trader chests are watched everywhere, regardless of territory or modify rights.
        boolean traderChest = cont instanceof TraderChestBlockEntity;
        ServerLevel level = sp.m_284548_();
        // A container that is not a block entity is located at the player's position.
        BlockPos pos = (cont instanceof BlockEntity be) ? be.m_58899_() : sp.m_20183_();

        if (traderChest) {
            OPENED.put(sp.m_20148_(), new Snapshot(snapshot(cont), null, pos, true));
            return;
        }
        // The NPC-settlement test uses the player's position, while the player-settlement test
        // uses the chest's position.
        boolean inNpcSettlement = AlviDor.insideSettlement(
                level.m_7328_(), sp.m_146903_(), sp.m_146907_());
        UUID settlementOwner = Territories.beaconOwnerAt(level, pos.m_123341_(), pos.m_123343_());
        if (!inNpcSettlement && settlementOwner == null) return; // wilderness chests stay private

        // Players allowed to modify the spot are never watched.
        if (Territories.canModify(level, sp, pos)) return;
        OPENED.put(sp.m_20148_(), new Snapshot(snapshot(cont), settlementOwner, pos, false));
    }

    @SubscribeEvent
    public static void onClose(PlayerContainerEvent.Close event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // The snapshot is removed before the menu check, so every close clears it.
        Snapshot before = OPENED.remove(sp.m_20148_());
        if (before == null) return;
        if (!(event.getContainer() instanceof ChestMenu menu)) return;
        Container after = menu.m_39261_();

        // Any net loss of items ≈ pocketed. Only flagged on overall decrease.
        if (count(after) >= count(before.items())) return;

        // Trader chests skip the roll, the witness check and the crime; their items are only
        // marked.
        if (before.traderChest()) {
            // A trader chest's goods belong to the city's current faction.
            if (sp.m_9236_() instanceof ServerLevel level) {
                CitySites.City city = CrimeHandler.cityAt(level, before.pos());
                FactionId stolenFrom = city != null
                        ? CityOwnership.currentFaction(level, city).toFactionId() : FactionId.NONE;
                markStolen(sp, before.items(), after, stolenFrom);
            }
            return;
        }

        // Thievery roll: higher skill lowers the chance of being noticed.
        int lvl = Skills.get(sp, KenshiSkill.THIEVERY);
        // For example, level 0 gives 0.98, 50 gives 0.49 and 100 gives 0. Above 100 the chance is
        // negative, so the theft is never noticed.
        float debuffChance = 0.98f * (1f - lvl / 100f);
        // XP is awarded on every watched theft, whether noticed or not.
        SkillXpHandler.award(sp, KenshiSkill.THIEVERY, 6.0f);

        if (!(sp.m_9236_() instanceof ServerLevel level)) return;

        // The random roll is drawn only when a witness exists.
        boolean noticed = hasWitness(level, sp, before.settlementOwner())
                && sp.m_217043_().m_188501_() < debuffChance;

        // Goods from a player settlement stay unmarked; elsewhere they are
        // stolen from the current faction of the city around the chest.
        FactionId stolenFrom = FactionId.NONE;
        // Marking happens whether or not the theft was noticed.
        if (before.settlementOwner() == null) {
            CitySites.City city = CrimeHandler.cityAt(level, before.pos());
            if (city != null) {
                stolenFrom = CityOwnership.currentFaction(level, city).toFactionId();
            }
        }
        markStolen(sp, before.items(), after, stolenFrom);

        if (noticed) {
            // Settlement thefts are filed at once. City thefts only enter the lawbreaker buffer
            // and still need a later witness.
            if (before.settlementOwner() != null) {
                CrimeHandler.registerCrime(level, sp, "settlement:" + before.settlementOwner(),
                        "alvidor.settlement",
                        LawAuthority.atSettlement(level, before.settlementOwner()),
                        CrimeData.Crime.THEFT);
            } else {
                CitySites.City city = CrimeHandler.cityAt(level, before.pos());
                if (city != null) {
                    LawBreaker.addViolation(sp, city, CrimeData.Crime.THEFT);
                }
            }

            sp.m_5661_(Component.m_237115_("alvidor.msg.theft.noticed")
                    .m_130940_(ChatFormatting.GRAY), true);
        } else {
            sp.m_5661_(Component.m_237115_("alvidor.msg.theft.clean")
                    .m_130940_(ChatFormatting.DARK_GRAY), true);
        }
    }

    /**
     * Is anyone paying attention when the player's bag goes missing? In a player
     * settlement only its own NPCs count, elsewhere only unowned NPCs.
     */
    private static boolean hasWitness(ServerLevel level, ServerPlayer sp, @Nullable UUID settlementOwner) {
        AABB box = sp.m_20191_().m_82377_(WITNESS_RANGE, 10.0, WITNESS_RANGE);
        if (settlementOwner != null) {
            // In a player settlement, only NPCs owned by that settlement's owner count as
            // witnesses.
            return !level.m_6443_(KenshiMobBase.class, box,
                    m -> m.m_6084_() && !m.isDown() && !m.m_5803_()
                            && m.m_142582_(sp)
                            && m.getOwnerUUID().map(settlementOwner::equals).orElse(false)).isEmpty();
        }
        return !level.m_6443_(KenshiMobBase.class, box,
                m -> m.m_6084_() && !m.isDown() && !m.m_5803_()
                        && m.m_142582_(sp)
                        && m.getOwnerUUID().isEmpty()).isEmpty();
    }

    /**
     * For each distinct item, counts how many were taken between {@code before}
     * and {@code after} across all slots and tags that many matching items the
     * player carries as stolen from {@code stolenFrom}.
     */
    private static void markStolen(ServerPlayer sp, List<ItemStack> before,
                                   Container after, FactionId stolenFrom) {
        if (stolenFrom == FactionId.NONE) return; // no clear victim to credit
        for (int i = 0; i < before.size(); i++) {
            ItemStack pre = before.get(i);
            if (pre.m_41619_()) continue;
            // Each distinct item is handled once, at its first slot.
            boolean seen = false;
            for (int k = 0; k < i && !seen; k++) seen = ItemStack.m_150942_(before.get(k), pre);
            if (seen) continue;
            // Totals over all slots, so moving a stack within the container takes nothing. For
            // example, 16 before and 10 after gives 6 taken.
            int taken = countMatching(before, pre) - countMatching(after, pre);
            if (taken <= 0) continue;
            markStolenInInventory(sp, pre, taken, stolenFrom);
        }
    }

    /** Tag {@code count} matching items in {@code sp}'s inventory as stolen, splitting a stack if needed. */
    private static void markStolenInInventory(ServerPlayer sp, ItemStack template,
                                              int count, FactionId stolenFrom) {
        Inventory inv = sp.m_150109_();
        for (int j = 0; j < inv.m_6643_() && count > 0; j++) {
            ItemStack st = inv.m_8020_(j);
            if (st.m_41619_() || !ItemStack.m_150942_(st, template)) continue;
            // Already flagged stacks are skipped so earlier loot is not counted twice.
            if (StolenGoods.stolenFrom(st) != null) continue; // already flagged
            int take = Math.min(count, st.m_41613_());
            if (take == st.m_41613_()) {
                StolenGoods.mark(st, stolenFrom); // whole stack is the loot
            } else {
                // For example, with 20 carried and 6 taken, 14 stay unmarked and a new marked
                // stack of 6 is added. Its tag differs, so it does not merge back.
                st.m_41774_(take);
                // The copy is made from the snapshot template, so it carries the chest item's tag
                // data.
                ItemStack tagged = template.m_41777_();
                tagged.m_41764_(take);
                StolenGoods.mark(tagged, stolenFrom);
                if (!inv.m_36054_(tagged)) sp.m_36176_(tagged, false);
            }
            count -= take;
        }
    }

    /** Deep-copy every slot so post-hoc mutation of the live container can't leak in. */
    private static List<ItemStack> snapshot(Container c) {
        List<ItemStack> out = new ArrayList<>(c.m_6643_());
        for (int i = 0; i < c.m_6643_(); i++) {
            out.add(c.m_8020_(i).m_41777_());
        }
        return out;
    }

    /** Sum of items across all stacks — empty stacks contribute zero. */
    private static int count(Container c) {
        int n = 0;
        for (int i = 0; i < c.m_6643_(); i++) n += c.m_8020_(i).m_41613_();
        return n;
    }

    private static int count(List<ItemStack> items) {
        int n = 0;
        for (ItemStack s : items) n += s.m_41613_();
        return n;
    }

    private static int countMatching(List<ItemStack> items, ItemStack template) {
        int n = 0;
        for (ItemStack s : items) if (ItemStack.m_150942_(s, template)) n += s.m_41613_();
        return n;
    }

    private static int countMatching(Container c, ItemStack template) {
        int n = 0;
        for (int i = 0; i < c.m_6643_(); i++) {
            ItemStack s = c.m_8020_(i);
            if (ItemStack.m_150942_(s, template)) n += s.m_41613_();
        }
        return n;
    }
}
