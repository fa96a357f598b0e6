package com.alvidor.reserve;

import com.alvidor.carry.CarrySystem;
import com.alvidor.city.TradePricing;
import com.alvidor.combat.FirstAid;
import com.alvidor.diag.EventJournal;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.recruit.Recruits;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.polity.Polity;
import com.alvidor.polity.PolityRef;
import com.alvidor.polity.treaty.Treaties;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.SquadEnlist;
import com.alvidor.squad.network.SquadSyncHelper;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryChestRegistry;
import com.alvidor.territory.TerritoryData;
import com.alvidor.trade.Shipments;
import com.alvidor.trade.Warehouse;
import com.alvidor.util.LoadedChunks;
import com.alvidor.war.Fighter;
import com.alvidor.war.Fold;
import com.alvidor.war.Intel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * The reserve. A Sortie fighter standing at a beacon of its own polity can be folded and kept here
 * until it is taken out again. Fighters are stored and retrieved only at a beacon of the polity
 * that holds them.
 *
 * They are fed out of that polity's common food store.
 */
public final class Reserve {

    /** Most fighters one pool may hold. */
    public static final int CAP = 100;
    /** Hungry days a pool is only warned about before a fighter leaves. */
    public static final int GRACE_DAYS = 1;
    /**
     * Game ticks in one day. tick divides world time by this to get the day number a pool is fed
     * against.
     */
    public static final long DAY = 24000L;
    /** Up to this many fighters eat one portion each; beyond it, two each. */
    public static final int CHEAP_UP_TO = 30;
    /** Days of upkeep that may be owed while the store can't be seen. */
    static final int OWED_DAYS_MAX = 7;

    private Reserve() {}

    private static Component refuse(String key, Object... args) {
        // Every refusal is a translatable key under alvidor.reserve.refuse., with args passed
        // through.
        return Component.m_237110_("alvidor.reserve.refuse." + key, args);
    }

    /* ---------------- identity & place ---------------- */

    /**
     * The store key of the player polity {@code actor} fields for; null if the actor does not belong
     * to a player polity.
     */
    public static @Nullable String keyOf(ServerLevel level, ServerPlayer actor) {
        PolityRef me = Polity.of(actor);
        if (!me.isPlayer()) return null;
        PlayerFactionData.get(level).idOf(me.player());
        // Null only for a polity that is not a player polity. Otherwise this key names the pool in
        // ReserveBook.
        return Polity.storeKey(level, me);
    }

    /** True if the position lies within a beacon of {@code player}'s own polity. */
    public static boolean atBeacon(ServerLevel level, UUID player, double x, double z) {
        // Floored before the int cast so negative positions land in the right block column: -0.5
        // gives -1, not 0.
        UUID owner = Territories.beaconOwnerAt(level, (int) Math.floor(x), (int) Math.floor(z));
        return owner != null && Polity.same(level, owner, player);
    }

    /** The beacon of {@code player}'s polity at this position, or null. */
    public static @Nullable BlockPos beaconAt(ServerLevel level, UUID player, double x, double z) {
        UUID owner = Territories.beaconOwnerAt(level, (int) Math.floor(x), (int) Math.floor(z));
        if (owner == null || !Polity.same(level, owner, player)) return null;
        return TerritoryData.get(level).beaconOf(owner);
    }

    /**
     * Where a stored fighter is, seen from a beacon: here, away at another beacon, on the way here,
     * or on the way elsewhere.
     */
    public enum Where { HERE, AWAY, COMING, LEAVING }

    /**
     * A carry wins over where the fighter is kept: toBeacon is checked first, so an entry with a
     * destination is never HERE. An unset beacon (0) counts as HERE at every beacon.
     */
    public static Where where(ReserveBook.Entry e, long here) {
        if (e.toBeacon != 0L) {
            return e.toBeacon == here ? Where.COMING : Where.LEAVING;
        }
        if (e.beacon == 0L || e.beacon == here) return Where.HERE;
        return Where.AWAY;
    }

    /** Ticks to carry a stored fighter from its beacon to {@code here}; 0 if either is unset. */
    public static long travel(ReserveBook.Entry e, long here) {
        // Only the x and z offsets are passed, so a height difference between beacons does not
        // change the time.
        if (e.beacon == 0L || here == 0L) return 0L;
        BlockPos a = BlockPos.m_122022_(e.beacon);
        BlockPos b = BlockPos.m_122022_(here);
        return Shipments.etaTicks(a.m_123341_() - b.m_123341_(), a.m_123343_() - b.m_123343_());
    }

    /* ---------------- who may send ---------------- */

    /** Whether the player holds the faction right to use the reserve. */
    public static boolean may(ServerLevel level, ServerPlayer p) {
        return PlayerFactionData.get(level).may(p.m_20148_(), PlayerFactionData.Right.RESERVE);
    }

    /** The fighters standing inside a beacon of their own polity, and so storable right now. */
    public static List<KenshiMobBase> storable(ServerLevel level, ServerPlayer actor) {
        // Leaders, mobs carrying or being carried, and squads on campaign or folded are all left
        // out.
        List<KenshiMobBase> out = new ArrayList<>();
        PlayerSquadData squadData = PlayerSquadData.get(level);
        for (Squad squad : squadData.getSquads(actor.m_20148_())) {
            // Only sortie squads can be stored, and not while on campaign or folded.
            if (squad.getCategory() != Squad.Category.SORTIE) continue;
            if (squad.onCampaign() || squad.isFolded()) continue;
            for (UUID id : squad.getMembers()) {
                KenshiMobBase mob = SquadEnlist.loadedBody(level.m_7654_(), id);
                // The body must be loaded, alive and in this level. A fighter in an unloaded chunk
                // or another dimension cannot be stored from here.
                if (mob == null || !mob.m_6084_() || mob.m_9236_() != level) continue;
                if (Recruits.isLeader(mob) || carrying(mob)) continue;
                if (!atBeacon(level, actor.m_20148_(), mob.m_20185_(), mob.m_20189_())) continue;
                out.add(mob);
            }
        }
        return out;
    }

    /**
     * Fold a Sortie fighter into the reserve at the beacon the actor stands at.
     *
     * @return null on success, or why nothing was taken
     */
    public static @Nullable Component store(ServerPlayer actor, UUID fighterId) {
        ServerLevel level = actor.m_284548_();
        String key = keyOf(level, actor);
        if (key == null) return refuse("no_faction");
        if (!may(level, actor)) return refuse("rank");
        if (!atBeacon(level, actor.m_20148_(), actor.m_20185_(), actor.m_20189_())) return refuse("far");

        ReserveBook book = ReserveBook.get(level);
        // Checked before the fighter is found. The count includes fighters on the road, so a carry
        // keeps its place under CAP.
        if (book.count(key) >= CAP) return refuse("full", CAP);

        KenshiMobBase mob = null;
        // The id must be among the storable fighters. Anyone else falls through to the refusals
        // below.
        for (KenshiMobBase candidate : storable(level, actor)) {
            if (candidate.m_20148_().equals(fighterId)) mob = candidate;
        }
        if (mob == null) {
            KenshiMobBase body = SquadEnlist.loadedBody(level.m_7654_(), fighterId);
            // A loaded body busy with a carry gets its own refusal. Every other miss reads as not
            // here.
            return refuse(body != null && carrying(body) ? "carrying" : "not_here");
        }

        PlayerSquadData squadData = PlayerSquadData.get(level);
        Squad squad = squadData.squadHolding(actor.m_20148_(), mob.m_20148_());
        if (squad == null) return refuse("not_here");

        // Race, power and wounds are read from the live body, before Fold.fold is called.
        String race = mob.m_6095_().m_20675_();
        int skill = Intel.power(mob);
        boolean wounded = FirstAid.hasWounds(mob);

        // Detach from the squad before folding.
        squad.getMembers().remove(mob.m_20148_());
        squadData.m_77762_();

        // Looked up again for the actor's position. If it comes back null the entry keeps beacon
        // 0, which where() treats as present at any beacon.
        BlockPos here = beaconAt(level, actor.m_20148_(), actor.m_20185_(), actor.m_20189_());
        Fighter fighter = Fold.fold(mob, null);
        // The game time stored here is what decides who leaves first when the pool starves.
        ReserveBook.Entry entry = new ReserveBook.Entry(fighter, race, skill, wounded,
            level.m_46467_(), actor.m_20148_());
        entry.beacon = here == null ? 0L : here.m_121878_();
        book.poolOrNew(key).entries.add(entry);
        book.m_77762_();
        SquadSyncHelper.syncToPlayer(actor);
        EventJournal.write("reserve", actor.m_36316_().getName()
            + " убрал в резерв " + fighter.name + " (" + key + ")");
        return null;
    }

    /* ---------------- reading a fighter out of storage ---------------- */

    /** The result of taking a fighter out of the reserve: a refusal, or a message of what was done. */
    public record Outcome(@Nullable Component refused, @Nullable Component done) {}

    /**
     * Take a fighter out of the reserve at the beacon {@code actor} stands at:
     *   - kept at this beacon: unfolded now and enlisted into a sortie;
     *   - kept at another beacon: a carry to this beacon begins, completed by {@link #tick};
     *   - already on the way: say when.
     * Unfolding needs room in the ranks ({@link SquadEnlist#hasRoom}).
     */
    public static Outcome take(ServerPlayer actor, UUID fighterId) {
        ServerLevel level = actor.m_284548_();
        String key = keyOf(level, actor);
        if (key == null) return new Outcome(refuse("no_faction"), null);
        if (!may(level, actor)) return new Outcome(refuse("rank"), null);

        BlockPos hereBeacon = beaconAt(level, actor.m_20148_(), actor.m_20185_(), actor.m_20189_());
        if (hereBeacon == null) return new Outcome(refuse("far"), null);
        long here = hereBeacon.m_121878_();
        long now = level.m_46467_();

        ReserveBook book = ReserveBook.get(level);
        ReserveBook.Pool pool = book.pool(key);
        ReserveBook.Entry entry = null;
        if (pool != null) for (ReserveBook.Entry e : pool.entries) {
            if (e.fighter.id.equals(fighterId)) entry = e;
        }
        if (entry == null) return new Outcome(refuse("gone"), null);

        // Only an entry kept at this beacon goes on to be unfolded. Every other case returns here.
        switch (where(entry, here)) {
            case COMING, LEAVING -> {
                return new Outcome(refuse("on_way", minutes(entry.arriveAt - now)), null);
            }
            case AWAY -> {
                long eta = travel(entry, here);
                // The entry stays in the pool while travelling, so it still counts toward CAP and
                // upkeep. arrivals() in tick sets its beacon when it is due.
                entry.toBeacon = here;
                entry.arriveAt = now + eta;
                book.m_77762_();
                EventJournal.write("reserve", actor.m_36316_().getName()
                    + " вызвал из резерва " + entry.fighter.name + " к своему маяку (" + key + ")");
                return new Outcome(null, Component.m_237110_("alvidor.reserve.done.called",
                    entry.fighter.name, minutes(eta)));
            }
            default -> { /* here — unfold them now */ }
        }

        // Room is checked before unfolding, so a fighter is never unfolded without a place in the
        // ranks.
        if (!SquadEnlist.hasRoom(actor)) return new Outcome(refuse("no_room", CHEAP_UP_TO), null);
        KenshiMobBase body = Fold.unfold(level, entry.fighter,
            actor.m_20185_() + 1.0, actor.m_20186_(), actor.m_20189_(), actor.m_146908_());
        if (body == null) return new Outcome(refuse("not_read"), null);

        // Removed only after unfold returned a body. Either refusal above leaves the fighter
        // stored.
        pool.entries.remove(entry);
        book.m_77762_();
        // Back into the ranks as a sortie member.
        SquadEnlist.enlistSortie(actor, body);
        SquadSyncHelper.syncToPlayer(actor);
        EventJournal.write("reserve", actor.m_36316_().getName()
            + " достал из резерва " + entry.fighter.name + " (" + key + ")");
        return new Outcome(null, Component.m_237115_("alvidor.reserve.done.take"));
    }

    /** Game ticks as whole minutes, rounded up, at least 1. */
    public static int minutes(long ticks) {
        // 1200 ticks per minute. For example, 1201 ticks gives (1201+1199)/1200 = 2. A zero or
        // negative span, such as an arrival already due but not yet processed, gives 1.
        return (int) Math.max(1L, (ticks + 1199L) / 1200L);
    }

    /** Whether the mob carries a rider or is busy with a carry. */
    static boolean carrying(KenshiMobBase m) {
        return m.m_20160_() || CarrySystem.isBusy(m);
    }

    /* ---------------- upkeep ---------------- */

    /** The portions a pool of {@code count} eats out of the common store in one day. */
    public static int portions(int count) {
        // For example, 30 fighters eat 30 portions, while 35 eat 30 + 2*5 = 40.
        return count <= CHEAP_UP_TO ? count : CHEAP_UP_TO + 2 * (count - CHEAP_UP_TO);
    }

    /** Portions per day for this polity at its present numbers. */
    public static int perDay(ServerLevel level, String key) {
        return portions(ReserveBook.get(level).count(key));
    }

    /** Food in the common store that the reserve eats from. */
    private static int food(ServerLevel level, UUID root) {
        int n = 0;
        for (Warehouse.Entry e : Warehouse.stock(level, root)) {
            if (edible(e.sample())) n += e.total();
        }
        return n;
    }

    /** Whether the stack's item is edible. */
    static boolean edible(ItemStack stack) {
        return stack.m_41720_().m_41472_();
    }

    /** Days the polity's common store can feed the reserve; 999 if the pool eats nothing. */
    public static int daysLeft(ServerLevel level, UUID root, String key) {
        // For example, 100 food, 20 owed and 40 per day gives (100-20)/40 = 2 days. Food below
        // what is owed reads as 0 days, never negative.
        int per = perDay(level, key);
        ReserveBook.Pool pool = ReserveBook.get(level).pool(key);
        int owed = pool == null ? 0 : pool.owed;
        // Owed portions are taken from the store before any new day's upkeep.
        return per <= 0 ? 999 : Math.max(0, food(level, root) - owed) / per;
    }

    /* ---------------- the day ---------------- */

    /**
     * Feed every reserve whose polity is online, once a day. Reserves of offline factions wait.
     */
    public static void tick(ServerLevel level) {
        ReserveBook book = ReserveBook.get(level);
        if (book.all().isEmpty()) return;
        PlayerFactionData factions = PlayerFactionData.get(level);
        long day = level.m_46467_() / DAY;
        // The faction leaders of every online player.
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            // The set holds leaders. A pool is fed only when polity.player() is the leader of
            // someone online.
            online.add(factions.leaderOf(player.m_20148_()));
        }

        // The keys are copied because drop removes from the map inside the loop. Walking the map
        // itself would throw ConcurrentModificationException.
        for (String key : new ArrayList<>(book.all().keySet())) {
            PolityRef polity = Polity.fromStoreKey(level, key);
            if (polity.isNone()) {
                // The polity no longer exists; its pool is dropped.
                book.drop(key);
                continue;
            }
            ReserveBook.Pool pool = book.pool(key);
            if (pool == null || pool.entries.isEmpty()) continue;
            // Carries complete even while nobody is online.
            arrivals(level, book, polity, pool);
            if (!polity.isPlayer() || !online.contains(polity.player())) continue;
            // A pool with no fed day is marked fed for today without eating. This covers a new
            // pool and one loaded without "fed", so its first day is free.
            if (pool.fedDay < 0L) { pool.fedDay = day; book.m_77762_(); continue; }
            // Days with nobody online are never charged later. The next online day feeds once.
            if (pool.fedDay == day) continue;
            feed(level, book, key, polity.player(), pool, day);
        }
    }

    /**
     * Feeds one pool for one day. tick only calls this for a pool with entries, which the starving
     * branch needs for entries.get(0).
     */
    public static void feed(ServerLevel level, ReserveBook book, String key, UUID root,
                     ReserveBook.Pool pool, long day) {
        // Set first, so the unreadable-store branch below also counts as this day's feeding.
        pool.fedDay = day;
        int need = portions(pool.entries.size()) + pool.owed;

        // If the beacon or any claimed chest is unloaded, the food can't be counted: the day's
        // portions are owed instead, up to OWED_DAYS_MAX days' worth.
        if (!warehouseVisible(level, root)) {
            // For example, 35 fighters eat 40 a day, so the cap is 280. Owed grows 40, 80, ... and
            // stays at 280 however long the store stays unseen.
            pool.owed = Math.min(need, portions(pool.entries.size()) * OWED_DAYS_MAX);
            book.m_77762_();
            return;
        }

        int got = eat(level, root, need);
        // Owed is cleared once the store is read, even if got < need. The shortfall is only
        // counted as a hungry day and is not carried forward.
        pool.owed = 0;
        if (got >= need) { pool.hungryDays = 0; book.m_77762_(); return; }

        // With GRACE_DAYS 1, the first hungry day only warns. The second and each later hungry day
        // in a row removes one fighter, since only a full meal resets the count.
        pool.hungryDays++;
        if (pool.hungryDays <= GRACE_DAYS) {
            notifyTreaty(level, root, Component.m_237110_("alvidor.reserve.hungry", need - got)
                .m_130940_(ChatFormatting.GOLD), 1);
        } else {
            // Past the grace days, the longest-stored fighter leaves for good.
            ReserveBook.Entry oldest = pool.entries.get(0);
            // The comparison is strict, so among equal store times the one earliest in the list
            // leaves.
            for (ReserveBook.Entry e : pool.entries) if (e.at < oldest.at) oldest = e;
            pool.entries.remove(oldest);
            notifyTreaty(level, root,
                Component.m_237110_("alvidor.reserve.left", oldest.fighter.name)
                    .m_130940_(ChatFormatting.RED), 2);
            EventJournal.write("reserve", oldest.fighter.name
                + " ушёл из резерва от голода (" + key + ")");
        }
        book.m_77762_();
    }

    /**
     * Whether the beacon and every chest this polity claims are loaded, so the store can be read.
     */
    static boolean warehouseVisible(ServerLevel level, UUID root) {
        BlockPos beacon = TerritoryData.get(level).beaconOf(root);
        if (beacon == null) return true; // no beacon: nothing to wait for
        if (!LoadedChunks.block(level, beacon)) return false;
        for (BlockPos chest : TerritoryChestRegistry.get(level).chestsOf(level, root)) {
            if (!LoadedChunks.block(level, chest)) return false;
        }
        return true;
    }

    /** Completes carries whose arrival time has passed; a player polity is told. */
    private static void arrivals(ServerLevel level, ReserveBook book, PolityRef polity,
                          ReserveBook.Pool pool) {
        long now = level.m_46467_();
        for (ReserveBook.Entry e : pool.entries) {
            // Runs from tick before the online check, so carries land while the polity is offline.
            if (e.toBeacon == 0L || now < e.arriveAt) continue;
            e.beacon = e.toBeacon;
            e.toBeacon = 0L;
            book.m_77762_();
            if (polity.isPlayer()) {
                notifyTreaty(level, polity.player(),
                    Component.m_237110_("alvidor.reserve.arrived", e.fighter.name)
                        .m_130940_(ChatFormatting.GREEN), 0);
            }
        }
    }

    private static void notifyTreaty(ServerLevel level, UUID root, Component msg, int importance) {
        Treaties.notifyMembers(level, root, msg, importance);
    }

    /** Draw up to {@code need} portions from the store, cheapest food first. Returns what was eaten. */
    private static int eat(ServerLevel level, UUID root, int need) {
        int got = 0;
        // A copy, because it is filtered and sorted here.
        List<Warehouse.Entry> food = new ArrayList<>(Warehouse.stock(level, root));
        food.removeIf(e -> !edible(e.sample()));
        food.sort(Comparator.comparingInt(e -> TradePricing.priceOf(e.sample())));
        for (Warehouse.Entry e : food) {
            if (got >= need) break;
            if (!edible(e.sample())) continue;
            // Asks for no more than is still needed or present. got adds what was actually taken,
            // which may be less.
            ItemStack taken = Warehouse.take(level, root, e.sample(), Math.min(need - got, e.total()));
            got += taken.m_41613_();
        }
        return got;
    }
}
