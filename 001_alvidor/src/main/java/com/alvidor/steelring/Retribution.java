package com.alvidor.steelring;

import com.alvidor.AlviDor;
import com.alvidor.city.CityCapture;
import com.alvidor.diag.EventJournal;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.WorldEventLog;
import com.alvidor.entity.siege.SiegeDirector;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/**
 * <b>Retribution.</b> The Empire's punishment of player faction leaders.
 * While a leader is under the ban, the Empire counts them as an enemy,
 * periodically marches on the nearest town they hold, and towns taken from
 * them are handed back to their original faction. The ban ends for a leader
 * who no longer holds any town. Several leaders may be under the ban at once.
 */
public final class Retribution {

    private Retribution() {}

    /** Ticks between punitive marches. */
    public static final long PUNISH_EVERY = 2400L;
    /** Delay before the first punitive march. */
    static final long FIRST_DELAY = 200L;
    /** Ticks between whispers to the offenders. */
    static final long WHISPER_EVERY = 6_000L;
    /** Extra radius around a returned town within which legion troops are dismissed. */
    static final int DISMISS_MARGIN = 48;

    /**
     * True while at least one leader is under the ban.
     */
    public static boolean active(ServerLevel level) {
        return !SteelRingData.get(level).punished.isEmpty();
    }

    /**
     * Declares Retribution on {@code leader}. {@code kingslayer} additionally
     * marks the leader as a kingslayer. Refused while the Steel Ring war runs.
     *
     * @return {@code null} on success, otherwise why it refused
     */
    @Nullable
    public static String start(ServerLevel level, UUID leader, boolean kingslayer) {
        SteelRingData d = SteelRingData.get(level);
        // Checked first, so a refused start leaves the data untouched.
        if (SteelRing.war(level))
            return "идёт «Стальной звон» — сначала останови его";
        // first is read before the add, so only the ban that opens an empty set schedules the
        // first march. Later leaders join the running schedule.
        boolean first = d.punished.isEmpty(), fresh = d.punished.add(leader);
        boolean newKingslayer = kingslayer && d.kingslayers.add(leader);
        // Declaring on an already banned leader succeeds only when it adds the kingslayer mark,
        // and that case repeats the whole announcement.
        if (!fresh && !newKingslayer) return "эта фракция уже под возмездием";
        long now = level.m_46467_();
        if (first) d.nextPunishTick = now + FIRST_DELAY;
        d.lastPunishWhisper = now;
        d.m_77762_();
        syncRelations(level, d);
        String who = leaderName(level, leader);
        String faction = PlayerFactionData.get(level).nameOf(leader);
        int cities = CityOwnership.get(level).countHeldBy(leader);
        AlviDor.LOGGER.info("[Retribution] объявлено: {} ({}), городов {}{}", who, faction, cities,
                kingslayer ? ", цареубийца" : "");
        EventJournal.write("steelring",
                "возмездие объявлено: " + who + " (" + faction + "), городов " + cities);
        WorldEventLog.get(level).add(level, now, "alvidor.event.steelring.retribution.start",
                who, faction, cities);

        SteelRingVoice.toll(level, "alvidor.steelring.retribution.title",
                "alvidor.steelring.retribution.subtitle.start", who);
        // Seeded from game time and the leader, so the lines picked depend only on those two
        // values.
        Random rng = new Random(now ^ leader.getMostSignificantBits());
        SteelRingVoice.say(level, SteelRingVoice.Section.ABUSER.key(
                rng.nextInt(SteelRingVoice.Section.ABUSER.lines)), who);
        if (kingslayer)
            SteelRingVoice.say(level, SteelRingVoice.Section.KINGSLAYER.key(
                    rng.nextInt(SteelRingVoice.Section.KINGSLAYER.lines)), who);
        whisper(level, d, leader, rng);
        return null;
    }

    /**
     * Lifts the ban on {@code leader}, or on every leader when {@code leader}
     * is {@code null}. {@code outcome} names the ending in the logs.
     */
    public static void stop(ServerLevel level, @Nullable UUID leader, String outcome) {
        SteelRingData d = SteelRingData.get(level);
        // The set is copied because finish removes entries from punished while the loop runs.
        java.util.List<UUID> who = leader != null ? java.util.List.of(leader)
                : new java.util.ArrayList<>(d.punished);
        for (UUID l : who) finish(level, d, l, outcome);
    }

    private static void finish(ServerLevel level, SteelRingData d, UUID leader, String outcome) {
        // Leaders not under the ban are ignored, so stopping twice has no further effect.
        if (!d.punished.remove(leader)) return;
        d.kingslayers.remove(leader);
        String who = leaderName(level, leader);
        AlviDor.LOGGER.info("[Retribution] конец для {}: {} (возвращено всего {})", who, outcome, d.returned);
        EventJournal.write("steelring",
                "возмездие окончено для " + who + ": " + outcome);
        WorldEventLog.get(level).add(level, level.m_46467_(),
                "alvidor.event.steelring.retribution.end." + outcome, who, d.returned);
        if ("cleansed".equals(outcome))
            SteelRingVoice.toll(level, "alvidor.steelring.retribution.title",
                    "alvidor.steelring.retribution.subtitle.cleansed", who);

        // March targets are cleared and stray legion troops dismissed only when the last ban ends.
        // During the war the troops are left in place.
        if (d.punished.isEmpty()) {
            d.punishTargets.clear();
            if (!d.war())
                for (Entity e : level.m_8583_())
                    if (e instanceof KenshiMobBase m && SteelRingLegion.isLegion(m)
                            && m.getOwnerUUID().isEmpty() && !SteelRing.imperialHome(level, m))
                        SteelRing.dismiss(level, m);
        }
        d.m_77762_();
        syncRelations(level, d);
    }

    /** Per-tick upkeep of the active bans. */
    static void tick(ServerLevel level, SteelRingData d) {
        // Runs even with no bans, so the Empire's enemy set empties along with punished.
        syncRelations(level, d);
        if (d.punished.isEmpty()) return;
        long now = level.m_46467_();

        // Queued towns are handed back before leaders are tested for holding none.
        returnPending(level, d);
        // A leader holding no towns is cleansed.
        for (UUID l : new java.util.ArrayList<>(d.punished))
            if (CityOwnership.get(level).countHeldBy(l) == 0) finish(level, d, l, "cleansed");
        // Cleansing may have ended the last ban.
        if (d.punished.isEmpty()) return;

        Random rng = new Random(now ^ level.m_7328_() ^ 0x7E7B1L);

        // While SteelRing.marching(level, 3) holds, the march waits and is retried each tick
        // without touching the timer.
        if (now >= d.nextPunishTick && !SteelRing.marching(level, 3)) {
            // The timer moves before the strike, so a strike that finds no target or sends nobody
            // still waits PUNISH_EVERY: 2400 ticks, two minutes at 20 ticks per second.
            d.nextPunishTick = now + PUNISH_EVERY;
            d.m_77762_();
            strike(level, d, rng);
        }
        // lastPunishWhisper is not saved, so after a load it restarts at 0 and whispering resumes
        // on the first tick past game time 6000.
        if (now - d.lastPunishWhisper >= WHISPER_EVERY) {
            d.lastPunishWhisper = now;
            for (UUID l : d.punished) whisper(level, d, l, rng);
        }
    }

    /** Sends a march at the town nearest to the Empire held by an offender. */
    private static void strike(ServerLevel level, SteelRingData d, Random rng) {
        // Only towns held by a punished player become candidates.
        java.util.List<CitySites.City> all = SteelRing.named(level);
        java.util.List<CitySites.City> targets = new java.util.ArrayList<>();
        for (CitySites.City c : all) {
            if (!c.town()) continue;
            UUID holder = CityOwnership.playerHolderOf(level, c);
            if (holder != null && d.punished.contains(holder)) targets.add(c);
        }
        CitySites.City t = SteelRing.nearestToEmpire(level, all, targets);
        if (t == null) return;
        UUID holder = CityOwnership.playerHolderOf(level, t);
        // A dispatch that sends nobody is not recorded as a target.
        if (SteelRing.dispatch(level, all, t, 3) <= 0) return;
        // Recorded so onTransfer and onAttemptOver can recognise this march.
        d.punishTargets.add(t.name());
        d.m_77762_();
        if (holder == null) return;
        String who = leaderName(level, holder);
        // Kingslayers hear the kingslayer lines half the time.
        SteelRingVoice.Section s = d.kingslayers.contains(holder) && rng.nextBoolean()
                ? SteelRingVoice.Section.KINGSLAYER : SteelRingVoice.Section.ABUSER;
        SteelRingVoice.say(level, s.key(rng.nextInt(s.lines)), who);
        whisper(level, d, holder, rng);
    }

    /**
     * Capture hook for a town a punitive march was sent against. When Cat-Lon
     * takes back its own town, it counts as returned at once; when it takes
     * another faction's town, the town is queued to be handed back to its
     * original faction.
     *
     * @return true if the town was queued for return
     */
    static boolean onTransfer(ServerLevel level, CitySites.City c, CityOwnership.Holder to) {
        SteelRingData d = SteelRingData.get(level);
        // Any capture ends tracking of the town, whoever takes it. Only a capture by Cat-Lon with
        // no player holder leads to a return.
        if (!d.punishTargets.remove(c.name())) return false;
        d.m_77762_();

        if (to.player() == null && to.faction() == WorldFaction.CAT_LON) {
            // Cat-Lon's own town is already back with its original faction, so it counts at once
            // and is never queued.
            if (c.faction() == WorldFaction.CAT_LON) {
                d.returned++;
                announceReturn(level, c);
                return false;
            }
            // The town is handed back on a later tick by returnPending, not during the capture
            // itself.
            d.pendingReturn.add(c.name());
            return true;
        }
        return false;
    }

    /** The march on {@code cityName} is over; it is no longer a target. */
    static void onAttemptOver(ServerLevel level, String cityName) {
        SteelRingData d = SteelRingData.get(level);
        if (d.punishTargets.remove(cityName)) d.m_77762_();
    }

    /** Hands back every town queued by {@link #onTransfer}. */
    private static void returnPending(ServerLevel level, SteelRingData d) {
        if (d.pendingReturn.isEmpty()) return;
        for (String name : new java.util.ArrayList<>(d.pendingReturn)) {
            // The name is removed before returnCity runs, so a refused return is not retried.
            d.pendingReturn.remove(name);
            d.m_77762_();
            CitySites.City c = SteelRing.cityByName(level, name);
            if (c != null) returnCity(level, c);
        }
    }

    /**
     * Returns a town held by Cat-Lon (and no player) to its original faction,
     * dissolving sieges there and dismissing unowned legion troops around it.
     */
    public static void returnCity(ServerLevel level, CitySites.City c) {
        SteelRingData d = SteelRingData.get(level);
        // Taken by some other banner meanwhile — nothing is left to return.
        if (CityOwnership.currentFaction(level, c) != WorldFaction.CAT_LON
                || CityOwnership.playerHolderOf(level, c) != null) {
            return;
        }
        BlockPos center = new BlockPos(c.cx(), c.flatY(), c.cz());
        SiegeDirector.dissolveAt(level, center);
        // Unowned legion troops below leader tier around the town stand down.
        int r = c.radius() + 48;
        List<KenshiMobBase> surplus = level.m_6443_(KenshiMobBase.class,
                new AABB(center).m_82377_(r, 96, r),
                m -> SteelRingLegion.isLegion(m) && m.getOwnerUUID().isEmpty()
                        && m.clientLeaderTier() <= 0);
        for (KenshiMobBase m : surplus) SteelRing.dismiss(level, m);
        // Ownership moves only after sieges are dissolved and troops dismissed.
        CityCapture.transfer(level, c, CityOwnership.Holder.of(c.faction()));
        d.returned++;
        d.m_77762_();
        announceReturn(level, c);
    }

    private static void announceReturn(ServerLevel level, CitySites.City c) {
        AlviDor.LOGGER.info("[Retribution] {} возвращён исконной фракции {}", c.name(), c.faction().displayName);
        EventJournal.write("steelring",
                "возмездие: " + c.name() + " возвращён " + c.faction().displayName);
        WorldEventLog.get(level).add(level, level.m_46467_(),
                "alvidor.event.steelring.retribution.returned", c.name(), c.faction().displayName);
        // Seeded from time and town name, so towns returned on the same tick can draw different
        // lines.
        Random rng = new Random(level.m_46467_() ^ c.name().hashCode());
        SteelRingVoice.say(level, SteelRingVoice.Section.RETURNED, rng);
    }

    /** Whispers a line to the offenders; kingslayers hear the kingslayer lines a third of the time. */
    private static void whisper(ServerLevel level, SteelRingData d, UUID leader, Random rng) {
        String who = leaderName(level, leader);
        // Kingslayer lines come one time in three here, against one in two in strike.
        SteelRingVoice.Section s = d.kingslayers.contains(leader) && rng.nextInt(3) == 0
                ? SteelRingVoice.Section.KINGSLAYER : SteelRingVoice.Section.ABUSER;
        SteelRingVoice.whisperOffenders(level, leader, s.key(rng.nextInt(s.lines)), who);
    }

    /** The punished leaders are the Empire's enemies. */
    private static void syncRelations(ServerLevel level, SteelRingData d) {
        // This is a snapshot: later changes to punished reach the Empire only on the next sync.
        FactionManager.get(level).setEmpireEnemies(java.util.Set.copyOf(d.punished));
    }

    public static String leaderName(ServerLevel level, UUID leader) {
        GameProfile profile = level.m_7654_().m_129927_() == null ? null
                : level.m_7654_().m_129927_().m_11002_(leader).orElse(null);
        // Falls back to the faction record's name when no profile is found.
        return profile != null ? profile.getName() : PlayerFactionData.get(level).nameOf(leader);
    }
}
