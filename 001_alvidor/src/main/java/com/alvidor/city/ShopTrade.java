package com.alvidor.city;

import com.alvidor.block.TraderChestBlockEntity;
import com.alvidor.crime.CrimeHandler;
import com.alvidor.crime.StolenGoods;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionWeapons;
import com.alvidor.item.KenshiItems;
import com.alvidor.lock.LockRegistry;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.Skills;
import com.alvidor.territory.Territories;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.feature.CityBuildingsFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

/**
 * Shop trading: the trade window reads and writes the containers inside the
 * trader's own city lot, priced through {@link TradePricing}. All validation
 * happens server-side.
 */
public final class ShopTrade {
    /**
     * Static helpers only; never instantiated.
     */
    private ShopTrade() {}

    /** Low half of the key id used by the old shop locks; kept for cleanup only. */
    private static final long SHOP_LOCK_KEY = 21677263614L;
    /** Daily income accrued into a reserved purse slot of the shop chests. */
    private static final int DAILY_INCOME = 40;
    /**
     * The cap is checked against every kat in all shop containers, not just the purse slot. With
     * 1,980 kats already held, only 20 more are added.
     */
    private static final int PURSE_CAP = 2000;
    /**
     * Income is capped at 7 × 40 = 280 kats per restock, however long the shop went untouched.
     */
    private static final int MAX_ACCRUE_DAYS = 7;
    /**
     * The same slot index is used in every shop container, so each container needs at least 13
     * slots.
     */
    private static final int PURSE_SLOT = 12;
    /** Discount when the player's leader holds the city the player stands in. */
    private static final double OWNER_DISCOUNT = 0.75;

    /** One shop container plus its block position. */
    public record ShopChest(BlockPos pos, Container container) {}

    /** The trader's shop containers in its city lot, scanned by x, then z,
     *  then y. Chests, barrels and trader chests all count. Without a city,
     *  a lot or any container, the trader's own inventory stands in. */
    public static List<ShopChest> chestsOf(ServerLevel sl, KenshiMobBase trader) {
        // The guard post, not the trader's current position, picks the city and lot, so a trader
        // who wanders off still sells from its own lot.
        BlockPos anchor = BlockPos.m_122022_(trader.brain().guardPost());
        CitySites.City c = Territories.cityAt(sl, anchor.m_123341_(), anchor.m_123343_());
        if (c == null) return packOf(trader);
        // The lot is looked up at the post's x and z, so the post must lie inside the lot for its
        // containers to be found.
        CityPlan.Lot lot = CityPlan.of(c, sl.m_7328_())
                .lotAt(anchor.m_123341_(), anchor.m_123343_());
        if (lot == null) return packOf(trader);
        List<ShopChest> out = new ArrayList<>();
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // This x, then z, then y order fixes the shop slot indices: container k covers slots k*27
        // to k*27+26. The buy, confirm and open paths all rescan and rely on the same order.
        for (int x = lot.x0(); x <= lot.x1(); x++)
            for (int z = lot.z0(); z <= lot.z1(); z++)
                for (int y = anchor.m_123342_() - 2; y <= anchor.m_123342_() + 3; y++) {
                    mp.m_122178_(x, y, z);
                    BlockEntity be = sl.m_7702_(mp);
                    // Chest, barrel and trader chest block entities are all Containers.
                    if (be instanceof ChestBlockEntity || be instanceof BarrelBlockEntity
                            || be instanceof TraderChestBlockEntity)
                        out.add(new ShopChest(mp.m_7949_(), (Container) be));
                }
        // The result is never empty: with no container found, the trader's own inventory is the
        // single entry.
        return out.isEmpty() ? packOf(trader) : out;
    }

    /** Removes locks left on shop containers by the old shop lock, whose key
     *  id was derived from the container position. */
    public static void unlockLegacyShopLocks(ServerLevel sl, KenshiMobBase trader) {
        LockRegistry reg = LockRegistry.get(sl);
        for (ShopChest ch : chestsOf(sl, trader)) {
            LockRegistry.Lock lock = reg.at(ch.pos());
            // Only a lock whose key id is built from this container's packed position and the
            // legacy constant is removed. Other locks stay.
            if (lock == null || !lock.keyId.equals(new UUID(ch.pos().m_121878_(), SHOP_LOCK_KEY)))
                continue;
            reg.remove(ch.pos());
        }
    }

    /** A trader with no shop container gets one plain chest beside its post. */
    public static void ensureShopChest(ServerLevel sl, KenshiMobBase trader) {
        if (chestsOf(sl, trader).get(0).container() instanceof BlockEntity) return;
        BlockPos anchor = BlockPos.m_122022_(trader.brain().guardPost());
        CitySites.City c = Territories.cityAt(sl, anchor.m_123341_(), anchor.m_123343_());
        if (c == null || CityPlan.of(c, sl.m_7328_())
                .lotAt(anchor.m_123341_(), anchor.m_123343_()) == null) return;
        placeShopChest(sl, trader);
    }

    private static void placeShopChest(ServerLevel sl, KenshiMobBase trader) {
        BlockPos anchor = BlockPos.m_122022_(trader.brain().guardPost());
        // The chest goes on the first horizontal neighbour that is air above a solid-topped block.
        // If no side fits, nothing is placed.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos p = anchor.m_121945_(d);
            if (sl.m_8055_(p).m_60795_()
                    && sl.m_8055_(p.m_7495_()).m_60804_(sl, p.m_7495_())) {
                sl.m_7731_(p, net.minecraft.world.level.block.Blocks.f_50087_.m_49966_(), 3);
                return;
            }
        }
    }

    /** Lazy daily restock: on the first trade of a new in-game day every shop
     *  chest is restocked from the lot's shop type, and the purse earns income
     *  for the days missed since the last restock (at most MAX_ACCRUE_DAYS). */
    private static void dailyRestock(ServerLevel sl, KenshiMobBase trader, List<ShopChest> chests) {
        // One in-game day is 24,000 ticks.
        long day = sl.m_46468_() / 24000L;
        ShopStockData stock = ShopStockData.get(sl);
        // Only the first container's day is checked. All containers are stamped together below, so
        // they stay in step.
        if (stock.lastDay(chests.get(0).pos()) == day) return;
        BlockPos anchor = BlockPos.m_122022_(trader.brain().guardPost());
        CitySites.City c = Territories.cityAt(sl, anchor.m_123341_(), anchor.m_123343_());
        if (c == null) return; // no city, no restock
        CityPlan.Lot lot = CityPlan.of(c, sl.m_7328_())
                .lotAt(anchor.m_123341_(), anchor.m_123343_());
        if (lot == null) return;
        CityPlan.ShopType shopType = lot.shopType() != null
                ? lot.shopType() : CityPlan.ShopType.MIXED;
        // Missed days are clamped to between 1 and 7. For example, a last restock on day 3 and a
        // trade on day 5 gives 2 days, or 80 kats.
        long missedDays = Math.max(1L, Math.min(
                MAX_ACCRUE_DAYS, day - stock.lastDay(chests.get(0).pos())));
        // Stock what the city's current owner makes; fall back to the city's
        // home faction when the owner has no weapon pool.
        FactionId faction = CityOwnership.currentFaction(sl, c).toFactionId();
        if (FactionWeapons.pool(faction).isEmpty()) faction = c.faction().toFactionId();
        for (int i = 0; i < chests.size(); i++) {
            CityBuildingsFeature.stockChest(chests.get(i).container(), shopType, faction,
                    lot.hash() ^ (day * 0x9E3779B97F4A7C15L) ^ i, false, false);
            stock.setLastDay(chests.get(i).pos(), day);
        }
        accrueDailyIncome(chests, (int) missedDays);
    }

    /**
     * Adds days × DAILY_INCOME kats to the purse slot, so that the shop holds
     * at most PURSE_CAP kats in total.
     */
    private static void accrueDailyIncome(List<ShopChest> chests, int days) {
        // The long total is clamped to int, so the room arithmetic below cannot overflow.
        int have = countKats(chests) < 0L ? 0 : (int) Math.min(Integer.MAX_VALUE, countKats(chests));
        int room = PURSE_CAP - have;
        if (room <= 0) return;
        // Example: with room 20 and 3 days, add is min(20, 120) = 20.
        int add = Math.min(room, DAILY_INCOME * days);
        // Top up kat purses chest by chest; the first empty purse slot gets a
        // new stack and ends the payout. Purse slots holding other items are skipped.
        for (ShopChest ch : chests) {
            Container be = ch.container();
            ItemStack cur = be.m_8020_(PURSE_SLOT);
            if (cur.m_41619_()) {
                be.m_6836_(PURSE_SLOT,
                        new ItemStack(KenshiItems.KAT.get(), Math.min(add, 64)));
                be.m_6596_();
                return; // anything above one stack is not paid out
            }
            if (cur.m_41720_() == KenshiItems.KAT.get()
                    && cur.m_41613_() < cur.m_41741_()) {
                int put = Math.min(add, cur.m_41741_() - cur.m_41613_());
                cur.m_41769_(put);
                be.m_6596_();
                add -= put;
                if (add <= 0) return;
            }
        }
    }

    /** The trader's own inventory as its single shop container. */
    private static List<ShopChest> packOf(KenshiMobBase trader) {
        // The entry's position is the trader's current block, not its post.
        return List.of(new ShopChest(trader.m_20183_(), trader.getPersonalInventory()));
    }

    /** Hive factions trade from their own inventory. */
    private static boolean tradesFromPack(FactionId f) {
        return f == FactionId.HIVE_SWARM
                || f == FactionId.SOUTHERN_HIVE
                || f == FactionId.WESTERN_HIVE;
    }

    /** Who will trade with this mob? A trader always; otherwise an unowned mob
     *  that is not down and belongs to a faction that trades from its pack. */
    public static boolean canTradeWith(KenshiMobBase mob) {
        if (mob.brain().role() == BehaviorRole.TRADER) return true;
        // Owned or downed hive mobs never trade.
        return mob.getOwnerUUID().isEmpty() && !mob.isDown() && tradesFromPack(mob.getFactionId());
    }

    /** Restocks a non-trader's own inventory once per in-game day, tracked in
     *  its persistent data. */
    private static void restockPack(ServerLevel sl, KenshiMobBase trader) {
        long day = sl.m_46468_() / 24000L;
        CompoundTag tag = trader.getPersistentData();
        // The stored day marks the last restock. A second open on the same day leaves the pack as
        // it is.
        if (tag.m_128454_("kenshiPackDay") == day) return;
        tag.m_128356_("kenshiPackDay", day);
        CityBuildingsFeature.stockChest(trader.getPersonalInventory(),
                CityPlan.ShopType.MIXED, trader.getFactionId(),
                trader.m_20148_().getLeastSignificantBits() ^ (day * 0x9E3779B97F4A7C15L),
                false, true);
    }

    /** Open the trade window for a city trader or a pack-trading mob. */
    public static void open(ServerLevel sl, KenshiMobBase trader, ServerPlayer player) {
        // Non-traders restock their own inventory once a day.
        if (trader.brain().role() != BehaviorRole.TRADER) restockPack(sl, trader);
        List<ShopChest> chests = chestsOf(sl, trader);
        if (chests.isEmpty()) {
            player.m_213846_(Component.m_237115_("alvidor.msg.trade.no_goods")
                    .m_130940_(ChatFormatting.GRAY));
            return;
        }
        // The daily restock runs before the slots are copied, so the window lists restocked goods
        // and the updated purse.
        dailyRestock(sl, trader, chests);
        int size = chests.size() * 27;
        ItemStack[] slots = new ItemStack[size];
        int[] prices = new int[size]; // index-aligned with slots
        for (int i = 0; i < size; i++) {
            // Window index i maps to container i / 27, slot i % 27. For example, 30 is container
            // 1, slot 3.
            ItemStack st = chests.get(i / 27).container().m_8020_(i % 27);
            slots[i] = st;
            // Kats are money, not goods: they carry no price.
            prices[i] = st.m_41720_() == KenshiItems.KAT.get() ? 0 : priceFor(player, st);
        }
        long kats = com.alvidor.item.EconomyHelper.katBalance(player);
        long traderKats = countKats(chests);
        com.alvidor.network.KenshiPackets.CHANNEL.send(
                net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
                new com.alvidor.network.TradeOpenPacket(
                        trader.m_19879_(), slots, prices, kats, traderKats));
    }

    /** Buy ONE unit of shop slot (index into the ordered shop chests) — keeps
     *  the single-buy convenience path. */
    public static void buy(ServerLevel sl, KenshiMobBase trader, ServerPlayer player, int slot) {
        List<ShopChest> chests = chestsOf(sl, trader);
        // The index is checked against the rescanned containers, not against what the window
        // showed.
        if (slot < 0 || slot >= chests.size() * 27) return;
        Container chest = chests.get(slot / 27).container();
        ItemStack st = chest.m_8020_(slot % 27);
        if (st.m_41619_()) return;
        int price = priceFor(player, st);
        // A slot with no positive price is not for sale.
        if (price <= 0) return;
        // Payment comes first. If it fails, no goods move.
        if (!com.alvidor.item.EconomyHelper.tryRemoveKats(player, price)) return;
        // One unit is copied before the shop stack shrinks, so the copy keeps the item data.
        ItemStack bought = st.m_41777_();
        bought.m_41764_(1);
        st.m_41774_(1);
        chest.m_6596_();
        for (int rest = price; rest > 0; rest -= 64)
            putStack(chests, new ItemStack(KenshiItems.KAT.get(), Math.min(rest, 64)), trader);
        if (!player.m_150109_().m_36054_(bought))
            player.m_36176_(bought, false); // inventory full ⇒ drop at feet, never void
        open(sl, trader, player); // refresh both panes
    }

    /**
     * Confirm a whole barter: the player's picked shop items and picked
     * inventory items, net-settled in kats.
     *
     * Every list is parallel (slot[i] ↔ qty[i]). Validation: proximity, goods
     * only (never kats or kat pouches), quantities within the stack, prices
     * recomputed on the server, the buyer covers any outlay and the trader's
     * kats cover any payout. Then the goods move, followed by one net kat
     * movement.
     */
    public static void confirm(ServerLevel sl, KenshiMobBase trader, ServerPlayer player,
                               List<Integer> buySlots, List<Integer> buyQtys,
                               List<Integer> sellSlots, List<Integer> sellQtys) {
        // Reject confirms from more than 12 blocks away.
        if (player.m_20270_(trader) > 12f) return;
        List<ShopChest> chests = chestsOf(sl, trader);
        int size = chests.size() * 27;
        if (size == 0) return;

        // --- validate + price BOTH sections against untouched state ---
        long totalCost = 0, totalGain = 0;
        for (int i = 0; i < buySlots.size(); i++) {
            int s = buySlots.get(i);
            int q = buyQtys.get(i);
            // Each quantity must lie between 1 and 64. One bad row rejects the whole barter.
            if (s < 0 || s >= size || q < 1 || q > 64) return; // no trust
            // A repeated slot would be checked against the same stack count twice and could take
            // more than the stack holds.
            if (buySlots.subList(0, i).contains(s)) return; // each slot once
            ItemStack st = chests.get(s / 27).container().m_8020_(s % 27);
            if (st.m_41619_() || st.m_41720_() == KenshiItems.KAT.get()
                    || st.m_41720_() instanceof com.alvidor.item.KatPouchItem) return;
            // The stack must hold the full quantity asked for.
            if (st.m_41613_() < q) return;
            int price = priceFor(player, st);
            if (price <= 0) return;
            // Sums are kept in long, so many rows of 64 at high prices cannot overflow.
            totalCost += (long) price * q;
        }
        for (int i = 0; i < sellSlots.size(); i++) {
            int s = sellSlots.get(i);
            int q = sellQtys.get(i);
            // Only hotbar and main inventory (0 to 35) can be sold. Armour and offhand slots are
            // refused.
            if (s < 0 || s >= 36 || q < 1 || q > 64) return; // hotbar + main
            if (sellSlots.subList(0, i).contains(s)) return; // each slot once
            ItemStack st = player.m_150109_().m_8020_(s);
            if (st.m_41619_() || st.m_41720_() == KenshiItems.KAT.get()
                    || st.m_41720_() instanceof com.alvidor.item.KatPouchItem) return;
            if (st.m_41613_() < q) return;
            // Goods stolen from the trader's faction may get the seller caught.
            if (checkFencingCaught(sl, trader, player, st)) return;
            int unit = TradePricing.sellPriceOf(st);
            if (unit <= 0) return;
            totalGain += (long) unit * q;
        }

        long playerKats = com.alvidor.item.EconomyHelper.katBalance(player);
        long chestKats = countKats(chests);
        // The player may pay partly with this barter's sales. For example, 50 kats held, 30 gained
        // and 70 owed is allowed.
        if (playerKats + totalGain < totalCost) return; // player can't pay
        // Likewise, the trader's payout may be covered by what the player pays in.
        if (chestKats + totalCost < totalGain) {        // trader can't pay
            player.m_213846_(Component.m_237115_("alvidor.msg.trade.trader_broke")
                    .m_130940_(ChatFormatting.GRAY));
            return;
        }

        // --- settle: merchandise first ---
        for (int i = 0; i < buySlots.size(); i++) {
            int s = buySlots.get(i);
            int q = buyQtys.get(i);
            Container chest = chests.get(s / 27).container();
            ItemStack st = chest.m_8020_(s % 27);
            ItemStack out = st.m_41777_();
            out.m_41764_(q);
            st.m_41774_(q);
            chest.m_6596_();
            if (!player.m_150109_().m_36054_(out)) player.m_36176_(out, false);
        }
        for (int i = 0; i < sellSlots.size(); i++) {
            int s = sellSlots.get(i);
            int q = sellQtys.get(i);
            ItemStack st = player.m_150109_().m_8020_(s);
            ItemStack in = st.m_41777_();
            in.m_41764_(q);
            st.m_41774_(q);
            putStack(chests, in, trader); // any remainder is dropped by the trader
        }

        // --- settle: one net kat movement ---
        long delta = totalCost - totalGain;
        if (delta > 0) {
            com.alvidor.item.EconomyHelper.tryRemoveKats(player, delta); // pre-validated
            for (long rest = delta; rest > 0; ) {
                // Kats go in as stacks of at most 64. Overflow that does not fit is dropped by the
                // trader.
                long take = Math.min(rest, 64);
                putStack(chests, new ItemStack(KenshiItems.KAT.get(), (int) take), trader);
                rest -= take;
            }
        } else if (delta < 0) {
            takeKats(chests, -delta); // pre-validated total
            com.alvidor.item.EconomyHelper.giveKats(player, -delta);
        }

        open(sl, trader, player); // one refresh of both panes
    }

    /** Total kats in the trader's shop chests. */
    private static long countKats(List<ShopChest> chests) {
        long n = 0;
        for (ShopChest sc : chests) {
            Container c = sc.container();
            // Only the first 27 slots of each container are counted, matching the window's layout.
            for (int i = 0; i < 27; i++)
                if (c.m_8020_(i).m_41720_() == KenshiItems.KAT.get())
                    n += c.m_8020_(i).m_41613_();
        }
        return n;
    }

    /** Withdraw n kats from the trader's shop chests (caller pre-validated
     *  the sum). */
    private static void takeKats(List<ShopChest> chests, long n) {
        for (ShopChest sc : chests) {
            Container c = sc.container();
            // The loop stops once n reaches zero, leaving later kat stacks untouched.
            for (int i = 0; i < 27 && n > 0; i++) {
                ItemStack st = c.m_8020_(i);
                if (st.m_41720_() != KenshiItems.KAT.get()) continue;
                int take = (int) Math.min(st.m_41613_(), n);
                st.m_41774_(take);
                n -= take;
                c.m_6596_();
            }
        }
    }

    /** Put a stack into the trader's chests slot by slot: an empty slot takes
     *  the rest, a matching stack takes what fits. What is left is dropped by
     *  the trader. */
    private static void putStack(List<ShopChest> chests, ItemStack in, KenshiMobBase trader) {
        for (ShopChest sc : chests) {
            Container c = sc.container();
            for (int i = 0; i < 27 && !in.m_41619_(); i++) {
                ItemStack cs = c.m_8020_(i);
                if (cs.m_41619_()) {
                    // The whole remainder moves into an empty slot, and the original is emptied so
                    // the loops stop.
                    c.m_6836_(i, in.m_41777_());
                    in.m_41764_(0);
                    c.m_6596_();
                } else if (ItemStack.m_150942_(cs, in) && cs.m_41613_() < cs.m_41741_()) {
                    int move = Math.min(in.m_41613_(), cs.m_41741_() - cs.m_41613_());
                    cs.m_41769_(move);
                    in.m_41774_(move);
                    c.m_6596_();
                }
            }
        }
        // Leftovers drop at the trader, so sold goods are never lost.
        if (!in.m_41619_()) trader.m_19983_(in);
    }

    /** Selling goods stolen from the trader's own faction: a thievery-based
     *  roll decides whether the player is caught, which reports the crime.
     *  Returns true when caught (caller aborts). */
    private static boolean checkFencingCaught(ServerLevel sl, KenshiMobBase trader,
                                              ServerPlayer player, ItemStack stack) {
        com.alvidor.factions.FactionId stolenFrom = StolenGoods.stolenFrom(stack);
        // Only goods stolen from the trader's own faction carry any risk.
        if (stolenFrom == null || stolenFrom != trader.getFactionId()) return false;
        int lvl = Skills.get(player, KenshiSkill.THIEVERY);
        // A roll below the skill-based safe chance passes unnoticed.
        if (player.m_217043_().m_188501_() < StolenGoods.safeSellChance(lvl)) return false;
        CrimeHandler.reportFencing(sl, player, trader);
        player.m_213846_(Component.m_237115_("alvidor.msg.trade.fencing_caught")
                .m_130940_(ChatFormatting.RED));
        return true;
    }

    /** Sell ONE unit of the player's inventory slot into the trader's chests;
     *  the player is paid its sell price. */
    public static void sell(ServerLevel sl, KenshiMobBase trader, ServerPlayer player, int playerSlot) {
        // Only hotbar and main inventory slots (0 to 35) can be sold.
        if (playerSlot < 0 || playerSlot >= 36) return;
        ItemStack slot = player.m_150109_().m_8020_(playerSlot);
        if (slot.m_41619_() || slot.m_41720_() == KenshiItems.KAT.get()
                || slot.m_41720_() instanceof com.alvidor.item.KatPouchItem) return;
        int unit = TradePricing.sellPriceOf(slot);
        if (unit <= 0) { // items without a sell price are not bought
            player.m_213846_(Component.m_237115_("alvidor.msg.trade.not_bought")
                    .m_130940_(ChatFormatting.GRAY));
            return;
        }
        // Goods stolen from the trader's faction may get the seller caught.
        if (checkFencingCaught(sl, trader, player, slot)) return;
        List<ShopChest> chests = chestsOf(sl, trader);
        if (countKats(chests) < unit) {
            player.m_213846_(Component.m_237115_("alvidor.msg.trade.trader_broke")
                    .m_130940_(ChatFormatting.GRAY));
            return;
        }
        for (ShopChest sc : chests) {
            Container chest = sc.container();
            // Deposit only into compatible space (empty or same item with room).
            for (int i = 0; i < 27; i++) {
                ItemStack cs = chest.m_8020_(i);
                boolean fits = cs.m_41619_()
                        || (ItemStack.m_150942_(cs, slot) && cs.m_41613_() < cs.m_41741_());
                if (!fits) continue;
                ItemStack one = slot.m_41777_();
                one.m_41764_(1);
                // A single unit goes into an empty slot or onto a matching stack with room.
                if (cs.m_41619_()) chest.m_6836_(i, one); else cs.m_41769_(1);
                chest.m_6596_();
                slot.m_41774_(1);
                // The payout is the price of one unit.
                takeKats(chests, unit);
                com.alvidor.item.EconomyHelper.giveKats(player, unit);
                open(sl, trader, player);
                return;
            }
        }
        // This is reached only when no slot in any container is empty or holds a matching stack
        // with room.
        player.m_213846_(Component.m_237115_("alvidor.msg.trade.chests_full")
                .m_130940_(ChatFormatting.GRAY));
    }

    /** Buying price for the player: discounted when the player's leader holds
     *  the city the player stands in. */
    private static int priceFor(ServerPlayer player, ItemStack st) {
        int base = TradePricing.priceOf(st);
        // Non-positive prices pass through unchanged, so callers still treat them as "not for
        // sale".
        if (base <= 0) return base;
        if (!ownsShopCity(player)) return base;
        // Example: base 10 × 0.75 = 7.5, rounded to 8. Base 1 gives 0.75, raised to the minimum of
        // 1.
        return Math.max(1, (int) Math.round(base * OWNER_DISCOUNT));
    }

    /** True when the player's leader owns the city the player stands in. */
    private static boolean ownsShopCity(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        // The city is taken from the player's position, not the shop's.
        CitySites.City city = Territories.cityAt(level,
                player.m_146903_(), player.m_146907_());
        if (city == null) return false;
        UUID holder = CityOwnership.playerHolderOf(level, city);
        return holder != null && holder.equals(
                com.alvidor.factions.PlayerFactionData.get(level)
                        .leaderOf(player.m_20148_()));
    }
}
