/*
 * Carries out the Steel Ring's punishment of player factions, with all shared state kept in
 * SteelRingData. start puts a leader into the punished set and announces it, and tick periodically
 * sends a march at the punished town nearest the empire. A faction's punishment ends through
 * finish when it holds no cities or stop is called. onTransfer and onAttemptOver react to
 * ownership changes and failed attempts on marched cities. A town taken by CAT_LON that is not
 * natively CAT_LON is queued in pendingReturn and handed back through returnCity on the next tick.
 * syncRelations runs after every change and on every tick, copying the punished set into the
 * empire's enemies.
 */
package com.alvidor.steelring;

import com.alvidor.AlviDor;
import com.alvidor.alife.Settlement;
import com.alvidor.city.CityCapture;
import com.alvidor.diag.EventJournal;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.WorldEventLog;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.war.Campaign;
import com.alvidor.war.Campaigns;
import com.alvidor.war.siege.Besieged;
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
 * Возмездие Стального Кольца фракциям игроков: карательные походы на их города,
 * возврат взятых городов исконным фракциям и укоры голосом Кольца.
 */
public final class Retribution {

    /** Интервал между карательными походами (2 минуты). */
    public static final long PUNISH_EVERY = 2400L;

    /** Задержка первого удара после объявления возмездия. */
    static final long FIRST_DELAY = 200L;

    /** Как часто Кольцо шепчет укоры наказанным. */
    static final long WHISPER_EVERY = 6000L;

    /** Запас к радиусу города, в котором распускается легион при возврате города. */
    static final int DISMISS_MARGIN = 48;

    private Retribution() {}

    /** Идёт ли возмездие хоть против одной фракции. */
    public static boolean active(ServerLevel level) {
        return !SteelRingData.get(level).punished.isEmpty();
    }

    /**
     * Объявить возмездие фракции игрока.
     *
     * @param kingslayer фракция убила императора — в строках звучит и прозвание цареубийцы.
     *
     * @return причина отказа или {@code null}, если возмездие объявлено
     */
    @Nullable
    public static String start(ServerLevel level, UUID leader, boolean kingslayer) {
        SteelRingData d = SteelRingData.get(level);

        // While a Steel Ring war runs, the call is refused and no state changes.
        if (SteelRing.war(level)) {
            return "идёт «Стальной звон» — сначала останови его";
        }

        // first has to be read before the add below, so that only the first punished faction
        // schedules an opening strike; later factions join the timer that is already running.
        boolean first = d.punished.isEmpty();
        boolean fresh = d.punished.add(leader);
        // The && short-circuits, so kingslayers is touched only when kingslayer is true. A
        // punished faction can be declared again only to add the kingslayer mark: start(x,false)
        // then start(x,true) succeeds, but a second start(x,false) is refused.
        boolean newKingslayer = kingslayer && d.kingslayers.add(leader);
        if (!fresh && !newKingslayer) {
            return "эта фракция уже под возмездием";
        }

        long now = level.m_46467_();
        if (first) {
            // The first strike comes FIRST_DELAY (200) ticks after the declaration instead of
            // waiting a full PUNISH_EVERY.
            d.nextPunishTick = now + FIRST_DELAY;
        }
        // The whisper at the end of this method has just been sent, so the periodic whisper timer
        // restarts from now.
        d.lastPunishWhisper = now;
        d.m_77762_();
        syncRelations(level, d);

        String who = leaderName(level, leader);
        String faction = PlayerFactionData.get(level).nameOf(leader);
        int cities = CityOwnership.get(level).countHeldBy(leader);
        AlviDor.LOGGER.info("[Retribution] объявлено: {} ({}), городов {}{}",
                who, faction, cities, kingslayer ? ", цареубийца" : "");
        EventJournal.write("steelring", "возмездие объявлено: " + who
                + " (" + faction + "), городов " + cities);
        WorldEventLog.get(level).add(level, now, WorldEventLog.Scope.WORLD,
                "alvidor.event.steelring.retribution.start", who, faction, cities);

        SteelRingVoice.toll(level, "alvidor.steelring.retribution.title",
                "alvidor.steelring.retribution.subtitle.start", who);
        // A single generator, seeded from the tick and the leader's high bits, picks the announced
        // lines and the first whisper.
        Random rng = new Random(now ^ leader.getMostSignificantBits());
        SteelRingVoice.say(level,
                SteelRingVoice.Section.ABUSER.key(rng.nextInt(SteelRingVoice.Section.ABUSER.lines)), who);
        if (kingslayer) {
            SteelRingVoice.say(level,
                    SteelRingVoice.Section.KINGSLAYER.key(rng.nextInt(SteelRingVoice.Section.KINGSLAYER.lines)), who);
        }
        whisper(level, d, leader, rng);
        return null;
    }

    /**
     * Завершить возмездие.
     *
     * @param leader чья фракция — {@code null} значит всех.
     */
    public static void stop(ServerLevel level, @Nullable UUID leader, String outcome) {
        SteelRingData d = SteelRingData.get(level);
        // With a null leader, the punished set is copied because finish removes entries while the
        // loop runs.
        List<UUID> who = leader != null ? List.of(leader) : new ArrayList<>(d.punished);
        for (UUID l : who) {
            finish(level, d, l, outcome);
        }
    }

    private static void finish(ServerLevel level, SteelRingData d, UUID leader, String outcome) {
        // Leaders who are not punished return here with no log or message, so finishing twice is
        // harmless.
        if (!d.punished.remove(leader)) {
            return;
        }
        d.kingslayers.remove(leader);
        String who = leaderName(level, leader);
        AlviDor.LOGGER.info("[Retribution] конец для {}: {} (возвращено всего {})",
                who, outcome, d.returned);
        EventJournal.write("steelring", "возмездие окончено для " + who + ": " + outcome);
        WorldEventLog.get(level).add(level, level.m_46467_(), WorldEventLog.Scope.WORLD,
                "alvidor.event.steelring.retribution.end." + outcome, who, d.returned);

        // Only the "cleansed" outcome shows a screen title; every other outcome is only logged.
        if ("cleansed".equals(outcome)) {
            SteelRingVoice.toll(level, "alvidor.steelring.retribution.title",
                    "alvidor.steelring.retribution.subtitle.cleansed", who);
        }

        if (d.punished.isEmpty()) {
            // Once nobody is punished, pending march targets are forgotten, so later transfers of
            // those cities make onTransfer return false.
            d.punishTargets.clear();
            if (!d.war()) { // во время войны легион нужен — распускаем только вне её
                for (Entity e : level.m_8583_()) {
                    if (e instanceof KenshiMobBase m && SteelRingLegion.isLegion(m)
                            && m.getOwnerUUID().isEmpty() && !SteelRing.imperialHome(level, m)) {
                        SteelRing.dismiss(level, m);
                    }
                }
            }
        }
        d.m_77762_();
        syncRelations(level, d);
    }

    // ── Тик ───────────────────────────────────────────────────────────────

    static void tick(ServerLevel level, SteelRingData d) {
        // This runs before the empty check, so the empire's enemy set is also cleared when nobody
        // is punished.
        syncRelations(level, d);

        if (d.punished.isEmpty()) {
            return;
        }
        long now = level.m_46467_();

        // Queued returns are handled before the city counts, so a returned town no longer counts
        // for its player holder below.
        returnPending(level, d);

        // фракция без городов — возмездие исполнено
        for (UUID l : new ArrayList<>(d.punished)) {
            // The loop walks a copy because finish removes from punished. A faction holding zero
            // cities counts as cleansed.
            if (CityOwnership.get(level).countHeldBy(l) == 0) {
                finish(level, d, l, "cleansed");
            }
        }
        if (d.punished.isEmpty()) {
            return;
        }

        Random rng = new Random(now ^ level.m_7328_() ^ 0x7E7B1L);

        // nextPunishTick moves forward before strike, so a strike that finds no target still waits
        // PUNISH_EVERY (2400 ticks). While marching(level, 3) is true the timer stays put, and the
        // strike is retried on every tick.
        if (now >= d.nextPunishTick && !SteelRing.marching(level, 3)) {
            d.nextPunishTick = now + PUNISH_EVERY;
            d.m_77762_();
            strike(level, d, rng);
        }

        // With WHISPER_EVERY = 6000, each punished faction is whispered to at most once per 6000
        // ticks, all sharing this tick's generator.
        if (now - d.lastPunishWhisper >= WHISPER_EVERY) {
            d.lastPunishWhisper = now;
            for (UUID l : d.punished) {
                whisper(level, d, l, rng);
            }
        }
    }

    /** Отправляет карателей на ближайший к империи город наказанных фракций. */
    private static void strike(ServerLevel level, SteelRingData d, Random rng) {
        List<CitySites.City> all = SteelRing.named(level);
        List<CitySites.City> targets = new ArrayList<>();
        for (CitySites.City c : all) {
            // Only towns are candidates, and only when their player holder is punished; cities
            // held by no player are skipped.
            if (!c.town()) {
                continue;
            }
            UUID holder = CityOwnership.playerHolderOf(level, c);
            if (holder != null && d.punished.contains(holder)) {
                targets.add(c);
            }
        }

        CitySites.City t = SteelRing.nearestToEmpire(level, all, targets);
        if (t == null) {
            return;
        }

        UUID holder = CityOwnership.playerHolderOf(level, t);
        // A non-positive dispatch result means no march left, so nothing is recorded and nothing
        // is said.
        if (SteelRing.dispatch(level, all, t, 3) <= 0) {
            return;
        }
        // The name is recorded so that onTransfer and onAttemptOver can tell this city is under a
        // punitive march.
        d.punishTargets.add(t.name());
        d.m_77762_();

        if (holder == null) {
            return;
        }
        String who = leaderName(level, holder);
        // Against kingslayers, strike uses the kingslayer section half the time, whereas whisper
        // uses it one time in three.
        SteelRingVoice.Section s = d.kingslayers.contains(holder) && rng.nextBoolean()
                ? SteelRingVoice.Section.KINGSLAYER : SteelRingVoice.Section.ABUSER;
        SteelRingVoice.say(level, s.key(rng.nextInt(s.lines)), who);
        whisper(level, d, holder, rng);
    }

    /**
     * Смена владельца города, на который шёл карательный поход.
     *
     * @return {@code true}, если взятый Кат-Лоном чужой город надо вернуть исконной фракции позже
     */
    static boolean onTransfer(ServerLevel level, CitySites.City c, CityOwnership.Holder to) {
        SteelRingData d = SteelRingData.get(level);
        // A city is handled only if it is a recorded target, and removing it means each march is
        // handled once.
        if (!d.punishTargets.remove(c.name())) {
            return false;
        }
        d.m_77762_();

        if (to.player() == null && to.faction() == WorldFaction.CAT_LON) {
            // A native CAT_LON town captured by CAT_LON is already with its original faction, so
            // it counts as returned at once.
            if (c.faction() == WorldFaction.CAT_LON) {
                d.returned++;
                announceReturn(level, c);
                return false;
            }
            // Returning true tells the caller the return is deferred.
            d.pendingReturn.add(c.name()); // вернуть на следующем тике
            return true;
        }
        // A capture by a player or by any other faction just drops the target.
        return false;
    }

    static void onAttemptOver(ServerLevel level, String cityName) {
        SteelRingData d = SteelRingData.get(level);
        // The data is marked changed only if the name was actually a target.
        if (d.punishTargets.remove(cityName)) {
            d.m_77762_();
        }
    }

    private static void returnPending(ServerLevel level, SteelRingData d) {
        if (d.pendingReturn.isEmpty()) {
            return;
        }
        for (String name : new ArrayList<>(d.pendingReturn)) {
            // Each name leaves the queue before its return is tried, so a name that cityByName
            // cannot resolve is dropped for good.
            d.pendingReturn.remove(name);
            d.m_77762_();
            CitySites.City c = SteelRing.cityByName(level, name);
            if (c != null) {
                returnCity(level, c);
            }
        }
    }

    /**
     * Возвращает город, удерживаемый Кат-Лоном без игрока, его исконной фракции.
     */
    public static void returnCity(ServerLevel level, CitySites.City c) {
        SteelRingData d = SteelRingData.get(level);
        // If the city is no longer held by CAT_LON, or a player holds it, nothing happens and
        // returned is not counted.
        if (CityOwnership.currentFaction(level, c) == WorldFaction.CAT_LON
                && CityOwnership.playerHolderOf(level, c) == null) {
            BlockPos center = new BlockPos(c.cx(), c.flatY(), c.cz());
            // снимаем осаду у города, если она идёт
            Campaign siege = Besieged.near(level, center, c.radius());
            if (siege != null) {
                Campaigns.dismiss(level, siege);
            }
            // распускаем бесхозный легион вокруг города, кроме вожаков
            int r = c.radius() + DISMISS_MARGIN;
            for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class,
                    new AABB(center).m_82377_(r, 96, r),
                    mob -> SteelRingLegion.isLegion(mob)
                            && mob.getOwnerUUID().isEmpty() && mob.clientLeaderTier() <= 0)) {
                SteelRing.dismiss(level, m);
            }
            CityCapture.transfer(level, c, CityOwnership.Holder.of(c.faction()));
            d.returned++;
            d.m_77762_();
            announceReturn(level, c);
        }
    }

    private static void announceReturn(ServerLevel level, CitySites.City c) {
        AlviDor.LOGGER.info("[Retribution] {} возвращён исконной фракции {}", c.name(), c.faction().displayName);
        EventJournal.write("steelring", "возмездие: " + c.name()
                + " возвращён " + c.faction().displayName);
        WorldEventLog.get(level).add(level, level.m_46467_(),
                WorldEventLog.Scope.place(Settlement.key(c), c.cx(), c.cz()),
                "alvidor.event.steelring.retribution.returned", c.name(), c.faction().displayName);

        // The RETURNED line is chosen with a seed built from the tick and the city name's hash.
        Random rng = new Random(level.m_46467_() ^ c.name().hashCode());
        SteelRingVoice.say(level, SteelRingVoice.Section.RETURNED, rng);
    }

    /**
     * Шепчет укор игрокам фракции наказанного; цареубийцам иногда — строкой о цареубийстве.
     */
    private static void whisper(ServerLevel level, SteelRingData d, UUID leader, Random rng) {
        String who = leaderName(level, leader);
        // Kingslayers get the kingslayer section one time in three; all others always get ABUSER.
        SteelRingVoice.Section s = d.kingslayers.contains(leader) && rng.nextInt(3) == 0
                ? SteelRingVoice.Section.KINGSLAYER : SteelRingVoice.Section.ABUSER;
        SteelRingVoice.whisperOffenders(level, leader,
                s.key(rng.nextInt(s.lines)), who);
    }

    /** Наказанные фракции — враги империи. */
    private static void syncRelations(ServerLevel level, SteelRingData d) {
        // Set.copyOf hands over an unmodifiable snapshot, so each later change to punished needs
        // another sync.
        FactionManager.get(level).setEmpireEnemies(Set.copyOf(d.punished));
    }

    /** Имя лидера из кеша профилей, иначе — имя его фракции. */
    public static String leaderName(ServerLevel level, UUID leader) {
        // When the server has no profile cache or the cache lacks the UUID, the faction's name is
        // used instead.
        GameProfile profile = level.m_7654_().m_129927_() == null ? null
                : level.m_7654_().m_129927_().m_11002_(leader).orElse(null);
        return profile != null ? profile.getName() : PlayerFactionData.get(level).nameOf(leader);
    }
}
