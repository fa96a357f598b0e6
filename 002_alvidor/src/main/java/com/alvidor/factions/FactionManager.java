package com.alvidor.factions;

import com.alvidor.AlviDor;
import com.alvidor.law.LawLook;
import com.alvidor.polity.PairTable;
import com.alvidor.polity.PlayerStances;
import com.alvidor.polity.Polity;
import com.alvidor.polity.PolityRef;
import com.alvidor.polity.treaty.Treaties;
import com.alvidor.polity.treaty.Treaty;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Server-level SavedData manager for faction relations, stored in the overworld.
 * <p>
 * Relation values: integers from {@code -100} (total war) to {@code 100}
 * (perfect alliance). Stored symmetrically: {@code relations[A][B] ==
 * relations[B][A]}.
 */
public class FactionManager extends SavedData {

    private static final String SAVE_KEY = "kenshi_factions";

    /** Symmetric relation matrix. Default value is 0 (neutral). */
    private final EnumMap<FactionId, EnumMap<FactionId, Integer>> relations = new EnumMap<>(FactionId.class);

    /**
     * Per-player faction reputation, keyed by the effective reputation owner.
     */
    private final Map<UUID, EnumMap<FactionId, Integer>> playerReps = new HashMap<>();

    /** Stances between players (absent pair = NEUTRAL). */
    private PlayerStances stances = new PlayerStances();

    /** Trust per polity pair. */
    private PairTable trust = new PairTable();
    /** Last game-day the daily drift was applied. */
    private long lastDriftDay = -1;

    // Daily trust-gain cap: the day's total trust gain per pair, tracked
    // through changeTrust():
    //   trust < 30 → +4/day,
    //   30 ≤ trust < 50 → +2/day,
    //   trust ≥ 50 → no further gain.
    // Losses are never capped. Persisted, so a restart does not reset the room.
    private PairTable trustToday = new PairTable();
    /** Real-world calendar day ({@link #trustToday} validity marker). */
    private long trustDay = -1;

    /**
     * Live snapshot: is the Second Empire currently at total war?
     * {@link #getRelation} overrides empire relations with war only while it's true.
     */
    private transient boolean empireAtWar;

    /**
     * Not saved by m_7176_, so it is false after a load until pushed again.
     */
    public void setEmpireAtWar(boolean v) { empireAtWar = v; }

    /**
     * Snapshot of the players the Second Empire treats as enemies. Kept outside
     * persistent reputation.
     */
    private transient Set<UUID> empireEnemies = Set.of();

    private static final int RAIDER_DEFAULT_REP = -50;
    private static final String MIGRATION_TAG = "RaiderDefaults50";
    private static final String TRUST_SEEDED_TAG = "TrustSeeded";
    public static final int ALLY_RELATION = 20;
    public static final int HOSTILE_REP = -30;
    public static final int RAIDER_HOSTILE_REP = 20;

    /** Push the current Second Empire enemy snapshot. */
    public void setEmpireEnemies(Set<UUID> leaders) {
        // The set is kept as given, not copied.
        empireEnemies = leaders;
    }

    /**
     * The {@link #empireAtWar} override applies only to cross-faction pairs where
     * one side is the Second Empire.
     */
    private boolean empireOverride(FactionId a, FactionId b) {
        // a != b means a faction's relation to itself never takes the war override.
        return empireAtWar && a != b
                && (a == FactionId.SECOND_EMPIRE || b == FactionId.SECOND_EMPIRE);
    }

    /** Get or create the FactionManager SavedData from the overworld. */
    public static FactionManager get(ServerLevel level) {
        // Always the overworld's storage, so every dimension shares one instance.
        return level.m_7654_().m_129783_()   // MinecraftServer → overworld ServerLevel
                .m_8895_()                // DimensionDataStorage
                .m_164861_(FactionManager::load,
                        FactionManager::new,
                        SAVE_KEY);
    }

    // ── Setup ────────────────────────────────────────────────────────────────

    FactionManager() {
        initDefaults();
    }

    private void initDefaults() {
        // Initialize every visible faction row; rows default to 0 (neutral).
        for (FactionId f : FactionId.values()) {
            // NONE and hidden factions get no row here.
            if (f == FactionId.NONE || f.isHidden()) {
                continue;
            }
            relations.put(f, new EnumMap<>(FactionId.class));
        }

        putSymmetric(FactionId.SKELETON_KNIGHTS, FactionId.HIVE_SWARM, -10);
        putSymmetric(FactionId.SKELETON_KNIGHTS, FactionId.DUST_BANDITS, -80);
        putSymmetric(FactionId.SKELETON_KNIGHTS, FactionId.TRADERS_GUILD, 30);
        putSymmetric(FactionId.SKELETON_KNIGHTS, FactionId.HOLY_NATION, -100);
        putSymmetric(FactionId.HIVE_SWARM, FactionId.DUST_BANDITS, -90);
        putSymmetric(FactionId.HIVE_SWARM, FactionId.TRADERS_GUILD, 10);
        putSymmetric(FactionId.HIVE_SWARM, FactionId.HOLY_NATION, -70);
        putSymmetric(FactionId.DUST_BANDITS, FactionId.TRADERS_GUILD, -60);
        putSymmetric(FactionId.DUST_BANDITS, FactionId.HOLY_NATION, -50);
        putSymmetric(FactionId.TRADERS_GUILD, FactionId.HOLY_NATION, 20);
        putSymmetric(FactionId.SHEK_KINGDOM, FactionId.DUST_BANDITS, -40);
        putSymmetric(FactionId.MONGREL, FactionId.HIVE_SWARM, -90);
        putSymmetric(FactionId.SOUTHERN_HIVE, FactionId.HIVE_SWARM, -100);
        // The Second Empire is hostile to these factions.
        for (FactionId f : new FactionId[] {
                FactionId.HOLY_NATION, FactionId.SHEK_KINGDOM,
                FactionId.TRADERS_GUILD, FactionId.SKELETON_KNIGHTS,
                FactionId.TRADE_NINJAS, FactionId.HOLY_NATION_OUTLAWS,
                FactionId.MONGREL }) {
            putSymmetric(FactionId.SECOND_EMPIRE, f, -100);
        }
        // Overwritten to -100 further down; the last write for a pair wins.
        putSymmetric(FactionId.UNITED_CITIES, FactionId.DUST_BANDITS, -60);
        putSymmetric(FactionId.HOLY_NATION, FactionId.TECH_HUNTERS, -60);

        // Crab raiders vs the civilized factions.
        for (FactionId f : new FactionId[] {
                FactionId.HOLY_NATION, FactionId.SHEK_KINGDOM, FactionId.TRADERS_GUILD,
                FactionId.UNITED_CITIES, FactionId.TECH_HUNTERS, FactionId.SLAVE_TRADERS,
                FactionId.DEADCAT }) {
            putSymmetric(FactionId.CRAB_RAIDERS, f, -80);
        }
        // Raider factions vs the four civilized factions.
        for (FactionId raider : new FactionId[] {
                FactionId.SKIN_BANDITS, FactionId.SKELETON_LEGION,
                FactionId.REBEL_FARMERS, FactionId.REAVERS,
                FactionId.BLACK_DRAGON_NINJAS, FactionId.YABUTA_OUTLAWS,
                FactionId.WHITE_EYEBROW_CLAN, FactionId.THRALL_MASTERS,
                FactionId.GORRILLO_BANDITS, FactionId.SWAMP_NINJAS,
                FactionId.SKELETON_BANDITS, FactionId.SCAVENGERS,
                FactionId.RED_SABRES, FactionId.MANHUNTERS,
                FactionId.HOUNDS, FactionId.GUTTERS,
                FactionId.GRAYFLAYERS, FactionId.FISHMEN,
                FactionId.BLACKSHIFTERS, FactionId.SAND_NINJAS,
                FactionId.BAND_OF_BONES, FactionId.BLACK_DOG,
                FactionId.BLOODRAIDERS, FactionId.STARVING_BANDITS,
                FactionId.GRASS_PIRATES, FactionId.SLAVE_HUNTERS,
                FactionId.SHRIEKING_BANDITS, FactionId.BLACK_DESERT_NINJAS }) {
            for (FactionId city : new FactionId[] {
                    FactionId.HOLY_NATION, FactionId.SHEK_KINGDOM,
                    FactionId.UNITED_CITIES, FactionId.TRADERS_GUILD }) {
                // Later single-pair lines overwrite some of these cells:
                // BAND_OF_BONES↔TRADERS_GUILD ends at -100, not -70. The last putSymmetric for a
                // pair wins.
                putSymmetric(raider, city, -70);
            }
        }
        putSymmetric(FactionId.KRALS_CHOSEN, FactionId.SHEK_KINGDOM, -100);
        putSymmetric(FactionId.THRALL_MASTERS, FactionId.ANTI_SLAVERS, -100);
        putSymmetric(FactionId.BOUNTY_HUNTERS, FactionId.DUST_BANDITS, -40);

        for (FactionId f : new FactionId[] { FactionId.DUST_BANDITS, FactionId.BERSERKERS, FactionId.CANNIBALS, FactionId.SECOND_EMPIRE }) {
            putSymmetric(FactionId.UNITED_HEROES_LEAGUE, f, -60);
        }
        putSymmetric(FactionId.MERCENARY_GUILD, FactionId.TRADERS_GUILD, 10);
        putSymmetric(FactionId.CANNIBALS, FactionId.SKELETON_KNIGHTS, -60);
        putSymmetric(FactionId.CANNIBALS, FactionId.SECOND_EMPIRE, -60);
        putSymmetric(FactionId.SOUTHERN_HIVE, FactionId.SKELETON_KNIGHTS, -60);
        putSymmetric(FactionId.SOUTHERN_HIVE, FactionId.SECOND_EMPIRE, -60);
        // Fogmen are hostile to everyone except the player.
        for (FactionId f : FactionId.values()) {
            if (f == FactionId.NONE || f == FactionId.PLAYER || f == FactionId.FOGMEN) continue;
            // Unlike the row loop above, hidden factions are not skipped here, and putSymmetric
            // creates a row for each one.
            putSymmetric(FactionId.FOGMEN, f, -100);
        }
        putSymmetric(FactionId.TRADE_NINJAS, FactionId.TRADERS_GUILD, 60);
        putSymmetric(FactionId.TRADE_NINJAS, FactionId.DUST_BANDITS, -50);
        putSymmetric(FactionId.HOLY_NATION_OUTLAWS, FactionId.DUST_BANDITS, -60);
        putSymmetric(FactionId.MONGREL, FactionId.DUST_BANDITS, -40);
        putSymmetric(FactionId.SHEK_KINGDOM, FactionId.TRADERS_GUILD, 10);
        putSymmetric(FactionId.VALKYRIES, FactionId.CANNIBALS, -100);
        putSymmetric(FactionId.VALKYRIES, FactionId.TECH_HUNTERS, 60);

        putSymmetric(FactionId.ANTI_SLAVERS, FactionId.CANNIBALS, -100);
        putSymmetric(FactionId.ANTI_SLAVERS, FactionId.DUST_BANDITS, -100);
        putSymmetric(FactionId.ANTI_SLAVERS, FactionId.FLOTSAM_NINJAS, 70);
        putSymmetric(FactionId.ANTI_SLAVERS, FactionId.HOLY_NATION, -50);
        putSymmetric(FactionId.ANTI_SLAVERS, FactionId.MANHUNTERS, -100);
        putSymmetric(FactionId.ANTI_SLAVERS, FactionId.SHINOBI_THIEVES, 50);
        putSymmetric(FactionId.ANTI_SLAVERS, FactionId.SLAVE_HUNTERS, -100);
        putSymmetric(FactionId.ANTI_SLAVERS, FactionId.SLAVE_TRADERS, -100);
        putSymmetric(FactionId.ANTI_SLAVERS, FactionId.SWAMPERS, 20);
        putSymmetric(FactionId.ANTI_SLAVERS, FactionId.TECH_HUNTERS, 15);
        putSymmetric(FactionId.ANTI_SLAVERS, FactionId.TRADERS_GUILD, -100);
        putSymmetric(FactionId.ANTI_SLAVERS, FactionId.UNITED_CITIES, -100);
        putSymmetric(FactionId.ANTI_SLAVERS, FactionId.UNITED_HEROES_LEAGUE, -100);
        putSymmetric(FactionId.BAND_OF_BONES, FactionId.BLOODRAIDERS, -100);
        putSymmetric(FactionId.BAND_OF_BONES, FactionId.HOLY_NATION, -100);
        putSymmetric(FactionId.BAND_OF_BONES, FactionId.HOLY_NATION_OUTLAWS, -100);
        putSymmetric(FactionId.BAND_OF_BONES, FactionId.SHEK_KINGDOM, -100);
        putSymmetric(FactionId.BAND_OF_BONES, FactionId.SLAVE_TRADERS, -100);
        putSymmetric(FactionId.BAND_OF_BONES, FactionId.TRADERS_GUILD, -100);
        putSymmetric(FactionId.BAND_OF_BONES, FactionId.UNITED_CITIES, -100);
        putSymmetric(FactionId.BERSERKERS, FactionId.BLOODRAIDERS, -100);
        putSymmetric(FactionId.BERSERKERS, FactionId.HOLY_NATION, -100);
        putSymmetric(FactionId.BERSERKERS, FactionId.HOLY_NATION_OUTLAWS, -100);
        putSymmetric(FactionId.BERSERKERS, FactionId.SHEK_KINGDOM, -100);
        putSymmetric(FactionId.BERSERKERS, FactionId.SLAVE_TRADERS, -100);
        putSymmetric(FactionId.BERSERKERS, FactionId.TRADERS_GUILD, -100);
        putSymmetric(FactionId.BERSERKERS, FactionId.UNITED_CITIES, -100);
        putSymmetric(FactionId.BLACK_DRAGON_NINJAS, FactionId.WHITE_EYEBROW_CLAN, -100);
        putSymmetric(FactionId.BOUNTY_HUNTERS, FactionId.UNITED_CITIES, 60);
        putSymmetric(FactionId.CANNIBALS, FactionId.CANNIBAL_HUNTERS, -100);
        putSymmetric(FactionId.CANNIBALS, FactionId.DEADCAT, -100);
        putSymmetric(FactionId.CANNIBAL_HUNTERS, FactionId.TECH_HUNTERS, 100);
        putSymmetric(FactionId.CRAB_RAIDERS, FactionId.REAVERS, -100);
        putSymmetric(FactionId.CRAB_RAIDERS, FactionId.SKELETON_BANDITS, -100);
        putSymmetric(FactionId.CRAB_RAIDERS, FactionId.SKIN_BANDITS, -100);
        putSymmetric(FactionId.CRAB_RAIDERS, FactionId.UNITED_CITIES, -100);
        putSymmetric(FactionId.DEADCAT, FactionId.DUST_BANDITS, -50);
        putSymmetric(FactionId.DEADCAT, FactionId.FLOTSAM_NINJAS, 100);
        putSymmetric(FactionId.DUST_BANDITS, FactionId.FISHER, -50);
        putSymmetric(FactionId.DUST_BANDITS, FactionId.UNITED_CITIES, -100);
        putSymmetric(FactionId.FLOTSAM_NINJAS, FactionId.HOLY_NATION, -100);
        putSymmetric(FactionId.GRASS_PIRATES, FactionId.UNITED_CITIES, -100);
        putSymmetric(FactionId.HOLY_NATION, FactionId.HOLY_NATION_OUTLAWS, -100);
        putSymmetric(FactionId.HOLY_NATION, FactionId.MONGREL, -100);
        putSymmetric(FactionId.HOLY_NATION, FactionId.SHEK_KINGDOM, -100);
        putSymmetric(FactionId.HOLY_NATION, FactionId.UNITED_CITIES, -100);
        putSymmetric(FactionId.MANHUNTERS, FactionId.SLAVE_TRADERS, 75);
        putSymmetric(FactionId.MONGREL, FactionId.SLAVE_TRADERS, -100);
        putSymmetric(FactionId.MONGREL, FactionId.TECH_HUNTERS, 100);
        putSymmetric(FactionId.NOMADS, FactionId.SHRIEKING_BANDITS, 100);
        putSymmetric(FactionId.NOMADS, FactionId.WESTERN_HIVE, 50);
        putSymmetric(FactionId.REAVERS, FactionId.SKELETON_BANDITS, -100);
        putSymmetric(FactionId.REAVERS, FactionId.SKIN_BANDITS, -100);
        putSymmetric(FactionId.REAVERS, FactionId.UNITED_CITIES, -100);
        putSymmetric(FactionId.REBEL_FARMERS, FactionId.SLAVE_TRADERS, -100);
        putSymmetric(FactionId.RED_SABRES, FactionId.SWAMP_NINJAS, -100);
        putSymmetric(FactionId.SHEK_KINGDOM, FactionId.UNITED_HEROES_LEAGUE, -100);
        putSymmetric(FactionId.SKELETON_BANDITS, FactionId.SKELETON_LEGION, 100);
        putSymmetric(FactionId.SKELETON_BANDITS, FactionId.UNITED_CITIES, -100);
        putSymmetric(FactionId.SKELETON_LEGION, FactionId.SKIN_BANDITS, 100);
        putSymmetric(FactionId.SKELETON_LEGION, FactionId.THRALL_MASTERS, 50);
        putSymmetric(FactionId.SKIN_BANDITS, FactionId.UNITED_CITIES, -100);
        putSymmetric(FactionId.SLAVE_HUNTERS, FactionId.SLAVE_TRADERS, 75);
        putSymmetric(FactionId.SLAVE_TRADERS, FactionId.TRADERS_GUILD, 100);
        putSymmetric(FactionId.SLAVE_TRADERS, FactionId.UNITED_CITIES, 60);
        putSymmetric(FactionId.SOUTHERN_HIVE, FactionId.WESTERN_HIVE, -100);
        putSymmetric(FactionId.TRADERS_GUILD, FactionId.UNITED_CITIES, 100);
        putSymmetric(FactionId.UNITED_HEROES_LEAGUE, FactionId.WESTERN_HIVE, -100);

        // All raiders start hostile toward the player unless already set.
        for (FactionId f : FactionId.values()) {
            // Runs after every explicit pair, so a raider↔player value set above would be kept.
            // The check reads the capped value from getRelation.
            if (f.isRaider() && getRelation(f, FactionId.PLAYER) == 0) {
                putSymmetric(f, FactionId.PLAYER, raiderDefaultRep(f));
            }
        }
    }

    /** Starting relation of a raider faction toward the player. */
    private static int raiderDefaultRep(FactionId f) {
        return RAIDER_DEFAULT_REP;
    }

    /**
     * Per-faction raider default used by older saves; {@link #migrateRaiderDefaults}
     * recognizes these values and replaces them with the current default.
     */
    private static int legacyRaiderDefaultRep(FactionId f) {
        switch (f) {
            case DUST_BANDITS: return -10;
            case SOUTHERN_HIVE: case FOGMEN: return -50;
            case CRAB_RAIDERS: return 0;
            default: return -100;
        }
    }

    /**
     * Replaces raider↔player values still equal to the legacy default with the
     * current default, in the shared matrix and in every stored player map.
     */
    private void migrateRaiderDefaults() {
        for (FactionId f : FactionId.values()) {
            if (!f.isRaider()) continue;
            int legacy = legacyRaiderDefaultRep(f);
            if (getRelation(f, FactionId.PLAYER) == legacy) {
                putSymmetric(f, FactionId.PLAYER, -50);
            }
            for (EnumMap<FactionId, Integer> m : playerReps.values()) {
                if (m.getOrDefault(f, 0) == legacy) m.put(f, -50);   // missing = 0 baseline, same rule
            }
        }
    }

    /**
     * One-time retro-seed: each stored player reputation becomes trust equal to
     * its deviation from the player baseline.
     */
    void seedTrustFromRelations() {
        for (Map.Entry<UUID, EnumMap<FactionId, Integer>> row : playerReps.entrySet()) {
            for (Map.Entry<FactionId, Integer> e : row.getValue().entrySet()) {
                FactionId f = e.getKey();
                // NONE and the PLAYER cell carry no trust.
                if (f == FactionId.NONE || isSharedPlayerRow(f)) continue;
                putTrust(PolityRef.player(row.getKey()), PolityRef.npc(f),
                        e.getValue() - playerBaseline(f));
            }
        }
    }

    /**
     * Get the relationship value between two factions.
     * Returns 0 for unknown/placeholder pairs.
     */
    public int getRelation(FactionId a, FactionId b) {
        if (a == FactionId.NONE || b == FactionId.NONE)
            return 0;
        if (a == b)
            return 100;
        // Empire at war → hostile to everyone else (live snapshot).
        if (empireOverride(a, b))
            return -100;
        return storedRelation(a, b);
    }

    /**
     * Set the relationship between two factions (symmetric).
     * Fires {@link FactionRelationChangedEvent} if value changes.
     *
     * @param value clamped to -100..cap
     */
    public void setRelation(FactionId a, FactionId b, int value) {
        // Pairs with a hidden faction are ignored without notice.
        if (a.isHidden() || b.isHidden())
            return;
        int cap = Math.min(FactionDoctrine.relationCap(a), FactionDoctrine.relationCap(b));
        int clamped = Math.max(-100, Math.min(cap, value));
        int old = getRelation(a, b);
        // Compared with the effective old value, so nothing is marked dirty and no event fires
        // when the clamped value already reads the same.
        if (clamped == old)
            return;
        putSymmetric(a, b, clamped);
        m_77762_(); // mark dirty

        MinecraftForge.EVENT_BUS.post(new FactionRelationChangedEvent(a, b, old, clamped));
        AlviDor.LOGGER.info("[FactionManager] {} ↔ {}: {} → {}",
                a.displayName(), b.displayName(), old, clamped);
    }

    /**
     * Weekly cooldown: every NPC↔NPC pair moves one step toward its
     * {@link #npcTarget}.
     */
    public void weeklyCooldown() {
        // Pairs are collected before any change so that setRelation, which writes both cells and
        // posts events, does not run while the matrix is being iterated.
        List<FactionId[]> pairs = new ArrayList<>();
        for (Map.Entry<FactionId, EnumMap<FactionId, Integer>> rowE : relations.entrySet()) {
            FactionId a = rowE.getKey();
            for (Map.Entry<FactionId, Integer> colE : rowE.getValue().entrySet()) {
                FactionId b = colE.getKey();
                // Ordinal order visits each unordered pair once and skips the diagonal; the matrix
                // is symmetric, so one cell stands for both. This test reads the raw stored cell,
                // without caps or the war override.
                if (a.ordinal() >= b.ordinal() || involvesPlayer(a, b)) continue;
                if (colE.getValue() == npcTarget(a, b)) continue;
                pairs.add(new FactionId[] { a, b });
            }
        }
        for (FactionId[] p : pairs) {
            // The caps apply, so this value can differ from the stored cell checked above; the
            // war override does not.
            int cur = storedRelation(p[0], p[1]);
            int base = npcTarget(p[0], p[1]);
            if (cur == base) continue;
            // One point per call: a pair at -100 with target 0 needs 100 weekly calls. Each step
            // posts a FactionRelationChangedEvent through setRelation.
            setRelation(p[0],
                    p[1],
                    cur < base ? cur + 1 : cur - 1);
        }
    }

    /** Default relation of a pair, as seeded by {@link #initDefaults}. */
    static int baselineRelation(FactionId a, FactionId b) {
        return Seed.TABLE.getRelation(a, b);
    }

    /** Resting point of an NPC↔NPC pair: seed baseline plus trust, clamped to the caps. */
    int npcTarget(FactionId a, FactionId b) {
        // Trust between two NPC polities shifts the resting point, e.g. seed -60 plus trust 20
        // gives -40.
        int t = baselineRelation(a, b) + trust.get(PolityRef.npc(a), PolityRef.npc(b), 0);
        return Math.max(-100, Math.min(Math.min(FactionDoctrine.relationCap(a), FactionDoctrine.relationCap(b)), t));
    }

    /** Lazily built manager holding only the seeded defaults. */
    private static final class Seed {
        /**
         * Holder class, built on first use of baselineRelation. Its constructor runs initDefaults
         * on a fresh instance whose empireAtWar is false, so seed values never carry the war
         * override.
         */
        static final FactionManager TABLE = new FactionManager();
    }

    /**
     * Snap one faction's non-zero seed pairs back to the seed. Returns the number
     * of pairs that were changed.
     */
    public int backfillFaction(FactionId f) {
        if (f == FactionId.NONE || f == FactionId.PLAYER || f.isHidden()) return 0;
        int n = 0;
        for (FactionId b : FactionId.values()) {
            if (b == f || b == FactionId.NONE || b == FactionId.PLAYER || b.isHidden()) continue;
            int base = baselineRelation(f, b);
            // Pairs seeded at 0 are left as they are even if they have moved. Writes go straight
            // through putSymmetric, so unlike reseedRelations no event is posted and nothing is
            // logged.
            if (base == 0 || getRelation(f, b) == base) continue;
            putSymmetric(f, b, base);
            n++;
        }
        if (n > 0) m_77762_();
        return n;
    }

    /** Snap every NPC↔NPC pair to the seed now. Returns the number of pairs changed. */
    public int reseedRelations() {
        int changed = 0;
        for (FactionId a : FactionId.values()) {
            if (a == FactionId.NONE || a == FactionId.PLAYER || a.isHidden()) continue;
            for (FactionId b : FactionId.values()) {
                if (b.ordinal() <= a.ordinal()) continue;
                if (b == FactionId.NONE || b == FactionId.PLAYER || b.isHidden()) continue;
                int base = baselineRelation(a, b);
                if (getRelation(a, b) != base) {
                    // setRelation posts an event and logs each changed pair.
                    setRelation(a, b, base);
                    changed++;
                }
            }
        }
        return changed;
    }

    /** Whether either side is the player faction. */
    private static boolean involvesPlayer(FactionId a, FactionId b) {
        return a == FactionId.PLAYER || b == FactionId.PLAYER;
    }

    // ── Dispositions ───────────────────────────────────────────────────────────

    /** Diplomatic tiers derived from the live relation value. */
    public enum RelationTier { WAR, ENEMY, NEUTRAL, ALLY }

    /**
     * Ranges: 20..100 ALLY, 0..19 NEUTRAL, -60..-1 ENEMY, below -60 WAR. ALLY_RELATION matches the
     * ALLY threshold.
     */
    public static RelationTier relationTier(int relation) {
        if (relation >= 20) return RelationTier.ALLY;
        if (relation >= 0)  return RelationTier.NEUTRAL;
        if (relation >= -60) return RelationTier.ENEMY;
        return RelationTier.WAR;
    }

    public boolean areHostile(FactionId a, FactionId b) {
        RelationTier t = relationTier(getRelation(a, b));
        return t == RelationTier.ENEMY || t == RelationTier.WAR;
    }

    public boolean areAllied(FactionId a, FactionId b) {
        return relationTier(getRelation(a, b)) == RelationTier.ALLY;
    }

    // ── Per-player faction reputation ─────────────────────────────────────────

    /** Fresh reputation map with the raider defaults filled in. */
    private static EnumMap<FactionId, Integer> newPlayerReps() {
        EnumMap<FactionId, Integer> m = new EnumMap<>(FactionId.class);
        backfillRaiderDefaults(m);
        return m;
    }

    private static void backfillRaiderDefaults(EnumMap<FactionId, Integer> m) {
        for (FactionId f : FactionId.values()) {
            if (f.isRaider() && !m.containsKey(f)) {
                m.put(f, raiderDefaultRep(f));
            }
        }
    }

    /** The PLAYER faction row is never used as a per-player reputation. */
    private static boolean isSharedPlayerRow(FactionId faction) {
        return faction == FactionId.PLAYER;
    }

    public boolean hostileToPlayer(UUID player, FactionId faction) {
        if (faction == FactionId.NONE)
            return false;
        if (faction.attacksEverything() || faction.attacksAllButOwn())
            return true;
        // Raiders count as hostile below 20 and others below -30. A raider at the -50 default is
        // hostile; a non-raider at exactly -30 is not.
        return getPlayerReputation(player, faction) < (faction.isRaider() ? RAIDER_HOSTILE_REP : HOSTILE_REP);
    }

    public int getPlayerReputation(UUID player, FactionId faction) {
        if (faction == FactionId.NONE || player == null)
            return 0;
        if (isSharedPlayerRow(faction)) return 0;
        // The war override comes before the leader lookup and applies to every player.
        if (empireAtWar && faction == FactionId.SECOND_EMPIRE) return -100;
        // A member reads the stored reputation of its leader.
        UUID effective = effectiveRepOwner(player);
        if (faction == FactionId.SECOND_EMPIRE && empireEnemies.contains(effective)) {
            return -100;
        }
        // computeIfAbsent stores a fresh map for an unseen owner, so even a read adds an entry.
        // The save is not marked dirty here.
        return Math.min(FactionDoctrine.relationCap(faction),
                playerReps.computeIfAbsent(effective, u -> newPlayerReps())
                        .getOrDefault(faction, 0));
    }

    public void changePlayerReputation(UUID player, FactionId faction, int delta) {
        if (faction == FactionId.NONE || player == null)
            return;
        if (isSharedPlayerRow(faction)) return;
        UUID effective = effectiveRepOwner(player);
        PolityRef pp = PolityRef.player(effective), pn = PolityRef.npc(faction);
        // Trust is keyed by the effective owner, so a member's change lands on its leader's trust.
        changeTrust(pp, pn, delta);
        EnumMap<FactionId, Integer> m = playerReps.computeIfAbsent(effective, u -> newPlayerReps());
        // Gains go through trust only; the stored value is left to the daily drift.
        if (delta > 0) {
            // A gain only changes trust; the daily drift later moves the stored value toward the
            // new target. putIfAbsent records the baseline on first contact so the drift has a
            // cell to move, since dailyDrift only visits stored cells.
            m.putIfAbsent(faction, playerBaseline(faction));   // first contact → baseline
            return;
        }
        Treaties.noteHostile(effective, faction);
        // Losses apply at once with no daily cap: a raider at -50 taking -20 goes to -70, and its
        // trust drops by 20 as well.
        int current = m.getOrDefault(faction, 0);
        int next = Math.max(-100,
                Math.min(FactionDoctrine.relationCap(faction),
                        current + delta));
        m.put(faction, next);
        m_77762_();
    }

    /**
     * Delete the PLAYER cells from every stored reputation map.
     * Returns the number of maps that held a cell.
     */
    public int purgeSharedPlayerRow() {
        int touched = 0;
        for (EnumMap<FactionId, Integer> m : playerReps.values()) {
            if (m.remove(FactionId.PLAYER) != null) touched++;
        }
        if (touched > 0) m_77762_();
        return touched;
    }

    /** Move reputation, stances and trust from one player id to another. */
    public void transferPlayerReputation(UUID from, UUID to) {
        if (from.equals(to)) return;
        // `to` is emptied first, so it ends up with exactly from's map, or none if from had none.
        EnumMap<FactionId, Integer> reps = playerReps.remove(from);
        playerReps.remove(to);
        if (reps != null) playerReps.put(to, reps);
        PolityRef pf = PolityRef.player(from), pt = PolityRef.player(to);
        stances.rekey(from, to);
        // Clears `to`'s trust before the rekey, so from's rows replace rather than merge.
        trust.removeAll(pt);
        trust.rekey(pf, pt);
        // Today's gain counters follow the id; then the old id's counters are dropped.
        trustToday.copyRowsAtLeast(pf, pt);
        trustToday.removeAll(pf);
        m_77762_();
    }

    /** Snapshot of a player's stored reputation values, keyed by faction name. */
    public CompoundTag exportPlayerReputation(UUID player) {
        CompoundTag out = new CompoundTag();
        // Reads the id as given, not the effective owner. A player with no map exports an empty
        // tag.
        EnumMap<FactionId, Integer> m = playerReps.get(player);
        if (m != null) m.forEach((f, v) -> out.m_128405_(f.name(), v));
        return out;
    }

    public void importPlayerReputation(UUID player, CompoundTag tag) {
        // Starts from the raider defaults, so raiders missing from the tag get -50. The whole map
        // replaces any existing one, and names that valueOf rejects are skipped.
        EnumMap<FactionId, Integer> m = newPlayerReps();
        for (String k : tag.m_128431_()) {
            try { m.put(FactionId.valueOf(k), tag.m_128451_(k)); } catch (IllegalArgumentException ignored) {}
        }
        playerReps.put(player, m);
        // Imported values become trust relative to the baseline.
        PolityRef pp = PolityRef.player(player);
        // Trust is rewritten for every faction in the map. A raider at its default gives 0, which
        // removes its trust entry. Factions absent from the map keep their trust.
        m.forEach((f, v) -> { if (f != FactionId.NONE && !isSharedPlayerRow(f)) putTrust(pp, PolityRef.npc(f), v - playerBaseline(f)); });
        m_77762_();
    }

    /** Drop the player's reputation map, stances, trust and daily trust gain. */
    public void clearPlayerReputation(UUID player) {
        PolityRef p = PolityRef.player(player);
        // |= does not short-circuit, so every table is cleared even after an earlier one reported
        // a removal.
        boolean any = playerReps.remove(player) != null;
        any |= stances.removeAll(player);
        any |= trust.removeAll(p);
        any |= trustToday.removeAll(p);
        if (any) m_77762_();
    }

    /** Leader whose standing the player inherits; the player itself when no server is running. */
    private static UUID effectiveRepOwner(UUID player) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return player;
        return PlayerFactionData.get(server.m_129783_()).leaderOf(player);
    }

    /**
     * Copy the leader's current standing and trust onto the player's own entry.
     */
    public void freezePersonalReputation(UUID player, UUID leader) {
        EnumMap<FactionId, Integer> leaderReps = playerReps.get(leader);
        // A copy, so later changes to the leader or member do not show in the other. With no
        // leader map, the member gets fresh defaults.
        playerReps.put(player, leaderReps != null
                ? new EnumMap<>(leaderReps) : newPlayerReps());
        PolityRef l = PolityRef.player(leader), p = PolityRef.player(player);
        // The member's own trust is dropped before the leader's rows are copied in.
        trust.removeAll(p);
        trust.copyRows(l, p);
        trustToday.copyRowsAtLeast(l, p);
        m_77762_();
    }

    /**
     * A raid declared against a faction sets the declarer's standing with it to
     * -100 and records the war with the treaty system.
     */
    public void declareRaidWar(UUID raider, FactionId target) {
        if (target == FactionId.NONE || target == FactionId.PLAYER) return;
        if (raider != null) {
            // setPlayerReputation resolves the leader itself. Trust becomes -100 minus the
            // baseline: -100 for a non-raider, -50 for a raider.
            setPlayerReputation(raider, target, -100);
            Treaties.noteHostile(effectiveRepOwner(raider), target);
        }
        if (raider != null) Treaties.onWar(effectiveRepOwner(raider), target);
    }

    /**
     * A settled debt grants trust, but only while the player's standing with the
     * faction is negative.
     */
    static final int DEBT_SETTLED_TRUST = 20;

    public void settleDebt(UUID player, FactionId faction) {
        if (faction == FactionId.NONE || faction == FactionId.PLAYER || player == null) return;
        // Reads the effective standing, so an empire war or enemy entry at -100 also qualifies.
        // The daily cap still applies, so at most 4 of the 20 lands per day.
        if (getPlayerReputation(player, faction) >= 0) return;
        changeTrust(PolityRef.player(effectiveRepOwner(player)), PolityRef.npc(faction), DEBT_SETTLED_TRUST);
    }

    public void setPlayerReputation(UUID player, FactionId faction, int value) {
        if (faction == FactionId.NONE || player == null)
            return;
        if (isSharedPlayerRow(faction)) return;
        UUID effective = effectiveRepOwner(player);
        int v = Math.max(-100,
                Math.min(FactionDoctrine.relationCap(faction),
                        value));
        playerReps.computeIfAbsent(effective, u -> newPlayerReps()).put(faction, v);
        // Trust holds the deviation from the baseline.
        putTrust(PolityRef.player(effective), PolityRef.npc(faction), v - playerBaseline(faction));
        m_77762_();
    }

    // ── Unified relation view over PolityRef pairs ──

    /** NPC↔NPC reads the matrix, player↔NPC the player's reputation, player↔player the stance. */
    public int relation(PolityRef a, PolityRef b) {
        if (a.isNone() || b.isNone())
            return 0;
        if (a.equals(b))
            return 100;
        if (a.isNpc() && b.isNpc())
            return getRelation(a.npc(), b.npc());
        if (a.isPlayer() && b.isNpc())
            return getPlayerReputation(a.player(), b.npc());
        if (b.isPlayer() && a.isNpc())
            return getPlayerReputation(b.player(), a.npc());
        return stanceValue(stances.of(a.player(), b.player()));
    }

    /** {@link PlayerStances.Stance} → relation value. */
    public static int stanceValue(PlayerStances.Stance s) {
        return switch (s) {
            case ENEMY -> -100;
            case NEUTRAL -> 0;
            case FRIEND -> 50;
        };
    }

    public void setRelation(PolityRef a, PolityRef b, int value) {
        if (a.isNone() || b.isNone() || a.equals(b)) return;
        if (a.isNpc() && b.isNpc()) setRelation(a.npc(), b.npc(), value);
        else if (a.isPlayer() && b.isNpc()) setPlayerReputation(a.player(), b.npc(), value);
        else if (b.isPlayer() && a.isNpc()) setPlayerReputation(b.player(), a.npc(), value);
        // player↔player pairs are not written here.
    }

    /** Apply a relation delta; player↔NPC goes through {@link #changePlayerReputation}. */
    public void changeRelation(PolityRef a, PolityRef b, int delta) {
        if (delta == 0) return;
        if (a.isPlayer() && b.isNpc()) changePlayerReputation(a.player(), b.npc(), delta);
        else if (b.isPlayer() && a.isNpc()) changePlayerReputation(b.player(), a.npc(), delta);
        else setRelation(a, b, relation(a, b) + delta);
    }

    public PlayerStances stances() { return stances; }

    /** Set the player↔player stance. */
    public PlayerStances.Change setStance(UUID fromRoot, UUID toRoot, PlayerStances.Stance s, long now) {
        PlayerStances.Change c = stances.set(fromRoot, toRoot, s, now);
        m_77762_();
        return c;
    }

    // ── Trust ──

    public int trust(PolityRef a, PolityRef b) {
        if (a.isNone() || b.isNone()) return 0;
        if (a.equals(b)) return 100;
        if (a.isPlayer() && b.isPlayer()) return 0;   // no trust between players
        return trust.get(a, b, 0);
    }

    /** Trust bands and daily gain caps: below 30 +4/day, 30-49 +2/day. */
    public static final int TRUST_BAND_LOW = 30;
    public static final int TRUST_BAND_HIGH = 50;
    public static final int TRUST_DAY_LOW = 4;
    public static final int TRUST_DAY_HIGH = 2;

    /** Remaining room for trust gain today: 4/day below 30, 2/day at 30-49,
     *  none at 50+, and never past the band ceiling (30 / 50). */
    public static int trustRoomToday(int trustNow, int gainedToday) {
        int cap = trustNow < TRUST_BAND_LOW ? TRUST_DAY_LOW
                : trustNow < TRUST_BAND_HIGH ? TRUST_DAY_HIGH : 0;
        int ceiling = trustNow < TRUST_BAND_LOW ? TRUST_BAND_LOW : TRUST_BAND_HIGH;
        // Worked numbers: trust 25 with nothing gained today gives min(4, 30-25) = 4. Trust 28
        // gives min(4, 2) = 2, and the next call sees trust 30 with 2 already gained, so min(2-2,
        // 20) = 0 for the rest of the day. Trust 50 or more always gives 0, and negative trust
        // still gets 4 a day.
        return Math.max(0, Math.min(cap - gainedToday, ceiling - trustNow));
    }

    /** Current real-world calendar day. */
    static long realDay() {
        // LocalDate.now() uses the system default time zone, so the day rolls at local midnight on
        // the server machine, independent of game time.
        return LocalDate.now().toEpochDay();
    }

    private void rollTrustDay() {
        long d = realDay();
        if (d != trustDay) {
            trustDay = d;
            // The whole table is replaced, so every pair gets a fresh daily cap at once. trustDay
            // is saved, so a restart on the same day keeps the counts.
            trustToday = new PairTable();
        }
    }

    /** Trust gained in the current real day. */
    public int trustGainedToday(PolityRef a, PolityRef b) {
        rollTrustDay();
        return trustToday.get(a, b, 0);
    }

    /**
     * Add trust. Gains are daily-capped; the result is clamped to -100..100 for
     * NPC↔NPC and -100..150 when a player is involved. Returns the applied delta.
     */
    public int changeTrust(PolityRef a, PolityRef b, int delta) {
        if (a.isNone() || b.isNone() || a.equals(b) || delta == 0) return 0;
        if (a.isPlayer() && b.isPlayer()) return 0;
        int cur = trust.get(a, b, 0);
        if (delta > 0) {
            rollTrustDay();
            int got = trustToday.get(a, b, 0);
            // Gains are cut to the room left today. Losses skip this block and never reduce the
            // day's counter.
            delta = Math.min(delta, trustRoomToday(cur, got));
            if (delta <= 0) return 0;
            // The counter records the capped gain, before the range clamp below.
            trustToday.put(a, b, got + delta);
        }
        int v = Math.max(-100, Math.min((a.isPlayer() || b.isPlayer()) ? 150 : 100, cur + delta));
        // Zero entries are removed, so the table only holds nonzero trust.
        if (v == 0) trust.remove(a, b); else trust.put(a, b, v);
        m_77762_();
        // The applied change can be smaller than asked: trust -95 with delta -10 returns -5.
        return v - cur;
    }

    /** Write a trust value directly (clamped, no daily cap, no dirty mark). */
    private void putTrust(PolityRef a, PolityRef b, int v) {
        // The 150 ceiling leaves room for deviations from a raider baseline: if the cap allows it,
        // a raider reputation of 100 against the -50 baseline stores trust 150.
        v = Math.max(-100, Math.min((a.isPlayer() || b.isPlayer()) ? 150 : 100, v));
        if (v == 0) trust.remove(a, b); else trust.put(a, b, v);
    }

    /** Starting player standing toward a faction: raider default for raiders, 0 otherwise. */
    public static int playerBaseline(FactionId f) {
        return f.isRaider() ? raiderDefaultRep(f) : 0;
    }

    /**
     * The value player reputation drifts toward: baseline + trust + law bias,
     * clamped to -100..cap.
     */
    public int playerTarget(UUID player, FactionId f) {
        // Worked: a raider with trust 30 and law bias 5 gets -50 + 30 + 5 = -15.
        int t = playerBaseline(f)
                + trust(PolityRef.player(effectiveRepOwner(player)), PolityRef.npc(f))
                + lawLook(player, f);
        return Math.max(-100, Math.min(FactionDoctrine.relationCap(f), t));
    }

    // Law bias of faction F toward the player's polity; 0 without a server.
    private int lawLook(UUID player, FactionId f) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return 0;
        ServerLevel level = server.m_129783_();
        return LawLook.bias(level, f, Polity.of(level, player));
    }

    // A live treaty holds the drift floor at its signing threshold.
    private int treatyHold(UUID player, FactionId f) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return Integer.MIN_VALUE;
        ServerLevel level = server.m_129783_();
        Treaty t = Treaties.live(level, Polity.of(level, player), PolityRef.npc(f));
        // SIGN_AT is indexed by treaty type ordinal. MIN_VALUE means no floor, so the max() in
        // dailyDrift falls back to playerTarget.
        return t == null ? Integer.MIN_VALUE : Treaties.SIGN_AT[t.type.ordinal()];
    }

    /** One-step drift direction (+1 up / -1 down / 0 settled). */
    public static int driftStep(int current, int target) {
        return Integer.signum(target - current);
    }

    /**
     * Daily player↔NPC drift: move each stored reputation one step toward
     * {@link #playerTarget} (or the treaty floor, if higher). Runs once per game
     * day; the first call only records the day. Only players in {@code online}
     * are processed when it is non-null. Returns the number of cells moved.
     */
    public int dailyDrift(long gameTime, @Nullable Set<UUID> online) {
        // 24000 ticks per game day, so gameTime 50000 is day 2. Any different day, earlier or
        // later, counts as new.
        long day = gameTime / 24000L;
        if (day == lastDriftDay) return 0;
        boolean first = lastDriftDay < 0;
        lastDriftDay = day;
        // Marked dirty here so the recorded day and the in-place moves below are saved.
        m_77762_();
        // The first day seen only records the day and never moves anything.
        if (first) return 0;
        int moved = 0;
        for (Map.Entry<UUID, EnumMap<FactionId, Integer>> row : playerReps.entrySet()) {
            // Skipped rows do not catch up later; each call moves a cell one step at most.
            if (online != null && !online.contains(row.getKey())) continue;
            for (Map.Entry<FactionId, Integer> e : row.getValue().entrySet()) {
                FactionId f = e.getKey();
                if (f == FactionId.NONE || isSharedPlayerRow(f)
                        || f.isHidden()) continue;
                int cur = e.getValue();
                // A live treaty lifts the floor: target -40 with a signing threshold of 10 drifts
                // toward 10.
                int step = driftStep(cur, Math.max(playerTarget(row.getKey(), f),
                        treatyHold(row.getKey(), f)));
                if (step == 0) continue;
                e.setValue(Math.max(-100, Math.min(FactionDoctrine.relationCap(f), cur + step)));
                moved++;
            }
        }
        return moved;
    }

    /** Visit all trust entries of one polity. */
    public void forEachTrust(PolityRef who, BiConsumer<PolityRef, Integer> out) {
        trust.forEachOf(who, out);
    }

    /**
     * Apply a squad event between two factions, nudging their relationship.
     *
     * @param source   faction of the aggressor
     * @param target   faction of the defender
     * @param type     the squad event that triggered this change
     */
    public void applySquadEvent(FactionId source, FactionId target, SquadEventType type) {
        // Player pairs are left out; their standing moves through reputation and trust instead.
        if (source == FactionId.NONE || target == FactionId.NONE || source == target)
            return;
        if (involvesPlayer(source, target))
            return;
        if (source.isHidden() || target.isHidden())
            return;

        int current = storedRelation(source, target);
        // Clamped to ±100 only here; putSymmetric then applies the caps to the stored cell.
        int next = Math.max(-100, Math.min(100, current + type.getRelationDelta()));
        if (next == current)
            return;

        // 0 counts as not hostile. An event fires only when the sign side changes or the value
        // reaches ±100, unlike setRelation, which posts on every change.
        boolean wasHostile = current < 0;
        putSymmetric(source, target, next);
        m_77762_();

        AlviDor.LOGGER.debug("[FactionManager] SquadEvent {} | {} <-> {}: {} -> {}",
                type.name(), source.displayName(), target.displayName(), current, next);

        boolean nowHostile = next < 0;
        boolean atExtreme = next <= -100 || next >= 100;
        if (wasHostile != nowHostile || atExtreme) {
            MinecraftForge.EVENT_BUS.post(
                    new FactionRelationChangedEvent(source, target, current, next));
            AlviDor.LOGGER.info("[FactionManager] Threshold crossed: {} <-> {} is now {} ({})",
                    source.displayName(), target.displayName(), next,
                    nowHostile ? "HOSTILE" : "NEUTRAL/ALLIED");
        }
    }

    // ── Persistence ──────────────────────────────────────────────────────────

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag relTag = new CompoundTag();
        for (Map.Entry<FactionId, EnumMap<FactionId, Integer>> row : relations.entrySet()) {
            CompoundTag inner = new CompoundTag();
            for (var entry : row.getValue().entrySet()) {
                inner.m_128405_(entry.getKey().name(), entry.getValue());
            }
            relTag.m_128365_(row.getKey().name(), inner);
        }
        tag.m_128365_("Relations", relTag);

        CompoundTag perTag = new CompoundTag();
        for (Map.Entry<UUID, EnumMap<FactionId, Integer>> e : playerReps.entrySet()) {
            CompoundTag one = new CompoundTag();
            for (Map.Entry<FactionId, Integer> r : e.getValue().entrySet())
                one.m_128405_(r.getKey().name(), r.getValue());
            perTag.m_128365_(e.getKey().toString(), one);
        }
        tag.m_128365_("PlayerReps", perTag);
        if (!stances.isEmpty()) tag.m_128365_("Stances", stances.save());
        if (!trust.isEmpty()) tag.m_128365_("Trust", trust.save());
        // Always written true, because load has already run both migrations on this instance.
        tag.m_128379_(TRUST_SEEDED_TAG, true);   // trust retro-seed done
        // -1 is saved as is, keeping dailyDrift's first-call rule after a reload.
        tag.m_128356_("DriftDay", lastDriftDay);
        tag.m_128356_("TrustDay", trustDay);
        if (!trustToday.isEmpty()) tag.m_128365_("TrustToday", trustToday.save());
        tag.m_128379_(MIGRATION_TAG, true);   // raider-default migration done

        return tag;
    }

    public static FactionManager load(CompoundTag tag) {
        // The constructor seeds the defaults first, so saved cells overlay the seed. Any pair
        // missing from the save keeps its seeded value.
        FactionManager mgr = new FactionManager();
        if (tag.m_128441_("Relations")) {
            CompoundTag relTag = tag.m_128469_("Relations");
            for (String aName : relTag.m_128431_()) {
                FactionId a = FactionId.fromString(aName);
                if (a == FactionId.NONE)
                    continue;
                CompoundTag inner = relTag.m_128469_(aName);
                for (String bName : inner.m_128431_()) {
                    FactionId b = FactionId.fromString(bName);
                    if (b == FactionId.NONE)
                        continue;
                    // putSymmetric writes both directions, so whichever of the a→b and b→a cells
                    // is read last decides the pair. Values are clamped to the caps as they are
                    // now.
                    mgr.putSymmetric(a, b, inner.m_128451_(bName));
                }
            }
        }
        // Restore player↔NPC rows.
        if (tag.m_128441_("PlayerReps")) {
            CompoundTag perTag = tag.m_128469_("PlayerReps");
            for (String us : perTag.m_128431_()) {
                try {
                    // A malformed UUID key throws IllegalArgumentException, and only that entry is
                    // skipped.
                    UUID u = UUID.fromString(us);
                    CompoundTag one = perTag.m_128469_(us);
                    EnumMap<FactionId, Integer> map = new EnumMap<>(FactionId.class);
                    for (String fn : one.m_128431_()) {
                        FactionId f = FactionId.fromString(fn);
                        if (f != FactionId.NONE)
                            map.put(f, one.m_128451_(fn));
                    }
                    // Raiders missing from an older save get the current default.
                    backfillRaiderDefaults(map);
                    mgr.playerReps.put(u, map);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        mgr.stances = PlayerStances.read(tag, "Stances");
        mgr.trust = PairTable.read(tag, "Trust");
        mgr.lastDriftDay = tag.m_128441_("DriftDay") ? tag.m_128454_("DriftDay") : -1;
        mgr.trustDay = tag.m_128441_("TrustDay") ? tag.m_128454_("TrustDay") : -1;
        mgr.trustToday = PairTable.read(tag, "TrustToday");
        // Older save: replace legacy raider defaults with the current one, before trust is derived
        // from them.
        if (!tag.m_128471_(MIGRATION_TAG)) {
            mgr.migrateRaiderDefaults();
            mgr.m_77762_();
        }
        // Older save: derive trust from the stored reputations once.
        if (!tag.m_128471_(TRUST_SEEDED_TAG)) {
            mgr.seedTrustFromRelations();
            mgr.m_77762_();
        }
        return mgr;
    }

    // ── Private helpers ──────────────────────────────────────────────────────

    /** The stored relation for a pair with the read-time caps, ignoring the transient Empire override. */
    private int storedRelation(FactionId a, FactionId b) {
        EnumMap<FactionId, Integer> row = relations.get(a);
        int v = row != null ? row.getOrDefault(b, 0) : 0;
        // Read-time clamp: a pair can't be warmer than either side's cap allows.
        return Math.min(v, Math.min(FactionDoctrine.relationCap(a), FactionDoctrine.relationCap(b)));
    }

    /** Set value symmetrically {@code a→b} and {@code b→a}, clamped to -100..cap. */
    private void putSymmetric(FactionId a, FactionId b, int value) {
        // Writing both cells each time keeps relations[a][b] == relations[b][a]. computeIfAbsent
        // creates rows for factions skipped in initDefaults.
        int cap = Math.min(FactionDoctrine.relationCap(a), FactionDoctrine.relationCap(b));
        int clamped = Math.max(-100, Math.min(cap, value));
        relations.computeIfAbsent(a, k -> new EnumMap<>(FactionId.class)).put(b, clamped);
        relations.computeIfAbsent(b, k -> new EnumMap<>(FactionId.class)).put(a, clamped);
    }

}
