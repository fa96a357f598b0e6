package com.alvidor.steelring;

import com.alvidor.AlviDor;
import com.alvidor.city.CityCapture;
import com.alvidor.city.CityHandover;
import com.alvidor.city.CityHoldings;
import com.alvidor.city.CityRaces;
import com.alvidor.command.MobTypes;
import com.alvidor.diag.EventJournal;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.FactionRaidMarch;
import com.alvidor.entity.npc.patrol.FactionWarEngine;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.entity.npc.patrol.WorldEventLog;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * The Steel Ring: Cat-Lon's answer to a player taking his throne.
 * State machine dormant → awakening → war. During the war the empire marches
 * legions against the offender's towns and to reclaim its own lost towns;
 * imperial homes keep only robots. The war ends when the emperor dies or the
 * offender holds no city any more.
 */
public final class SteelRing {

    public static final String THRONE = "Cat-Lon's Throne";
    /** Old leader name, replaced wherever it still shows. */
    static final String OLD_NAME = "Mad Cat-Lon";

    /** Length of the awakening phase before the war starts. */
    public static final long AWAKEN_TICKS = 24_000L;

    public static final long STRIKE_EVERY = 24_000L;
    static final long FIRST_STRIKE_DELAY = 1_200L;

    /** Legion size against the target's reserve: 3 per defender, clamped. */
    static final int TROOPS_PER_DEFENDER = 3;
    static final int TROOPS_MIN = 16;
    static final int TROOPS_MAX = 80;
    /** Power multiplier of legion marches. */
    static final double LEGION_POWER = 3.0;
    /** Ambient whisper cadence while the ring is active. */
    static final long AMBIENT_WHISPER_TICKS = 12_000L;
    static final long AMBIENT_JOURNAL_TICKS = 9_600L;
    /** Distance within which the emperor whispers to offenders. */
    static final double MEET_RADIUS = 24.0;

    private SteelRing() {}

    // ─── Query surface ───────────────────────────────────────────────
    public static boolean active(ServerLevel level) {
        return SteelRingData.get(level).active();
    }

    public static boolean war(ServerLevel level) {
        return SteelRingData.get(level).war();
    }

    public static boolean awakened(ServerLevel level) {
        return SteelRingData.get(level).awakened;
    }

    /** True for Cat-Lon while the war runs. */
    public static boolean exempt(ServerLevel level, WorldFaction f) {
        return f == WorldFaction.CAT_LON && war(level);
    }

    /** True for Cat-Lon while the ring is active. */
    public static boolean infinite(ServerLevel level, WorldFaction f) {
        return f == WorldFaction.CAT_LON && active(level);
    }

    // ─── Events ──────────────────────────────────────────────────────

    /**
     * A city changed hands: a player taking the throne starts the ring;
     * otherwise Retribution gets the first look, and captures by Cat-Lon
     * during the war count as seizures.
     */
    public static void onTransfer(ServerLevel level, CitySites.City c, CityOwnership.Holder to) {
        SteelRingData d = SteelRingData.get(level);
        // A player taking the throne only starts the ring while it is inactive. The early return
        // keeps this transfer from Retribution and from the seizure count.
        if (THRONE.equals(c.name()) && to.player() != null && !d.active()) {
            begin(level, to.player());
            return;
        }
        // When Retribution handles the transfer, a Cat-Lon capture is not counted as a seizure.
        if (Retribution.onTransfer(level, c, to)) return;
        if (d.war() && to.faction() == WorldFaction.CAT_LON) {
            onSeized(level, d, c);
        }
    }

    // ─── Awakening ───────────────────────────────────────────────────
    public static void begin(ServerLevel level, UUID offenderLeader) {
        SteelRingData d = SteelRingData.get(level);
        if (d.active()) return;
        d.awakened = true;
        d.phase = SteelRingData.Phase.AWAKENING;
        d.offender = offenderLeader;
        d.phaseTick = level.m_46467_();
        d.taken = 0;
        d.seized.clear();
        // Both ambient cadences start at the awakening. The first whisper comes 12,000 ticks later
        // and the first journal line 9,600 ticks later.
        d.lastAmbientWhisper = d.lastAmbientJournal = level.m_46467_();
        d.m_77762_();
        renameOld(level);
        String who = PlayerFactionData.get(level).nameOf(offenderLeader);
        AlviDor.LOGGER.info("[SteelRing] пробуждение: трон взят фракцией {} ({})",
                who, offenderLeader);
        EventJournal.write("steelring", "пробуждение, обидчик " + who
                + " (" + offenderLeader + ")");
        SteelRingSyncPacket.broadcast(level);
        WorldEventLog.get(level).add(level, level.m_46467_(),
                "alvidor.event.steelring.awaken", who);
        SteelRingVoice.say(level, SteelRingVoice.MOTTO);
        SteelRingVoice.toll(level, "alvidor.steelring.title", "alvidor.steelring.subtitle.awaken");
        SteelRingVoice.whisperOffenders(level, offenderLeader, SteelRingVoice.Section.AWAKEN.key(0));
    }

    /** Ends the awakening and starts the war. */
    public static void rise(ServerLevel level) {
        SteelRingData d = SteelRingData.get(level);
        // Only the awakening can rise, so a second call does nothing.
        if (d.phase != SteelRingData.Phase.AWAKENING) return;
        // The phase is switched before the throne is moved and before loaded mobs are processed,
        // so war() already reads true in onTransfer and onMobLoaded.
        d.phase = SteelRingData.Phase.WAR;
        d.phaseTick = level.m_46467_();
        d.nextStrikeTick = level.m_46467_() + FIRST_STRIKE_DELAY;
        // The first strike comes 1,200 ticks after the rise and the first reclaim 12,000 ticks
        // after it. After that each repeats every 24,000 ticks while no march of its own kind is
        // out.
        d.nextReclaimTick = level.m_46467_() + STRIKE_EVERY / 2;
        d.m_77762_();
        crownEmperor(level, d);
        CitySites.City throne = cityByName(level, THRONE);
        if (throne != null) {
            if (CityOwnership.currentFaction(level, throne) != WorldFaction.CAT_LON) {
                CityCapture.transfer(level, throne, CityOwnership.Holder.of(WorldFaction.CAT_LON));
            } else {
                onSeized(level, d, throne); // already held: count and fortify
            }
            // The throne is forced as capital whichever branch ran above.
            CityOwnership.get(level).forceCapital(WorldFaction.CAT_LON, PatrolSim.key(throne));
        }
        // apply the war to mobs already loaded
        for (Entity e : level.m_8583_()) {
            if (e instanceof KenshiMobBase m) onMobLoaded(level, m);
        }
        String who = PlayerFactionData.get(level).nameOf(d.offender);
        AlviDor.LOGGER.info("[SteelRing] трон восстал, война против {}", who);
        EventJournal.write("steelring", "трон восстал, война против " + who);
        SteelRingSyncPacket.broadcast(level);
        WorldEventLog.get(level).add(level, level.m_46467_(),
                "alvidor.event.steelring.rise", who);
        SteelRingVoice.say(level, SteelRingVoice.WAR_CRY);
        SteelRingVoice.toll(level, "alvidor.steelring.title", "alvidor.steelring.subtitle.rise", who);
        SteelRingVoice.whisperOffenders(level, d.offender, SteelRingVoice.WAR_CRY);
    }

    /**
     * Resets the Cat-Lon leader record to the emperor: the current body is
     * removed (or retired on its next load when not loaded) and the record is
     * revived with the emperor's name and stat.
     */
    private static void crownEmperor(ServerLevel level, SteelRingData d) {
        PatrolSim sim = PatrolSim.get(level);
        String key = PatrolSim.factionLeaderKey(WorldFaction.CAT_LON);
        PatrolSim.LeaderRecord rec = sim.ensureLeaderIdentity(level, key, WorldFaction.CAT_LON, 2);
        // An unloaded body is queued in retired, and onMobLoaded removes it before doing anything
        // else.
        if (rec.mobId != null) {
            if (level.m_8791_(rec.mobId) instanceof KenshiMobBase old) {
                old.m_146870_();
            } else {
                d.retired.add(rec.mobId); // unloaded body: retire on sight
            }
        }
        rec.mobId = null;
        rec.alive = true;
        rec.unavailableUntil = 0L;
        rec.name = SteelRingNames.EMPEROR;
        rec.stat = SteelRingLegion.EMPEROR_STAT;
        renameOld(level);
        sim.m_77762_();
        d.m_77762_();
    }

    /**
     * Renames the Cat-Lon leader record to the emperor and gives the exile's
     * record a governor name in place of the old one; when anything changed,
     * loaded bodies with the old name follow.
     */
    static void renameOld(ServerLevel level) {
        PatrolSim sim = PatrolSim.get(level);
        PatrolSim.LeaderRecord rec = sim.peekLeader(PatrolSim.factionLeaderKey(WorldFaction.CAT_LON));
        boolean changed = false;
        if (rec != null && !SteelRingNames.EMPEROR.equals(rec.name)) {
            rec.name = SteelRingNames.EMPEROR;
            changed = true;
        }
        PatrolSim.LeaderRecord exile = sim.peekLeader("city:Cat-Lon's Exile");
        if (exile != null && OLD_NAME.equals(exile.name)) {
            // Seeded with the world seed, so the exile's governor name is the same on every call
            // for this world.
            exile.name = SteelRingNames.governor(new Random(level.m_7328_()));
            changed = true;
        }
        // Loaded bodies are only scanned when a record actually changed, which keeps the
        // once-a-minute call cheap.
        if (!changed) return;
        sim.m_77762_();
        for (Entity e : level.m_8583_()) {
            if (e instanceof KenshiMobBase m) renameBody(level, m);
        }
    }

    private static void renameBody(ServerLevel level, KenshiMobBase m) {
        // Only leader bodies (tier above 0) whose base name is still the old one are renamed.
        if (m.clientLeaderTier() <= 0 || m.m_7770_() == null
                || !OLD_NAME.equals(MobTypes.baseName(m.m_7770_().getString()))) {
            return;
        }
        boolean emperor = m.clientLeaderTier() == 2;
        PatrolSim.LeaderRecord rec = PatrolSim.get(level).peekLeader(
                emperor ? PatrolSim.factionLeaderKey(WorldFaction.CAT_LON) : m.brain().guardHome());
        // The record's name is used unless it is empty or still the old one. The governor fallback
        // is seeded from the mob's UUID, so the same body gets the same name on every load.
        String name = rec != null && !rec.name.isEmpty() && !OLD_NAME.equals(rec.name)
                ? rec.name
                : emperor ? SteelRingNames.EMPEROR
                        : SteelRingNames.governor(new Random(m.m_20148_().getLeastSignificantBits()));
        m.m_6593_(Component.m_237113_((emperor ? "♛ " : "★ ") + name));
    }

    // ─── The war ─────────────────────────────────────────────────────

    /** Per-tick driver: slow checks once a minute, phase changes, marches and whispers. */
    public static void tick(ServerLevel level) {
        SteelRingData d = SteelRingData.get(level);
        // end() never clears awakened, so the era look stays after the war; only resetForTest
        // turns it off.
        SteelRingLook.apply(d.awakened); // the era look follows the ring flag
        FactionManager.get(level).setEmpireAtWar(d.active());
        Retribution.tick(level, d);
        long now = level.m_46467_();
        // The second test fires the check at once when the stored tick lies in the future, as
        // after the world time is set back, and re-bases it.
        boolean minute = now - d.lastSlowCheck >= 1_200L || now < d.lastSlowCheck;
        if (minute) d.lastSlowCheck = now;
        if (minute && d.awakened) renameOld(level);
        if (!d.active()) {
            // Once awakened, the ring never restarts from this check; after that only a fresh
            // throne transfer in onTransfer can begin it.
            if (minute && !d.awakened) retroactiveCheck(level);
            return;
        }
        // Seeded from the tick and the world seed, so all rolls within one tick are reproducible.
        Random rng = new Random(now ^ level.m_7328_());
        if (d.phase == SteelRingData.Phase.AWAKENING) {
            if (now - d.phaseTick >= AWAKEN_TICKS) {
                rise(level);
            } else {
                ambient(level, d, rng, SteelRingVoice.Section.AWAKEN, now);
            }
            return;
        }
        PatrolSim.LeaderRecord emperor = PatrolSim.get(level)
                .peekLeader(PatrolSim.factionLeaderKey(WorldFaction.CAT_LON));
        if (emperor != null && !emperor.alive) {
            end(level, "defeated");
            return;
        }
        // These two end checks come before any march, so strike and reclaim always see a non-null
        // offender. A missing emperor record does not end the war; only a record marked dead does.
        if (d.offender == null || CityOwnership.get(level).countHeldBy(d.offender) == 0) {
            end(level, "conquered"); // the offender holds no city any more
            return;
        }
        // The timer is only pushed forward once a strike is sent, so while a strike march is still
        // under way the check stays due and the next strike follows soon after it resolves.
        if (now >= d.nextStrikeTick && !marching(level, 1)) {
            d.nextStrikeTick = now + STRIKE_EVERY;
            d.m_77762_();
            strike(level, d, rng);
        }
        if (now >= d.nextReclaimTick && !marching(level, 2)) {
            d.nextReclaimTick = now + STRIKE_EVERY;
            d.m_77762_();
            reclaim(level, d, rng);
        }
        meetOffenders(level, d, rng);
        ambient(level, d, rng, null, now);
    }

    /** Throne already held by a player while the ring never awakened: begin now. */
    private static void retroactiveCheck(ServerLevel level) {
        CitySites.City throne = cityByName(level, THRONE);
        if (throne == null) return;
        UUID holder = CityOwnership.playerHolderOf(level, throne);
        if (holder != null) begin(level, holder);
    }

    /** Whether a ring march of this kind (1 strike, 2 reclaim, 3 punish) is under way. */
    static boolean marching(ServerLevel level, int kind) {
        for (FactionRaidMarch m : PatrolSim.get(level).raidMarches()) {
            if (m.steelRing == kind) return true;
        }
        return false;
    }

    /** Marches on the offender's town nearest to the empire. */
    private static void strike(ServerLevel level, SteelRingData d, Random rng) {
        List<CitySites.City> all = named(level);
        List<CitySites.City> targets = new ArrayList<>();
        for (CitySites.City c : all) {
            if (c.town() && d.offender.equals(CityOwnership.playerHolderOf(level, c))) targets.add(c);
        }
        CitySites.City t = nearestToEmpire(level, all, targets);
        if (t == null) return;
        if (dispatch(level, all, t, 1) <= 0) return;
        SteelRingVoice.say(level, SteelRingVoice.Section.EXPANSION, rng);
        SteelRingVoice.whisperOffenders(level, d.offender, rng);
    }

    /** Marches on the nearest lost Cat-Lon town held by someone other than the offender. */
    private static void reclaim(ServerLevel level, SteelRingData d, Random rng) {
        List<CitySites.City> all = named(level);
        List<CitySites.City> targets = new ArrayList<>();
        for (CitySites.City c : all) {
            if (c.town() && c.faction() == WorldFaction.CAT_LON
                    && CityOwnership.currentFaction(level, c) != WorldFaction.CAT_LON
                    && !d.offender.equals(CityOwnership.playerHolderOf(level, c))) {
                targets.add(c);
            }
        }
        CitySites.City t = nearestToEmpire(level, all, targets);
        if (t == null) return;
        WorldFaction holder = CityOwnership.currentFaction(level, t);
        if (dispatch(level, all, t, 2) <= 0) return;
        SteelRingVoice.say(level, sectionAgainst(holder.toFactionId()), rng);
    }

    /** Voice section for a march against the given faction. */
    static SteelRingVoice.Section sectionAgainst(FactionId f) {
        return switch (f) {
            case HOLY_NATION -> SteelRingVoice.Section.HOLY_NATION;
            case UNITED_CITIES -> SteelRingVoice.Section.UNITED_CITIES;
            case WESTERN_HIVE -> SteelRingVoice.Section.WESTERN_HIVE;
            case SOUTHERN_HIVE -> SteelRingVoice.Section.SOUTHERN_HIVE;
            case SHEK_KINGDOM, BERSERKERS, KRALS_CHOSEN -> SteelRingVoice.Section.SHEK;
            case HIVE_SWARM -> SteelRingVoice.Section.HIVE;
            case SKELETON_KNIGHTS, SKELETON_LEGION, SKELETON_BANDITS -> SteelRingVoice.Section.SKELETON;
            default -> SteelRingVoice.Section.EXPANSION;
        };
    }

    /**
     * The target closest to its march origin, skipping contested targets and
     * those without an imperial town to march from. Null when none exists.
     */
    @Nullable
    static CitySites.City nearestToEmpire(ServerLevel level, List<CitySites.City> all,
                                          List<CitySites.City> targets) {
        CitySites.City best = null;
        double bestD = Double.MAX_VALUE;
        for (CitySites.City t : targets) {
            if (FactionWarEngine.targetContested(level, t)) continue;
            CitySites.City o = originFor(level, all, t);
            if (o == null) continue;
            // Squared distances are compared, which gives the same order without a root. On equal
            // distances the earlier target in the list wins.
            double dx = o.cx() - t.cx(), dz = o.cz() - t.cz();
            double dd = dx * dx + dz * dz;
            if (dd < bestD) {
                bestD = dd;
                best = t;
            }
        }
        return best;
    }

    /** The march origin for a target: the nearest other town held by Cat-Lon, null if none. */
    @Nullable
    private static CitySites.City originFor(ServerLevel level, List<CitySites.City> all, CitySites.City t) {
        CitySites.City best = null;
        double bestD = Double.MAX_VALUE;
        for (CitySites.City c : all) {
            // The target itself is never its own origin, even when Cat-Lon holds it.
            if (!c.town() || c == t
                    || CityOwnership.currentFaction(level, c) != WorldFaction.CAT_LON) continue;
            double dx = c.cx() - t.cx(), dz = c.cz() - t.cz();
            double dd = dx * dx + dz * dz;
            if (dd < bestD) {
                bestD = dd;
                best = c;
            }
        }
        return best;
    }

    /** 3 troops per defender, clamped to 16..80. */
    public static int troopsFor(int defenders) {
        // For example, 4 defenders give 12, raised to 16; 10 give 30; 30 give 90, capped at 80.
        return Math.max(TROOPS_MIN, Math.min(TROOPS_MAX, defenders * TROOPS_PER_DEFENDER));
    }

    /** Dispatch one ring march to {@code t} from its nearest imperial town,
     *  sized by {@link #troopsFor}. Returns the troops dispatched (0 = none). */
    static int dispatch(ServerLevel level, List<CitySites.City> all, CitySites.City t, int kind) {
        CitySites.City o = originFor(level, all, t);
        if (o == null) return 0;
        // The legion is sized from the target's guard reserve at the moment of dispatch.
        int troops = troopsFor(PatrolSim.get(level).reserve(t).guard);
        FactionRaidMarch march = new FactionRaidMarch(UUID.randomUUID(),
                WorldFaction.CAT_LON, FactionId.SECOND_EMPIRE, o.cx(), o.cz(), t.cx(), t.cz(),
                t.flatY(), t.radius(), t.name(), CityOwnership.currentFaction(level, t),
                troops, true, PatrolSim.key(o), o.cx(), o.cz(), o.flatY(), new LinkedHashMap<>());
        // This tag is what marching() and onStrikeResolved use to recognise ring marches and their
        // kind.
        march.steelRing = kind;
        march.powerMult = LEGION_POWER;
        PatrolSim.get(level).startFactionRaid(march);
        String owner = CityOwnership.displayOwnerName(level, t);
        WorldEventLog.get(level).add(level, level.m_46467_(),
                kind == 1 ? "alvidor.event.steelring.strike"
                        : kind == 3 ? "alvidor.event.steelring.punish"
                        : "alvidor.event.steelring.reclaim", t.name(), owner, troops, o.name());
        AlviDor.LOGGER.info("[SteelRing] поход {} → {} ({}), {} легионеров из {}",
                kind == 1 ? "на обидчика"
                        : kind == 3 ? "возмездия" : "за исконную землю",
                t.name(), owner, troops, o.name());
        return troops;
    }

    /** Hook: a ring march resolved. */
    public static void onStrikeResolved(ServerLevel level, FactionRaidMarch m, boolean captured, boolean won) {
        // Punitive marches only report back to Retribution when they fail to capture. Strike and
        // reclaim marches announce a stall only when they neither captured nor won.
        if (m.steelRing == 3) {
            if (!captured) Retribution.onAttemptOver(level, m.targetName);
            return;
        }
        if (!captured && !won) stalled(level, m.targetName);
    }

    /** A siege broke: Retribution is told, and during the war the stall is announced. */
    public static void onSiegeBroken(ServerLevel level, String cityName) {
        // Retribution is told whether or not the war is running.
        Retribution.onAttemptOver(level, cityName);
        if (!war(level)) return;
        stalled(level, cityName);
    }

    private static void stalled(ServerLevel level, String cityName) {
        SteelRingData d = SteelRingData.get(level);
        // This is checked again because onStrikeResolved calls in without testing the phase.
        if (!d.war()) return;
        Random rng = new Random(level.m_46467_() ^ cityName.hashCode());
        SteelRingVoice.say(level, SteelRingVoice.Section.STALLED, rng);
        SteelRingVoice.whisperOffenders(level, d.offender,
                SteelRingVoice.Section.STALLED.key(rng.nextInt(SteelRingVoice.Section.STALLED.lines)));
        EventJournal.write("steelring", "наступление на " + cityName + " захлебнулось");
    }

    /** A city fell to Cat-Lon during the war: count it, refill its guard,
     *  evict non-robots and enlist the robot residents. */
    private static void onSeized(ServerLevel level, SteelRingData d, CitySites.City c) {
        // The seized set counts each city once per war, even if it is lost and retaken. begin and
        // end both clear it.
        if (d.seized.add(c.name())) d.taken++;
        d.m_77762_();
        String key = PatrolSim.key(c);
        com.alvidor.alife.Settlement reserve = PatrolSim.get(level).reserve(c);
        if (reserve.guard < reserve.guardMax) {
            reserve.guard = reserve.guardMax;
            PatrolSim.get(level).m_77762_();
        }
        // Non-robots are evicted before the residents are read, so only the robots left behind are
        // candidates for enlisting.
        int evicted = CityHandover.evict(level, c, key, m -> !isRobot(m));
        AlviDor.LOGGER.info("[SteelRing] {} стал имперским: ушло не-машин {}", c.name(), evicted);
        Random rng = new Random(level.m_46467_() ^ c.name().hashCode());
        for (KenshiMobBase m : CityHandover.residentsOf(level, c, key)) {
            // Removed mobs, owned mobs, leaders, non-robots and existing legionaries are skipped.
            if (m.m_213877_() || !m.getOwnerUUID().isEmpty() || m.clientLeaderTier() > 0
                    || !isRobot(m) || SteelRingLegion.isLegion(m)) continue;
            SteelRingLegion.enlist(m, rng, isArmed(m), false, false);
        }
        // The throne gets no capture line; rise makes its own announcement for it.
        if (!THRONE.equals(c.name())) {
            SteelRingVoice.say(level, SteelRingVoice.Section.CAPTURED, rng);
            SteelRingVoice.whisperOffenders(level, d.offender,
                    SteelRingVoice.Section.CAPTURED.key(rng.nextInt(SteelRingVoice.Section.CAPTURED.lines)));
        }
        EventJournal.write("steelring", "легион взял " + c.name()
                + " (всего " + d.taken + ")");
        SteelRingSyncPacket.broadcast(level);
    }

    /** The emperor whispers to offender players near him, at most once per 400 ticks each. */
    private static void meetOffenders(ServerLevel level, SteelRingData d, Random rng) {
        PatrolSim.LeaderRecord rec = PatrolSim.get(level)
                .peekLeader(PatrolSim.factionLeaderKey(WorldFaction.CAT_LON));
        if (rec == null || rec.mobId == null
                || !(level.m_8791_(rec.mobId) instanceof KenshiMobBase emperor)) return;
        PlayerFactionData pf = PlayerFactionData.get(level);
        for (ServerPlayer sp : level.m_6907_()) {
            if (!d.offender.equals(pf.leaderOf(sp.m_20148_()))
                    || sp.m_20280_(emperor) > MEET_RADIUS * MEET_RADIUS) continue;
            // An absent timestamp reads as 0, so the first meeting whispers at once. The value is
            // kept per player.
            long last = sp.getPersistentData().m_128454_("alvidor_steel_meet");
            // Each offender hears at most one meeting line every 400 ticks.
            if (level.m_46467_() - last < 400L) continue;
            sp.getPersistentData().m_128356_("alvidor_steel_meet", level.m_46467_());
            SteelRingVoice.whisper(sp, SteelRingVoice.Section.MEET.key(rng.nextInt(SteelRingVoice.Section.MEET.lines)));
        }
    }

    /**
     * Ambient whispers to the offenders and journal lines, each on its own
     * cadence. {@code fixed} forces the section for both; when null, the
     * whisper and the journal pick their own.
     */
    private static void ambient(ServerLevel level, SteelRingData d, Random rng,
                                @Nullable SteelRingVoice.Section fixed, long now) {
        if (now - d.lastAmbientWhisper >= AMBIENT_WHISPER_TICKS) {
            d.lastAmbientWhisper = now;
            if (fixed != null) {
                SteelRingVoice.whisperOffenders(level, d.offender,
                        fixed.key(rng.nextInt(fixed.lines)));
            } else {
                SteelRingVoice.whisperOffenders(level, d.offender, rng);
            }
        }
        if (now - d.lastAmbientJournal >= AMBIENT_JOURNAL_TICKS) {
            d.lastAmbientJournal = now;
            SteelRingVoice.Section s = fixed != null ? fixed
                    : switch (rng.nextInt(4)) {
                        case 0 -> SteelRingVoice.Section.EXPANSION;
                        case 1 -> SteelRingVoice.Section.HUMAN;
                        case 2 -> SteelRingVoice.Section.SKELETON;
                        default -> SteelRingVoice.Section.CAPTURED;
                    };
            SteelRingVoice.say(level, s, rng);
        }
    }

    // ─── The ending ──────────────────────────────────────────────────
    public static void end(ServerLevel level, String outcome) {
        SteelRingData d = SteelRingData.get(level);
        // Ending an inactive ring does nothing, so repeated end calls are harmless.
        if (!d.active()) return;
        // The name is resolved here because the offender is cleared at the end of this method.
        String who = d.offender == null ? "?" : PlayerFactionData.get(level).nameOf(d.offender);
        d.phase = SteelRingData.Phase.DORMANT;
        d.lastOutcome = outcome;
        d.phaseTick = level.m_46467_();
        d.m_77762_();
        List<KenshiMobBase> leftover = new ArrayList<>();
        for (Entity e : level.m_8583_()) {
            if (e instanceof KenshiMobBase m && SteelRingLegion.isLegion(m) && m.getOwnerUUID().isEmpty()) {
                leftover.add(m); // owned legionaries stay
            }
        }
        for (KenshiMobBase m : leftover) dismiss(level, m);
        AlviDor.LOGGER.info("[SteelRing] конец: {} (обидчик {}, взято городов {})",
                outcome, who, d.taken);
        EventJournal.write("steelring", "конец: " + outcome + ", обидчик " + who + ", взято " + d.taken);
        SteelRingSyncPacket.broadcast(level);
        WorldEventLog.get(level).add(level, level.m_46467_(),
                "alvidor.event.steelring.end." + outcome, who, d.taken);
        SteelRingVoice.toll(level, "alvidor.steelring.title", "alvidor.steelring.subtitle.end." + outcome);
        // Offender and seized are cleared only after the log, journal and toll have used them.
        // awakened and retired are kept.
        d.offender = null;
        d.seized.clear();
    }

    /** Removes the mob and frees its resident slot. */
    static void dismiss(ServerLevel level, KenshiMobBase m) {
        String home = m.brain().guardHome();
        if (home != null && !home.isEmpty()) {
            PatrolSim.get(level).forgetResident(home, m.brain().guardSlot());
        }
        m.m_146870_();
    }

    // ─── Other systems' hooks ────────────────────────────────────────

    /**
     * Called for each loaded kenshi mob once the ring has awakened: retired
     * bodies go, old names are replaced, and during the war unowned residents
     * of imperial homes are enlisted (robots) or evicted (everyone else).
     */
    public static void onMobLoaded(ServerLevel level, KenshiMobBase m) {
        SteelRingData d = SteelRingData.get(level);
        if (!d.awakened || m.m_213877_()) return;
        // A retired body is removed before any renaming or enlisting.
        if (d.retired.remove(m.m_20148_())) {
            d.m_77762_();
            m.m_146870_();
            return;
        }
        renameBody(level, m);
        if (m.getOwnerUUID().isPresent()) return; // owned mobs are left alone
        boolean legion = SteelRingLegion.isLegion(m);
        if (!d.war()) {
            // Outside the war an unowned legionary is dismissed, but only while punished is empty.
            if (legion && d.punished.isEmpty()) dismiss(level, m); // leftover legion outside the war
            return;
        }
        // During the war, legionaries and leaders are left as they are.
        if (legion || m.clientLeaderTier() > 0) return;
        String home = m.brain().guardHome();
        if (home == null || home.isEmpty() || !imperial(level, home)) return;
        if (!isRobot(m)) { // non-robots leave imperial homes
            CityHandover.evictOne(level, m);
            return;
        }
        Random rng = new Random(m.m_20148_().getMostSignificantBits() ^ level.m_46467_());
        SteelRingLegion.enlist(m, rng, isArmed(m), false, false);
    }

    /** Mobs spawned into imperial homes during the war join the legion. */
    public static void onFactorySpawn(ServerLevel level, KenshiMobBase m, @Nullable String home,
                                      @Nullable BehaviorRole role, boolean known, Random rng) {
        if (home == null || !war(level) || !imperial(level, home)) return;
        // A guard slot below 300 counts as armed, the same threshold isArmed uses. One in ten
        // armed spawns rolls true for the extra flag.
        boolean armed = role == BehaviorRole.GUARD || m.brain().guardSlot() < 300;
        SteelRingLegion.enlist(m, rng, armed, armed && rng.nextInt(10) == 0, !known);
    }

    /**
     * The spec a mob spawns with during the war in an imperial home: a
     * skeleton spec is kept, anything else becomes a skeleton draw. Null
     * outside the war or off imperial soil.
     */
    @Nullable
    public static String robotSpec(ServerLevel level, @Nullable String home,
                                    @Nullable String current, Random rng) {
        if (home == null || !war(level) || !imperial(level, home)) return null;
        // A spec already of the "sk" family is kept unchanged.
        if (current != null && "sk".equals(CityRaces.family(current))) return current;
        return MobTypes.skeletonPopulationSpec(rng);
    }

    /** Whether a resident may come back: legion residents only during the war,
     *  and during the war imperial homes take back only skeletons. */
    public static boolean mayReturn(ServerLevel level, @Nullable String home, PatrolSim.Resident r) {
        // Legion residents never return outside the war.
        if (r.legion && !war(level)) return false;
        return home == null || !war(level) || !imperial(level, home)
                || "sk".equals(CityRaces.family(r.spec));
    }

    // ─── Helpers ─────────────────────────────────────────────────────
    private static boolean isRobot(KenshiMobBase m) {
        return "sk".equals(CityRaces.family(MobTypes.specOf(m)));
    }

    private static boolean isArmed(KenshiMobBase m) {
        return m.brain().guardSlot() < 300 || !m.m_21205_().m_41619_();
    }

    /** Is this mob's home under imperial rule right now? */
    static boolean imperialHome(ServerLevel level, KenshiMobBase m) {
        String home = m.brain().guardHome();
        return home != null && !home.isEmpty() && imperial(level, home);
    }

    static boolean imperial(ServerLevel level, String home) {
        // Home keys that are not city keys are resolved to their parent city. An unknown parent
        // means not imperial.
        String cityKey = home.startsWith("city:") ? home : PatrolSim.get(level).peekParentCityKey(home);
        if (cityKey == null) return false;
        // A recorded holder decides (player-held is never imperial);
        // otherwise the city's original faction does.
        CityOwnership.Holder h = CityOwnership.holderOfKey(level, cityKey);
        if (h != null) return h.player() == null && h.faction() == WorldFaction.CAT_LON;
        CitySites.City c = CityHoldings.cityByKey(level, cityKey);
        return c != null && c.faction() == WorldFaction.CAT_LON;
    }

    static List<CitySites.City> named(ServerLevel level) {
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        // With no active biome source the list is empty, so cityByName returns null and strike and
        // reclaim find no target.
        if (bs == null) return List.of();
        // The city list is rebuilt from the world seed on every call.
        return CitySites.named(level.m_7328_(),
                new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale()));
    }

    /** Whether the key names Cat-Lon's Throne. */
    public static boolean isThrone(ServerLevel level, String key) {
        CitySites.City t = cityByName(level, THRONE);
        return t != null && PatrolSim.key(t).equals(key);
    }

    @Nullable
    public static CitySites.City cityByName(ServerLevel level, String name) {
        for (CitySites.City c : named(level)) if (c.name().equals(name)) return c;
        return null;
    }

    /** Test/admin reset: ends a running ring and marks it never awakened. */
    public static void resetForTest(ServerLevel level) {
        SteelRingData d = SteelRingData.get(level);
        // A running ring is ended first, so its unowned legion is dismissed while the data still
        // says active.
        if (d.active()) end(level, "stopped");
        d.awakened = false;
        d.retired.clear(); // `punished` is left as is
        d.lastOutcome = "";
        d.m_77762_();
        SteelRingSyncPacket.broadcast(level);
    }
}
