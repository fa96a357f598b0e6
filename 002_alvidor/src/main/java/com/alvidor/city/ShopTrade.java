package com.alvidor.city;

import com.alvidor.alife.Caravans;
import com.alvidor.alife.CityStock;
import com.alvidor.alife.Settlement;
import com.alvidor.alife.Treasury;
import com.alvidor.combat.BodyRules;
import com.alvidor.crime.CrimeHandler;
import com.alvidor.crime.StolenGoods;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionWeapons;
import com.alvidor.item.EconomyHelper;
import com.alvidor.item.KatPouchItem;
import com.alvidor.item.KenshiItems;
import com.alvidor.lock.LockRegistry;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.TradeOpenPacket;
import com.alvidor.polity.Polity;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.talk.TalkDirector;
import com.alvidor.talk.TalkEvent;
import com.alvidor.territory.Territories;
import com.alvidor.trade.Ledger;
import com.alvidor.trade.PriceBook;
import com.alvidor.util.LoadedChunks;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.feature.CityBuildingsFeature;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.network.PacketDistributor;

/**
 * Shop trading: players and NPCs buy from and sell to a trader's stock chests (or its own pack),
 * priced through {@link PriceBook}. The kats in the stock chests are the shop's till.
 */
public final class ShopTrade {
    private ShopTrade() {}

    /** Low bits of the key id that legacy shop-chest locks carried. */
    private static final long SHOP_LOCK_KEY = 21677263614L;

    /** Half-width of the box searched around a trader's anchor when its lot has no chests. */
    private static final int AROUND = 7;

    /** A chest a shop sells from, with the {@link Container} it serves goods out of. */
    public record ShopChest(BlockPos pos, Container container) {}

    /** The containers a trader sells from. */
    public static List<ShopChest> chestsOf(ServerLevel sl, KenshiMobBase trader) {
        return stockOf(sl, trader).chests();
    }

    /** Where a trader's stock was found: its lot, the area around its anchor, or its own pack. */
    public enum StockSource { LOT, AROUND, PACK }

    public record Stock(StockSource source, List<ShopChest> chests) {}

    public static Stock stockOf(ServerLevel sl, KenshiMobBase trader) {
        if (trader.brain().guardPost() == 0L) return new Stock(StockSource.PACK, packOf(trader));
        BlockPos anchor = BlockPos.m_122022_(trader.brain().guardPost());
        CitySites.City c = Territories.cityAt(sl, anchor.m_123341_(), anchor.m_123343_());
        if (c == null) return new Stock(StockSource.PACK, packOf(trader));
        CityPlan plan = CityPlan.of(c, sl.m_7328_());
        CityPlan.Lot lot = plan.lotAt(anchor.m_123341_(), anchor.m_123343_());
        // Prefer the chests on the anchor's lot.
        if (lot != null) {
            List<ShopChest> out = chestsIn(sl, lot.x0(), lot.z0(), lot.x1(), lot.z1(), anchor.m_123342_());
            if (!out.isEmpty()) return new Stock(StockSource.LOT, out);
        }
        // Otherwise the chests around the anchor; failing that, the trader's own pack.
        List<ShopChest> near = chestsIn(sl, anchor.m_123341_() - AROUND, anchor.m_123343_() - AROUND,
                anchor.m_123341_() + AROUND, anchor.m_123343_() + AROUND, anchor.m_123342_());
        return near.isEmpty() ? new Stock(StockSource.PACK, packOf(trader))
                : new Stock(StockSource.AROUND, near);
    }

    /** All chests and barrels in an XZ box, from two below to three above y0, sorted by x, z, y. */
    private static List<ShopChest> chestsIn(ServerLevel sl, int x0, int z0, int x1, int z1, int y0) {
        List<ShopChest> out = new ArrayList<>();
        int yLo = y0 - 2, yHi = y0 + 3;
        for (int cx = x0 >> 4; cx <= x1 >> 4; cx++) for (int cz = z0 >> 4; cz <= z1 >> 4; cz++) {
            LevelChunk chunk = sl.m_7726_().m_7131_(cx, cz);
            if (chunk == null) continue;
            for (Map.Entry<BlockPos, BlockEntity> e : chunk.m_62954_().entrySet()) {
                BlockPos bp = e.getKey();
                if (bp.m_123341_() < x0 || bp.m_123341_() > x1 || bp.m_123343_() < z0 || bp.m_123343_() > z1) continue;
                if (bp.m_123342_() < yLo || bp.m_123342_() > yHi) continue;
                BlockEntity be = e.getValue();
                if (be instanceof ChestBlockEntity || be instanceof BarrelBlockEntity)
                    out.add(new ShopChest(bp.m_7949_(), (Container) be));
            }
        }
        out.sort(Comparator.comparingInt((ShopChest c) -> c.pos().m_123341_())
                .thenComparingInt((ShopChest c) -> c.pos().m_123343_())
                .thenComparingInt(c -> c.pos().m_123342_()));
        return out;
    }

    /** A trader without shop chests sells from its personal inventory. */
    private static List<ShopChest> packOf(KenshiMobBase trader) {
        return List.of(new ShopChest(trader.m_20183_(), trader.getPersonalInventory()));
    }

    /** Removes locks keyed to the legacy shop key from this trader's chests. */
    public static void unlockLegacyShopLocks(ServerLevel sl, KenshiMobBase trader) {
        LockRegistry reg = LockRegistry.get(sl);
        for (ShopChest ch : chestsOf(sl, trader)) {
            LockRegistry.Lock lock = reg.at(ch.pos());
            if (lock == null || !lock.keyId.equals(new UUID(ch.pos().m_121878_(), SHOP_LOCK_KEY))) continue;
            reg.remove(ch.pos());
        }
    }

    /** Places a chest beside the trader's guard post when it has no stock chests, once the area is loaded. */
    public static void ensureShopChest(ServerLevel sl, KenshiMobBase trader) {
        if (!stockAreaLoaded(sl, trader)) return; // never place a chest into an unloaded chunk
        if (stockOf(sl, trader).source() == StockSource.PACK) placeShopChest(sl, trader); // the pack stands in for missing chests
    }

    /** Is every chunk the stock search could touch (the lot and the box around the anchor) loaded? */
    private static boolean stockAreaLoaded(ServerLevel sl, KenshiMobBase trader) {
        if (trader.brain().guardPost() == 0L) return true; // no anchor: nothing to search
        BlockPos anchor = BlockPos.m_122022_(trader.brain().guardPost());
        int x0 = anchor.m_123341_() - AROUND, z0 = anchor.m_123343_() - AROUND,
            x1 = anchor.m_123341_() + AROUND, z1 = anchor.m_123343_() + AROUND;
        CitySites.City c = Territories.cityAt(sl, anchor.m_123341_(), anchor.m_123343_());
        CityPlan.Lot lot = c == null ? null : CityPlan.of(c, sl.m_7328_()).lotAt(anchor.m_123341_(), anchor.m_123343_());
        if (lot != null) {
            x0 = Math.min(x0, lot.x0()); z0 = Math.min(z0, lot.z0());
            x1 = Math.max(x1, lot.x1()); z1 = Math.max(z1, lot.z1());
        }
        for (int cx = x0 >> 4; cx <= x1 >> 4; cx++) for (int cz = z0 >> 4; cz <= z1 >> 4; cz++) {
            if (!LoadedChunks.chunk(sl, cx, cz)) return false;
        }
        return true;
    }

    /** Place a bare (unstocked) chest on the first free spot next to the anchor that stands on solid ground. */
    private static void placeShopChest(ServerLevel sl, KenshiMobBase trader) {
        BlockPos anchor = BlockPos.m_122022_(trader.brain().guardPost());
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos p = anchor.m_121945_(d);
            if (!sl.m_8055_(p).m_60795_() || !sl.m_8055_(p.m_7495_()).m_60804_(sl, p.m_7495_())) continue;
            sl.m_7731_(p, Blocks.f_50087_.m_49966_(), 3);
            return;
        }
    }

    /**
     * Once per in-game day, refill a shop lot's chests from its city's supply and fund its till.
     */
    private static void dailyRestock(ServerLevel sl, KenshiMobBase trader, List<ShopChest> chests) {
        long day = sl.m_46468_() / 24000L;
        ShopStockData stock = ShopStockData.get(sl);
        if (stock.lastDay(chests.get(0).pos()) == day) return;
        BlockPos anchor = BlockPos.m_122022_(trader.brain().guardPost());
        CitySites.City c = Territories.cityAt(sl, anchor.m_123341_(), anchor.m_123343_());
        if (c == null) return;
        CityPlan.Lot lot = CityPlan.of(c, sl.m_7328_()).lotAt(anchor.m_123341_(), anchor.m_123343_());
        if (lot == null) return;
        CityPlan.ShopType shopType = lot.shopType() != null ? lot.shopType() : CityPlan.ShopType.MIXED;
        // Days since the last restock, clamped to 1..7.
        long missedDays = Math.max(1L, Math.min(7L, day - stock.lastDay(chests.get(0).pos())));
        // Stock the current owner's wares, or the founder's when the owner has no weapon pool.
        FactionId faction = CityOwnership.currentFaction(sl, c).toFactionId();
        if (FactionWeapons.pool(faction).isEmpty()) faction = c.faction().toFactionId();
        // The city's own stock always supplies the shop; generated imports only reach supplied cities.
        String cityKey = Settlement.key(c);
        boolean imports = Caravans.supplied(sl, cityKey);
        for (ShopChest ch : chests) CityStock.supplyShop(sl, cityKey, shopType, ch.container());
        for (int i = 0; i < chests.size(); i++) {
            if (imports) CityBuildingsFeature.stockChest(chests.get(i).container(), shopType, faction,
                    lot.hash() ^ (day * -7046029254386353131L) ^ i, false, false);
            stock.setLastDay(chests.get(i).pos(), day);
        }
        // Staples and horses are ensured over all the chests together.
        List<Container> shelves = new ArrayList<>(chests.size());
        for (ShopChest ch : chests) shelves.add(ch.container());
        if (imports) CityBuildingsFeature.ensureStaples(shelves, shopType, faction);
        CityBuildingsFeature.ensureHorses(shelves, shopType, faction, lot.hash() ^ day);
        fundTill(sl, trader, chests, cityKey, (int) missedDays, Settlement.cityTier(c.rank()));
    }

    /** Till a town shop keeps, by city tier, in kats. */
    static final int[] TILL = {1_500, 2_500, 4_000};
    /** Till of a shop in a settlement without a treasury. */
    static final int VILLAGE_TILL = 600;
    /** Kats minted per missed day for a shop without a treasury. */
    static final int VILLAGE_INCOME = 120;
    /** Most days of village income minted at once. */
    private static final int MAX_ACCRUE_DAYS = 7;
    /** Chest slot that NPC trades keep for the till's kats. */
    private static final int PURSE_SLOT = 12;

    /**
     * Tops the till (the kats in the chests) up to its target — withdrawn from the treasury for a
     * town, minted for a village — and returns what a town's till holds above twice the target to
     * its treasury.
     */
    private static void fundTill(ServerLevel sl, KenshiMobBase trader, List<ShopChest> chests,
                                 String cityKey, int missedDays, int tier) {
        long have = Math.max(0L, countKats(chests));
        boolean town = Treasury.has(cityKey);
        int till = town ? TILL[Math.max(0, Math.min(TILL.length - 1, tier))] : VILLAGE_TILL;
        if (have < till) {
            int need = (int) (till - have), got;
            if (town) {
                got = Ledger.withdraw(sl, cityKey, need, Ledger.Source.SHOP);
            } else {
                got = Math.min(need, VILLAGE_INCOME * Math.max(1, Math.min(MAX_ACCRUE_DAYS, missedDays)));
                Ledger.noteMint(sl, Ledger.Source.SHOP, got);
            }
            // Put the kats in stack by stack; what doesn't fit drops at the trader.
            for (int left = got, n; left > 0; left -= n) {
                n = Math.min(left, KenshiItems.KAT.get().m_41459_());
                putStack(chests, new ItemStack(KenshiItems.KAT.get(), n), trader);
            }
            return;
        }
        if (have > 2L * till && town) {
            long excess = Math.min(Integer.MAX_VALUE, have - 2L * till);
            int back = Ledger.deposit(sl, cityKey, (int) excess, Ledger.Source.SHOP);
            takeKats(chests, back); // only what the treasury actually took leaves the till
        }
    }

    /* ---------- trade with pack-carrying mobs ---------- */

    /** Factions whose members trade from their own pack. */
    private static boolean tradesFromPack(FactionId f) {
        return f == FactionId.HIVE_SWARM || f == FactionId.SOUTHERN_HIVE || f == FactionId.WESTERN_HIVE;
    }

    /**
     * Can this mob trade at all? Traders always can; otherwise an unowned, standing member of a
     * pack-trading faction.
     */
    public static boolean canTradeWith(KenshiMobBase mob) {
        if (mob.brain().role() == BehaviorRole.TRADER) return true;
        return mob.getOwnerUUID().isEmpty()
                && !mob.isDown()
                && tradesFromPack(mob.getFactionId());
    }

    /** Refills a pack trader's own inventory once per in-game day. */
    private static void restockPack(ServerLevel sl, KenshiMobBase trader) {
        long day = sl.m_46468_() / 24000L;
        CompoundTag tag = trader.getPersistentData();
        if (tag.m_128454_("kenshiPackDay") == day) return;
        tag.m_128356_("kenshiPackDay", day);
        CityBuildingsFeature.stockChest(
                trader.getPersonalInventory(), CityPlan.ShopType.MIXED, trader.getFactionId(),
                trader.m_20148_().getLeastSignificantBits() ^ (day * -7046029254386353131L), false, /*append*/ true);
    }

    /**
     * Opens the trade screen: restocks, prices every shop slot and player inventory slot, records
     * what was shown as the player's quote and sends it to the client.
     */
    public static void open(ServerLevel sl, KenshiMobBase trader, ServerPlayer player) {
        if (trader.brain().role() != BehaviorRole.TRADER) restockPack(sl, trader);
        List<ShopChest> chests = chestsOf(sl, trader);
        if (chests.isEmpty()) {
            player.m_213846_(Component.m_237115_("alvidor.msg.trade.no_goods").m_130940_(ChatFormatting.GRAY));
            return;
        }
        dailyRestock(sl, trader, chests);
        int size = chests.size() * 27;
        ItemStack[] slots = new ItemStack[size];
        int[] prices = new int[size];
        for (int i = 0; i < size; i++) {
            ItemStack st = chests.get(i / 27).container().m_8020_(i % 27);
            slots[i] = st;
            prices[i] = st.m_41720_() == KenshiItems.KAT.get() ? 0 : priceFor(player, st);
        }
        long kats = EconomyHelper.katBalance(player);
        // Sell panel: per-slot sell prices for the player's inventory (0 = can't sell).
        long traderKats = countKats(chests); // kats the shop can actually pay
        int[] sellPrices = new int[36]; // one slot per player-inventory index
        for (int i = 0; i < 36; i++) {
            ItemStack st = player.m_150109_().m_8020_(i);
            sellPrices[i] = st.m_41619_() ? 0 : sellPriceFor(player, st);
        }
        // The quote: copies of exactly what was priced, with those prices and when, so confirm()
        // charges what was shown as long as the slot still holds the same item.
        ItemStack[] sellSnap = new ItemStack[36], buySnap = new ItemStack[size];
        for (int i = 0; i < 36; i++) sellSnap[i] = player.m_150109_().m_8020_(i).m_41777_();
        for (int i = 0; i < size; i++) buySnap[i] = slots[i].m_41777_();
        QUOTES.put(player.m_20148_(), new Quote(trader.m_19879_(), sl.m_46467_(),
                buySnap, prices, sellSnap, sellPrices));
        KenshiPackets.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new TradeOpenPacket(trader.m_19879_(), slots, prices, kats, traderKats, sellPrices));
    }

    /** One open shop as the player saw it. */
    private record Quote(int traderId, long at, ItemStack[] buy, int[] buyPrices,
                         ItemStack[] sell, int[] sellPrices) {}

    /** How long a confirm may reuse an open's prices, in world ticks (5 min). */
    private static final long QUOTE_TICKS = 6000L;
    private static final Map<UUID, Quote> QUOTES = new ConcurrentHashMap<>();

    /** Drops every recorded quote. */
    public static void clearQuotes() { QUOTES.clear(); }

    /**
     * The quoted price for {@code slot}, or {@code -1} when there is no quote for it or the slot
     * no longer holds the quoted item.
     */
    private static int quoted(ItemStack[] snap, int[] prices, int slot, ItemStack now) {
        if (snap == null || slot >= snap.length || slot >= prices.length) return -1;
        ItemStack was = snap[slot];
        if (was.m_41613_() < 1 || !ItemStack.m_150942_(was, now)) return -1;
        return prices[slot];
    }

    /** Tells the player why the trade was refused and reopens the shop with fresh prices. */
    private static void refuse(ServerLevel sl, KenshiMobBase trader, ServerPlayer player, String reason) {
        player.m_213846_(Component.m_237115_("alvidor.msg.trade." + reason).m_130940_(ChatFormatting.GRAY));
        open(sl, trader, player);
    }

    /** Buys one item from a shop slot. */
    public static void buy(ServerLevel sl, KenshiMobBase trader, ServerPlayer player, int slot) {
        List<ShopChest> chests = chestsOf(sl, trader);
        if (slot < 0 || slot >= chests.size() * 27) return;
        Container chest = chests.get(slot / 27).container();
        ItemStack st = chest.m_8020_(slot % 27);
        if (st.m_41619_()) return;
        int price = priceFor(player, st);
        if (price <= 0) return;                          // unpriced slot
        if (!EconomyHelper.tryRemoveKats(player, price)) return;
        ItemStack bought = st.m_41777_();
        bought.m_41764_(1);
        st.m_41774_(1);
        chest.m_6596_();
        // The player's payment goes into the shop chests as kat stacks.
        putKats(chests, price, trader);
        if (!player.m_150109_().m_36054_(bought)) player.m_36176_(bought, false);
        open(sl, trader, player); // refresh the screen with fresh prices
    }

    /**
     * Settles a whole basket of buys and sells in one go. Every line is validated and priced
     * (from the quote where it still holds) before anything moves; any invalid line, a caught
     * fence, or a side that can't pay aborts the whole trade and reopens the shop. Only the net
     * difference in kats changes hands.
     */
    public static void confirm(ServerLevel sl, KenshiMobBase trader, ServerPlayer player,
                               List<Integer> buySlots, List<Integer> buyQtys,
                               List<Integer> sellSlots, List<Integer> sellQtys) {
        if (player.m_20270_(trader) > 12f) {                        // guard against walking away mid-prompt
            refuse(sl, trader, player, "too_far"); return;
        }
        List<ShopChest> chests = chestsOf(sl, trader);
        int size = chests.size() * 27;
        if (size == 0) return;
        // A quote for another trader, or an expired one, is ignored.
        Quote q = QUOTES.get(player.m_20148_());
        if (q == null || q.traderId() != trader.m_19879_() || sl.m_46467_() - q.at() > QUOTE_TICKS) q = null;

        // ---- Pass 1: validate every line (no mutation) and total the prices. ----
        long totalCost = 0;
        int[] bought = new int[size];                      // units taken per shop slot, over all lines
        for (int i = 0; i < buySlots.size(); i++) {
            int ts = buySlots.get(i), qty = buyQtys.get(i);
            if (ts < 0 || ts >= size || qty < 1 || qty > 64) {
                refuse(sl, trader, player, "stock_changed"); return;
            }
            ItemStack st = chests.get(ts / 27).container().m_8020_(ts % 27);
            if (st.m_41619_() || st.m_41720_() == KenshiItems.KAT.get()
                    || st.m_41720_() instanceof KatPouchItem || st.m_41613_() < bought[ts] + qty) {
                refuse(sl, trader, player, "stock_changed"); return;
            }
            bought[ts] += qty;
            int price = q == null ? -1 : quoted(q.buy(), q.buyPrices(), ts, st);
            if (price < 0) price = priceFor(player, st);   // no valid quote: price it now
            if (price <= 0) { refuse(sl, trader, player, "stock_changed"); return; }
            totalCost += (long) price * qty;
        }
        long totalGain = 0;
        int[] sold = new int[36];                          // units given per player slot, over all lines
        for (int i = 0; i < sellSlots.size(); i++) {
            int ps = sellSlots.get(i), qty = sellQtys.get(i);
            if (ps < 0 || ps >= 36 || qty < 1 || qty > 64) {
                refuse(sl, trader, player, "stock_changed"); return;
            }
            ItemStack st = player.m_150109_().m_8020_(ps);
            if (st.m_41619_() || st.m_41720_() == KenshiItems.KAT.get()
                    || st.m_41720_() instanceof KatPouchItem || st.m_41613_() < sold[ps] + qty) {
                refuse(sl, trader, player, "stock_changed"); return;
            }
            sold[ps] += qty;
            int unit = q == null ? -1 : quoted(q.sell(), q.sellPrices(), ps, st);
            if (unit < 0) unit = sellPriceFor(player, st);
            if (unit <= 0) { refuse(sl, trader, player, "not_bought"); return; }
            totalGain += (long) unit * qty;
        }
        // A caught fence stops the whole trade before anything moves.
        for (int i = 0; i < sellSlots.size(); i++) {
            if (checkFencingCaught(sl, trader, player, player.m_150109_().m_8020_(sellSlots.get(i)))) {
                open(sl, trader, player); return;
            }
        }
        // Each side must be able to pay the net.
        long playerKats = EconomyHelper.katBalance(player);
        long traderKats = countKats(chests); // kats the shop can actually pay
        if (playerKats + totalGain < totalCost) {
            TalkDirector.fire(TalkEvent.TRADE_NO_MONEY, trader, player);
            refuse(sl, trader, player, "player_broke"); return;
        }
        if (traderKats + totalCost < totalGain) { refuse(sl, trader, player, "trader_broke"); return; }

        // ---- Pass 2: move the goods, then settle the net in kats. ----
        for (int i = 0; i < buySlots.size(); i++) {
            int ts = buySlots.get(i), qty = buyQtys.get(i);
            Container chest = chests.get(ts / 27).container();
            ItemStack st = chest.m_8020_(ts % 27);
            ItemStack out = st.m_41777_();
            out.m_41764_(qty);
            st.m_41774_(qty);
            chest.m_6596_();
            if (!player.m_150109_().m_36054_(out)) player.m_36176_(out, false);
        }
        for (int i = 0; i < sellSlots.size(); i++) {
            int ps = sellSlots.get(i), qty = sellQtys.get(i);
            ItemStack st = player.m_150109_().m_8020_(ps);
            ItemStack in = st.m_41777_();
            in.m_41764_(qty);
            st.m_41774_(qty);
            putStack(chests, in, trader);                    // goods fill the shop chests, overflow drops
        }
        long delta = totalCost - totalGain;                  // >0 = player pays the net, <0 = shop pays
        if (delta > 0) {
            // The player's payment goes into the shop chests as kat stacks.
            EconomyHelper.tryRemoveKats(player, delta);
            putKats(chests, delta, trader);
        } else if (delta < 0) {
            takeKats(chests, -delta);                        // paid out of the shop's till
            EconomyHelper.giveKats(player, -delta);
        }
        // delta == 0: nothing to settle.
        TalkDirector.fire(TalkEvent.TRADE_DONE, trader, player);
        open(sl, trader, player); // refresh the screen with fresh prices
    }

    /* ---------- NPC trades with shops ---------- */

    /** Per-unit city price for an NPC trading with this trader, from the shared {@link PriceBook}. */
    private static int traderPrice(ServerLevel sl, KenshiMobBase trader, ItemStack st, PriceBook.Side side) {
        CitySites.City city = Territories.cityAt(sl, trader.m_146903_(), trader.m_146907_());
        return PriceBook.unit(sl, city, st, side, null);
    }

    /** An NPC sells ONE item to the shop: the item joins the chest stock and the shop pays from
     *  its till. Returns the price paid; 0 = not sold (unpriced, shop can't pay, or chests full). */
    public static int npcSell(ServerLevel sl, KenshiMobBase trader, ItemStack one) {
        int price = traderPrice(sl, trader, one, PriceBook.Side.SELL_TO_CITY);
        if (price <= 0) return 0;
        List<ShopChest> chests = chestsOf(sl, trader);
        if (chests.isEmpty() || countKats(chests) < price) return 0; // can't pay ⇒ not bought
        for (ShopChest sc : chests) {
            Container c = sc.container();
            for (int i = 0; i < 27; i++) {
                if (i == PURSE_SLOT) continue;                         // never the till slot
                ItemStack cs = c.m_8020_(i);
                boolean fits = cs.m_41619_()
                        || (ItemStack.m_150942_(cs, one) && cs.m_41613_() < cs.m_41741_());
                if (!fits) continue;
                if (cs.m_41619_()) c.m_6836_(i, one.m_255036_(1));
                else cs.m_41769_(1);
                c.m_6596_();
                takeKats(chests, price);
                return price;
            }
        }
        return 0;
    }

    /** An NPC buys ONE item matching {@code want} within {@code budget}; the shop keeps the kats.
     *  Returns the item (empty if nothing was bought) and reports the price via {@code paid[0]}. */
    public static ItemStack npcBuy(ServerLevel sl, KenshiMobBase trader, long budget, long[] paid,
                                   Predicate<ItemStack> want) {
        List<ShopChest> chests = chestsOf(sl, trader);
        for (ShopChest sc : chests) {
            Container c = sc.container();
            for (int i = 0; i < 27; i++) {
                if (i == PURSE_SLOT) continue;          // never sell out of the till slot
                ItemStack st = c.m_8020_(i);
                if (st.m_41619_() || st.m_150930_(KenshiItems.KAT.get()) || !want.test(st)) continue;
                int price = traderPrice(sl, trader, st, PriceBook.Side.BUY_FROM_CITY);
                if (price <= 0 || price > budget) continue;
                ItemStack bought = st.m_41620_(1);
                c.m_6596_();
                putKats(chests, putKats(chests, price), trader); // what the till slots can't hold goes into the chests
                paid[0] = price;
                return bought;
            }
        }
        return ItemStack.f_41583_;
    }

    /** Puts kats into the till slot of each chest in turn; returns what they can't hold. */
    private static int putKats(List<ShopChest> chests, int n) {
        for (ShopChest sc : chests) {
            Container c = sc.container();
            ItemStack cur = c.m_8020_(PURSE_SLOT);
            if (cur.m_41619_()) {
                c.m_6836_(PURSE_SLOT, new ItemStack(KenshiItems.KAT.get(), Math.min(64, n)));
                n -= Math.min(64, n);
            } else if (cur.m_41720_() == KenshiItems.KAT.get()) {
                int k = Math.min(n, cur.m_41741_() - cur.m_41613_());
                cur.m_41769_(k);
                n -= k;
            }
            c.m_6596_();
            if (n <= 0) return 0;
        }
        return n;
    }

    private static long countKats(List<ShopChest> chests) {
        long n = 0;
        for (ShopChest sc : chests) { Container c = sc.container();
            for (int i = 0; i < 27; i++) if (c.m_8020_(i).m_41720_() == KenshiItems.KAT.get()) n += c.m_8020_(i).m_41613_(); }
        return n;
    }
    private static void takeKats(List<ShopChest> chests, long n) {
        for (ShopChest sc : chests) { Container c = sc.container();
            for (int i = 0; i < 27 && n > 0; i++) { ItemStack st = c.m_8020_(i);
                if (st.m_41720_() == KenshiItems.KAT.get()) { int take = (int) Math.min(st.m_41613_(), n); st.m_41774_(take); n -= take; c.m_6596_(); } } }
    }
    /** Puts n kats into the shop chests in stacks of 64. */
    private static void putKats(List<ShopChest> chests, long n, KenshiMobBase trader) {
        for (long rest = n; rest > 0; rest -= Math.min(rest, 64)) {
            putStack(chests, new ItemStack(KenshiItems.KAT.get(), (int) Math.min(rest, 64)), trader);
        }
    }

    /** Puts a stack into the shop chests; whatever doesn't fit is dropped at the trader. */
    private static void putStack(List<ShopChest> chests, ItemStack in, KenshiMobBase trader) {
        for (ShopChest sc : chests) { Container c = sc.container();
            for (int i = 0; i < 27 && !in.m_41619_(); i++) { ItemStack cs = c.m_8020_(i);
                if (cs.m_41619_()) { c.m_6836_(i, in.m_41777_()); in.m_41764_(0); c.m_6596_(); }
                else if (ItemStack.m_150942_(cs, in) && cs.m_41613_() < cs.m_41741_()) {
                    int move = Math.min(in.m_41613_(), cs.m_41741_() - cs.m_41613_()); cs.m_41769_(move); in.m_41774_(move); c.m_6596_(); } } }
        if (!in.m_41619_()) trader.m_19983_(in); // chests full — drop the rest
    }

    /**
     * Selling goods stolen from the trader's own faction: a thievery roll decides whether the
     * trader notices. If caught, the fencing is reported as a crime.
     *
     * @return true if the sale was caught (and reported); false if it may proceed
     */
    private static boolean checkFencingCaught(ServerLevel sl, KenshiMobBase trader, ServerPlayer player,
                                              ItemStack stack) {
        FactionId stolenFrom = StolenGoods.stolenFrom(stack);
        if (stolenFrom == null || stolenFrom != trader.getFactionId()) return false;
        int lvl = BodyRules.skill(player, KenshiSkill.THIEVERY);
        if (player.m_217043_().m_188501_() < StolenGoods.safeSellChance(lvl)) return false;
        CrimeHandler.reportFencing(sl, player, trader);
        player.m_213846_(Component.m_237115_("alvidor.msg.trade.fencing_caught").m_130940_(ChatFormatting.RED));
        return true;
    }

    /** Sells ONE item from a player inventory slot into the shop's chests and pays the player. */
    public static void sell(ServerLevel sl, KenshiMobBase trader, ServerPlayer player, int playerSlot) {
        if (playerSlot < 0 || playerSlot >= 36) return;
        ItemStack slot = player.m_150109_().m_8020_(playerSlot);
        if (slot.m_41619_() || slot.m_41720_() == KenshiItems.KAT.get()
                || slot.m_41720_() instanceof KatPouchItem) return;
        // Goods that shops don't buy at all.
        if (TradePricing.sellPriceOf(slot) <= 0) {
            player.m_213846_(Component.m_237115_("alvidor.msg.trade.not_bought").m_130940_(ChatFormatting.GRAY));
            return;
        }
        if (checkFencingCaught(sl, trader, player, slot)) return;
        List<ShopChest> chests = chestsOf(sl, trader);
        ItemStack one = slot.m_41777_();
        one.m_41764_(1);
        int unit = sellPriceFor(player, one);
        // The payout comes out of the shop's till; a shop that can't pay doesn't buy.
        if (countKats(chests) < unit) {
            player.m_213846_(Component.m_237115_("alvidor.msg.trade.trader_broke").m_130940_(ChatFormatting.GRAY));
            return;
        }
        // Deposit the item into the first chest slot with room; no room means no sale.
        for (ShopChest sc : chests) {
            Container chest = sc.container();
            for (int i = 0; i < 27; i++) {
                ItemStack cs = chest.m_8020_(i);
                boolean fits = cs.m_41619_()
                        || (ItemStack.m_150942_(cs, slot) && cs.m_41613_() < cs.m_41741_());
                if (!fits) continue;
                if (cs.m_41619_()) chest.m_6836_(i, one);
                else cs.m_41769_(1);
                chest.m_6596_();
                slot.m_41774_(1);
                takeKats(chests, unit);
                EconomyHelper.giveKats(player, unit);
                open(sl, trader, player);
                return;
            }
        }
        player.m_213846_(Component.m_237115_("alvidor.msg.trade.chests_full").m_130940_(ChatFormatting.GRAY));
    }

    /** Per-unit price the player pays to buy {@code st}. */
    private static int priceFor(ServerPlayer player, ItemStack st) {
        return playerPrice(player, st, PriceBook.Side.BUY_FROM_CITY);
    }
    /** Per-unit price the player gets for selling {@code st}; 0 if the city won't buy it. */
    static int sellPriceFor(ServerPlayer player, ItemStack st) { return playerPrice(player, st, PriceBook.Side.SELL_TO_CITY); }

    /** Per-unit price for the player on {@code side}, in the city the player is standing in,
     *  from the same {@link PriceBook} NPCs use, adjusted for the player's polity. */
    private static int playerPrice(ServerPlayer player, ItemStack st, PriceBook.Side side) {
        ServerLevel level = player.m_284548_();
        CitySites.City city = Territories.cityAt(level, player.m_146903_(), player.m_146907_());
        return PriceBook.unit(level, city, st, side, Polity.of(player));
    }
}
