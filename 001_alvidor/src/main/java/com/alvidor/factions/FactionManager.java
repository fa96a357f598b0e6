package com.alvidor.factions;

import com.alvidor.AlviDor;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Holds the global inter-faction relation table and per-player
 * faction reputation.
 *
 * Inter-faction relations are symmetric, range -100 to 100.
 *
 * Thresholds:
 *   >= 20   — Ally
 *   0 to 19 — Neutral
 *   -1 to -60 — Enemy
 *   -61 and below — War
 */
public class FactionManager extends SavedData {

    /**
     * Saved data is looked up under this key, so changing it leaves existing saves unread and
     * starts from the seeded defaults.
     */
    private static final String SAVE_KEY = "kenshi_factions";

    /**
     * Every pair is stored in both directions by putSymmetric, and rows are created on demand, so
     * a row can exist for a faction that initDefaults skips up front.
     */
    private final EnumMap<FactionId, EnumMap<FactionId, Integer>> relations = new EnumMap<>(FactionId.class);

    /** Per-faction reputation, scoped per player UUID. */
    private final Map<UUID, EnumMap<FactionId, Integer>> playerReps = new HashMap<>();

    // ── Transient Empire-war override (not saved) ──
    // While set, every Second Empire pair reads as -100 (see empireOverride
    // below). The stored relation/playerReps tables are not touched by it.
    private transient boolean empireAtWar;

    /**
     * Not written by m_7176_, so a freshly loaded manager always starts with the war off.
     */
    public void setEmpireAtWar(boolean v) { this.empireAtWar = v; }

    // Leaders the Second Empire treats as enemies. Transient, never saved.
    private transient Set<UUID> empireEnemies = Set.of();

    /**
     * The set is kept as given and matched against the leader UUID that effectiveRepOwner returns,
     * not the raw player UUID.
     */
    public void setEmpireEnemies(Set<UUID> leaders) { this.empireEnemies = leaders; }

    private boolean empireOverride(FactionId a, FactionId b) {
        return empireAtWar && a != b
            && (a == FactionId.SECOND_EMPIRE || b == FactionId.SECOND_EMPIRE);
    }

    // ── Persistence ───────────────────────────────────────────────────────

    public static FactionManager get(ServerLevel level) {
        // Data is resolved through the level's server and keyed by SAVE_KEY; load runs when saved
        // data exists, the constructor otherwise.
        return level.m_7654_().m_129783_()
                    .m_8895_()
                    .m_164861_(FactionManager::load, FactionManager::new, SAVE_KEY);
    }

    /**
     * Package-private because load and Seed both need a seeded instance; load then overlays saved
     * values on top of these defaults.
     */
    FactionManager() {
        // Seed defaults to neutral (0) for most pairs, with a set of grudges.
        initDefaults();
    }

    private void initDefaults() {
        // Start with everything at neutral/0; only declare non-zero entries.
        for (FactionId f : FactionId.values()) {
            // NONE and hidden factions get no row here; getRelation reads a missing row as 0.
            if (f == FactionId.NONE || f.isHidden()) continue;
            relations.put(f, new EnumMap<>(FactionId.class));
        }

        // Skeleton Knights
        putSymmetric(FactionId.SKELETON_KNIGHTS, FactionId.HIVE_SWARM,      -10);
        putSymmetric(FactionId.SKELETON_KNIGHTS, FactionId.DUST_BANDITS,    -80);
        putSymmetric(FactionId.SKELETON_KNIGHTS, FactionId.TRADERS_GUILD,    30);
        putSymmetric(FactionId.SKELETON_KNIGHTS, FactionId.HOLY_NATION,    -100);

        // Hive Swarm
        putSymmetric(FactionId.HIVE_SWARM, FactionId.DUST_BANDITS,    -90);
        putSymmetric(FactionId.HIVE_SWARM, FactionId.TRADERS_GUILD,    10);
        putSymmetric(FactionId.HIVE_SWARM, FactionId.HOLY_NATION,     -70);

        // Dust Bandits
        putSymmetric(FactionId.DUST_BANDITS, FactionId.TRADERS_GUILD, -60);
        putSymmetric(FactionId.DUST_BANDITS, FactionId.HOLY_NATION,   -50);

        // Traders Guild
        putSymmetric(FactionId.TRADERS_GUILD, FactionId.HOLY_NATION,   20);

        // The Shek Kingdom
        putSymmetric(FactionId.SHEK_KINGDOM, FactionId.HOLY_NATION,   -60);
        putSymmetric(FactionId.SHEK_KINGDOM, FactionId.DUST_BANDITS,  -40);

        // Holy Nation Outlaws — permanent war with the Holy Nation
        putSymmetric(FactionId.HOLY_NATION_OUTLAWS, FactionId.HOLY_NATION, -100);

        // The Mongrel — war with Holy Nation & Hive, allied with the Guild
        putSymmetric(FactionId.MONGREL, FactionId.HOLY_NATION,    -100);
        putSymmetric(FactionId.MONGREL, FactionId.HIVE_SWARM,     -90);
        putSymmetric(FactionId.MONGREL, FactionId.TRADERS_GUILD,    100);

        putSymmetric(FactionId.HOLY_NATION,   FactionId.SHEK_KINGDOM, -100); // overrides the -60 above
        putSymmetric(FactionId.SOUTHERN_HIVE, FactionId.WESTERN_HIVE, -100);
        putSymmetric(FactionId.SOUTHERN_HIVE, FactionId.HIVE_SWARM,   -100);
        putSymmetric(FactionId.SLAVE_TRADERS, FactionId.MONGREL,      -100);
        putSymmetric(FactionId.DEADCAT,       FactionId.CANNIBALS,    -100);

        // ── Roaming faction seed ──────────────────────────────────────────
        // The Berserkers are at war with the core civs
        for (FactionId f : new FactionId[]{FactionId.HOLY_NATION, FactionId.SHEK_KINGDOM,
                                            FactionId.TRADERS_GUILD, FactionId.HOLY_NATION_OUTLAWS,
                                            FactionId.SLAVE_TRADERS, FactionId.DUST_BANDITS}) {
            // Order matters throughout: a later putSymmetric overwrites an earlier value for the
            // same pair in both directions.
            putSymmetric(FactionId.BERSERKERS, f, -100);
        }
        // Second Empire: at war with these factions
        for (FactionId f : new FactionId[]{FactionId.HOLY_NATION, FactionId.SHEK_KINGDOM,
                                            FactionId.TRADERS_GUILD, FactionId.SKELETON_KNIGHTS,
                                            FactionId.TRADE_NINJAS, FactionId.HOLY_NATION_OUTLAWS,
                                            FactionId.MONGREL}) {
            putSymmetric(FactionId.SECOND_EMPIRE, f, -100);
        }
        // United Cities
        putSymmetric(FactionId.UNITED_CITIES,     FactionId.TRADERS_GUILD,   -10);
        putSymmetric(FactionId.UNITED_CITIES,     FactionId.DUST_BANDITS,    -60);
        // Tech Hunters and Anti-Slavers
        putSymmetric(FactionId.HOLY_NATION,       FactionId.TECH_HUNTERS,    -60);
        putSymmetric(FactionId.ANTI_SLAVERS,      FactionId.SLAVE_TRADERS,  -100);
        putSymmetric(FactionId.ANTI_SLAVERS,      FactionId.DUST_BANDITS,    -40);
        // Crab Raiders: hostile to civilised society
        for (FactionId f : new FactionId[]{FactionId.HOLY_NATION, FactionId.SHEK_KINGDOM,
                                            FactionId.TRADERS_GUILD, FactionId.UNITED_CITIES,
                                            FactionId.TECH_HUNTERS, FactionId.SLAVE_TRADERS,
                                            FactionId.DEADCAT}) {
            putSymmetric(FactionId.CRAB_RAIDERS, f, -80);
        }
        // Roaming raider floor: each of these factions is hostile to all the core civs.
        for (FactionId f : new FactionId[]{
                FactionId.SKIN_BANDITS, FactionId.SKELETON_LEGION, FactionId.REBEL_FARMERS,
                FactionId.REAVERS, FactionId.BLACK_DRAGON_NINJAS, FactionId.YABUTA_OUTLAWS,
                FactionId.WHITE_EYEBROW_CLAN, FactionId.THRALL_MASTERS, FactionId.GORRILLO_BANDITS,
                FactionId.SWAMP_NINJAS, FactionId.SKELETON_BANDITS, FactionId.SCAVENGERS,
                FactionId.RED_SABRES, FactionId.MANHUNTERS, FactionId.HOUNDS, FactionId.GUTTERS,
                FactionId.GRAYFLAYERS, FactionId.FISHMEN, FactionId.BLACKSHIFTERS,
                FactionId.SAND_NINJAS, FactionId.BAND_OF_BONES, FactionId.BLACK_DOG,
                FactionId.BLOODRAIDERS}) {
            for (FactionId civ : new FactionId[]{FactionId.HOLY_NATION, FactionId.SHEK_KINGDOM,
                    FactionId.UNITED_CITIES, FactionId.TRADERS_GUILD}) {
                putSymmetric(f, civ, -70);
    }
        }
        putSymmetric(FactionId.KRALS_CHOSEN,       FactionId.SHEK_KINGDOM, -100);
        putSymmetric(FactionId.CANNIBAL_HUNTERS,   FactionId.CANNIBALS,    -100);
        putSymmetric(FactionId.THRALL_MASTERS,     FactionId.ANTI_SLAVERS, -100);
        // Bounty Hunters — rivals of the Dust Bandits
        putSymmetric(FactionId.BOUNTY_HUNTERS,     FactionId.DUST_BANDITS, -40);
        // United Heroes League
        for (FactionId f : new FactionId[]{
                FactionId.DUST_BANDITS, FactionId.BERSERKERS,
                FactionId.CANNIBALS, FactionId.SECOND_EMPIRE}) {
            putSymmetric(FactionId.UNITED_HEROES_LEAGUE, f, -60);
        }
        // Mercenary Guild
        putSymmetric(FactionId.MERCENARY_GUILD, FactionId.TRADERS_GUILD, 10);
        // Cannibals
        putSymmetric(FactionId.CANNIBALS,          FactionId.SKELETON_KNIGHTS, -60);
        putSymmetric(FactionId.CANNIBALS,          FactionId.SECOND_EMPIRE,    -60);
        // Southern Hive
        putSymmetric(FactionId.SOUTHERN_HIVE,      FactionId.SKELETON_KNIGHTS, -60);
        putSymmetric(FactionId.SOUTHERN_HIVE,      FactionId.SECOND_EMPIRE,    -60);
        // Fogmen: at war with every faction except the player
        for (FactionId f : FactionId.values()) {
            if (f != FactionId.NONE && f != FactionId.PLAYER && f != FactionId.FOGMEN) {
                // This loop includes hidden factions and overwrites every earlier Fogmen pair with
                // -100; only the PLAYER pair is left for the raider pass below.
                putSymmetric(FactionId.FOGMEN, f, -100);
            }
        }
        // Trade Ninjas
        putSymmetric(FactionId.TRADE_NINJAS, FactionId.TRADERS_GUILD,  60);
        putSymmetric(FactionId.TRADE_NINJAS, FactionId.DUST_BANDITS,  -50);
        putSymmetric(FactionId.HOLY_NATION_OUTLAWS, FactionId.DUST_BANDITS, -60);
        putSymmetric(FactionId.MONGREL, FactionId.DUST_BANDITS, -40);
        putSymmetric(FactionId.SHEK_KINGDOM, FactionId.TRADERS_GUILD, 10);
        // Valkyries
        putSymmetric(FactionId.VALKYRIES,           FactionId.CANNIBALS,   -100);
        putSymmetric(FactionId.VALKYRIES,           FactionId.TECH_HUNTERS, 60);

        // Every raider without a player relation gets the raider default.
        for (FactionId f : FactionId.values()) {
            // This must run last: it fills only raider-player pairs still reading 0, so a player
            // relation authored above is kept.
            if (f.isRaider() && getRelation(f, FactionId.PLAYER) == 0) {
                putSymmetric(f, FactionId.PLAYER, raiderDefaultRep(f));
            }
        }
    }

    /** The default reputation every raider faction starts at with the player. */
    private static int raiderDefaultRep(FactionId f) {
        // Returns -50 for every faction.
        return -50;
    }

    /**
     * The per-kind raider defaults used by saves written before the
     * RaiderDefaults50 flag existed. The migration below rewrites exact
     * matches only, so a value that has since moved off the old default is kept.
     */
    private static int legacyRaiderDefaultRep(FactionId f) {
        // Example: a Dust Bandits value of exactly -10 is rewritten to -50, while -15 is kept.
        return switch (f) {
            case DUST_BANDITS                                 -> -10;
            case SOUTHERN_HIVE, FOGMEN                        -> -50;
            case CRAB_RAIDERS                                 -> 0;
            default                                           -> -100;
        };
    }

    /**
     * Converts every raider player-row that still carries the old legacy
     * default to the current default. Gated by RaiderDefaults50 in load();
     * only rows matching the old constant are touched.
     */
    private void migrateRaiderDefaults() {
        for (FactionId f : FactionId.values()) {
            if (!f.isRaider()) continue;
            int legacy = legacyRaiderDefaultRep(f);
            // With a legacy of 0, an unset Crab Raiders player relation also matches and is set to
            // -50.
            if (getRelation(f, FactionId.PLAYER) == legacy) {
                putSymmetric(f, FactionId.PLAYER, raiderDefaultRep(f));
            }
            // In load these rows have already been backfilled, so entries that were missing
            // already hold -50 and never match a legacy value other than -50.
            for (EnumMap<FactionId, Integer> m : playerReps.values()) {
                if (m.getOrDefault(f, 0) == legacy) m.put(f, raiderDefaultRep(f));
            }
        }
    }

    // ── Inter-faction relation queries ────────────────────────────────────

    /** Returns the current relation value (-100..100), defaulting to 0 for unspecified pairs. */
    public int getRelation(FactionId a, FactionId b) {
        // Check order matters: NONE reads 0 before the self check, and a faction always reads 100
        // with itself, even during the Empire war.
        if (a == FactionId.NONE || b == FactionId.NONE) return 0;
        if (a == b) return 100;
        if (empireOverride(a, b)) return -100;
        EnumMap<FactionId, Integer> row = relations.get(a);
        return row != null ? row.getOrDefault(b, 0) : 0;
    }

    /**
     * Sets a relation value and fires FactionRelationChangedEvent.
     * Hidden factions are silently ignored.
     */
    public void setRelation(FactionId a, FactionId b, int value) {
        // Unlike applySquadEvent, hidden factions are filtered here.
        if (a.isHidden() || b.isHidden()) return;
        int clamped = Math.max(-100, Math.min(100, value));
        // The old value is read through the Empire override, so during the war it can differ from
        // the stored value.
        int old = getRelation(a, b);
        putSymmetric(a, b, clamped);
        // The save is marked dirty and the event fires even when the clamped value equals the old
        // one.
        m_77762_();
        MinecraftForge.EVENT_BUS.post(
                new FactionRelationChangedEvent(a, b, old, clamped));
        AlviDor.LOGGER.info("[FactionManager] {} ↔ {}: {} → {}",
            a.displayName(), b.displayName(), old, clamped);
    }

    /** All inter-faction relations drift one point toward their authored
     *  baseline per call. Pairs involving the player are exempt. */
    public void weeklyCooldown() {
        // Collect targets first; setRelation writes into the maps being iterated.
        List<FactionId[]> pairs = new ArrayList<>();
        for (Map.Entry<FactionId, EnumMap<FactionId, Integer>> rowE : relations.entrySet()) {
            FactionId a = rowE.getKey();
            for (Map.Entry<FactionId, Integer> colE : rowE.getValue().entrySet()) {
                FactionId b = colE.getKey();
                // Skips the mirrored copy of each pair and the self entry.
                if (a.ordinal() >= b.ordinal()) continue;      // each pair once
                if (involvesPlayer(a, b)) continue;
                // Compares the stored value, not the override-adjusted read.
                if (colE.getValue() == baselineRelation(a, b)) continue;
                pairs.add(new FactionId[]{a, b});
            }
        }
        // Drift one point toward the authored baseline in either direction.
        for (FactionId[] p : pairs) {
            int cur = storedRelation(p[0], p[1]);
            int base = baselineRelation(p[0], p[1]);
            // Example: -40 with a baseline of -60 becomes -41; 5 with a baseline of 0 becomes 4.
            setRelation(p[0], p[1], cur < base ? cur + 1 : cur - 1);
        }
    }

    /** Lazily built, unsaved instance holding the authored default table. */
    private static final class Seed {
        /**
         * Built once, on the first baselineRelation call. It never loads saved data and its Empire
         * war flag stays false, so baselines are always the authored table.
         */
        static final FactionManager TABLE = new FactionManager();
    }

    /** The authored baseline relation for a pair, read from the default table. Symmetric. */
    static int baselineRelation(FactionId a, FactionId b) {
        return Seed.TABLE.getRelation(a, b);
    }

    /**
     * Reapplies the authored baseline for every non-zero pair involving
     * {@code f}. Returns the number of pairs written and marks the save dirty
     * when it wrote anything; does not fire FactionRelationChangedEvent.
     */
    public int backfillFaction(FactionId f) {
        // Unlike reseedRelations, pairs whose baseline is 0 are never written, so a pair that
        // moved off 0 keeps its value.
        if (f == FactionId.NONE || f == FactionId.PLAYER || f.isHidden()) return 0;
        int n = 0;
        for (FactionId b : FactionId.values()) {
            if (b == f || b == FactionId.NONE || b == FactionId.PLAYER || b.isHidden()) continue;
            int seed = baselineRelation(f, b);
            if (seed != 0 && getRelation(f, b) != seed) { putSymmetric(f, b, seed); n++; }
        }
        if (n > 0) m_77762_();
        return n;
    }

    /**
     * Resets every non-player pair that differs from the authored baseline,
     * routed through setRelation. Returns the number of pairs changed.
     */
    public int reseedRelations() {
        int changed = 0;
        for (FactionId a : FactionId.values()) {
            if (a == FactionId.NONE || a == FactionId.PLAYER || a.isHidden()) continue;
            for (FactionId b : FactionId.values()) {
                // The ordinal test visits each unordered pair once; zero baselines are restored
                // too, and each change fires an event through setRelation.
                if (b.ordinal() <= a.ordinal()
                        || b == FactionId.NONE || b == FactionId.PLAYER || b.isHidden()) continue;
                int seed = baselineRelation(a, b);
                if (getRelation(a, b) != seed) { setRelation(a, b, seed); changed++; }
            }
        }
        return changed;
    }

    private static boolean involvesPlayer(FactionId a, FactionId b) {
        return a == FactionId.PLAYER || b == FactionId.PLAYER;
    }

    // ── Tier helpers ─────────────────────────────────────────────────────

    public enum RelationTier { WAR, ENEMY, NEUTRAL, ALLY }

    /**
     * Boundaries: 20 is Ally, 0 to 19 Neutral, -1 to -60 Enemy, -61 and below War.
     */
    public static RelationTier relationTier(int relation) {
        if (relation >= 20)  return RelationTier.ALLY;
        if (relation >= 0)   return RelationTier.NEUTRAL;
        if (relation >= -60) return RelationTier.ENEMY;
        return RelationTier.WAR;
    }

    /** True if the relation between {@code a} and {@code b} is Enemy or War. */
    public boolean areHostile(FactionId a, FactionId b) {
        // A pair involving NONE reads 0, so it is never hostile; a faction is always allied with
        // itself.
        RelationTier t = relationTier(getRelation(a, b));
        return t == RelationTier.ENEMY || t == RelationTier.WAR;
    }

    public boolean areAllied(FactionId a, FactionId b) {
        return relationTier(getRelation(a, b)) == RelationTier.ALLY;
    }

    // ── Per-player faction reputation ────────────────────────────────────

    // The shared PLAYER faction never carries a per-player reputation: reads
    // return 0 and writes are ignored.
    private static boolean isSharedPlayerRow(FactionId faction) {
        return faction == FactionId.PLAYER;
    }

    /** Creates a fresh per-player row with every raider default pre-filled. */
    private static EnumMap<FactionId, Integer> newPlayerReps() {
        EnumMap<FactionId, Integer> m = new EnumMap<>(FactionId.class);
        backfillRaiderDefaults(m);
        return m;
    }

    /** Fills in the raider defaults missing from a row without overwriting
     *  existing values. Runs on creation and on load. */
    private static void backfillRaiderDefaults(EnumMap<FactionId, Integer> m) {
        for (FactionId f : FactionId.values()) {
            if (f.isRaider() && !m.containsKey(f)) m.put(f, raiderDefaultRep(f));
        }
    }

    /**
     * Returns the player's reputation with the given faction. Range -100..100.
     * The shared player row always reads 0. The Second Empire reads -100 while
     * the Empire is at war or when the player's leader is an Empire enemy.
     */
    public int getPlayerReputation(UUID playerId, FactionId faction) {
        // The war check runs before the leader lookup, so it applies to every player.
        if (faction == FactionId.NONE || playerId == null) return 0;
        if (isSharedPlayerRow(faction)) return 0;
        // Transient override; the stored per-player rows are left untouched.
        if (empireAtWar && faction == FactionId.SECOND_EMPIRE) return -100;
        // Reputation is read through the player's leader.
        UUID effective = effectiveRepOwner(playerId);
        if (faction == FactionId.SECOND_EMPIRE && empireEnemies.contains(effective)) return -100;
        // A read can create and store a row without marking the save dirty; the row is only
        // written by a later save.
        return playerReps.computeIfAbsent(effective, u -> newPlayerReps())
                         .getOrDefault(faction, 0);
    }

    /** The row an actor reads and writes through: their leader's. Without a
     *  running server it falls back to the actor's own row. */
    private static UUID effectiveRepOwner(UUID player) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Without a server, for example while Seed builds the table, reads and writes use the
        // actor's own row.
        if (server == null) return player;
        return PlayerFactionData.get(server.m_129783_()).leaderOf(player);
    }

    /** Adjusts the player's reputation with the given faction by {@code delta}.
     *  No-op for the shared player row. */
    public void changePlayerReputation(UUID playerId, FactionId faction, int delta) {
        if (faction == FactionId.NONE || playerId == null) return;
        if (isSharedPlayerRow(faction)) return;
        // Write to the same row the read uses.
        UUID effective = effectiveRepOwner(playerId);
        EnumMap<FactionId, Integer> m = playerReps.computeIfAbsent(
            effective, u -> newPlayerReps());
        int current = m.getOrDefault(faction, 0);
        // Example: -90 with a delta of -30 clamps to -100. A faction missing from the row counts
        // as 0. No Empire override applies here, so Second Empire changes accumulate in the stored
        // row while reads show -100.
        int next = Math.max(-100, Math.min(100, current + delta));
        m.put(faction, next);
        m_77762_();
    }

    /**
     * Removes the shared PLAYER column from every per-player rep map.
     * @return number of player rows that had the column removed
     */
    public int purgeSharedPlayerRow() {
        int touched = 0;
        for (EnumMap<FactionId, Integer> m : playerReps.values()) {
            // Writes to PLAYER are ignored, so any entry removed here came from loaded data.
            if (m.remove(FactionId.PLAYER) != null) touched++;
        }
        if (touched > 0) m_77762_();
        return touched;
    }

    /**
     * Moves a player's faction reputation table to another UUID. An existing
     * destination row is replaced; nothing moves if the source has no row.
     */
    public void transferPlayerReputation(UUID from, UUID to) {
        // Unlike the reputation getters and setters, this works on raw UUIDs, not the leader's
        // row. The save is marked dirty even when nothing moved.
        EnumMap<FactionId, Integer> reps = playerReps.remove(from);
        if (reps != null) playerReps.put(to, reps);
        m_77762_();
    }

    /** Removes a player's reputation row. */
    public void clearPlayerReputation(UUID playerId) {
        if (playerReps.remove(playerId) != null) m_77762_();
    }

    /**
     * Seeds a player's own row with a copy of the leader's current row, or a
     * fresh row if the leader has none. No live link remains afterwards.
     */
    public void freezePersonalReputation(UUID player, UUID leader) {
        EnumMap<FactionId, Integer> leaderReps = playerReps.get(leader);
        // The copy means later changes to the leader's row do not reach this player's row.
        playerReps.put(player, leaderReps != null
            ? new EnumMap<>(leaderReps) : newPlayerReps());
        m_77762_();
    }

    /**
     * A raid declares war: the raider's reputation with the target drops to
     * -100, and every faction at 100 with the target costs the raider 30.
     */
    public void declareRaidWar(UUID raider, FactionId target) {
        if (target == FactionId.NONE || target == FactionId.PLAYER) return;
        // This write and the changes below land on the raider's leader row.
        if (raider != null) setPlayerReputation(raider, target, -100);
        for (FactionId ally : FactionId.values()) {
            if (ally == FactionId.NONE || ally == target || ally == FactionId.PLAYER) continue;
            // Only relations of exactly 100 count, since stored values are clamped. Example:
            // raiding the Traders Guild costs the raider 30 with the Mongrel.
            if (getRelation(target, ally) >= 100 && raider != null) {
                changePlayerReputation(raider, ally, -30);
            }
        }
    }

    /**
     * Settling a debt raises a negative reputation by 40, never above 0.
     * A non-negative reputation is left alone.
     */
    public void settleDebt(UUID player, FactionId faction) {
        if (faction == FactionId.NONE || faction == FactionId.PLAYER || player == null) return;
        // This read includes the Empire override, so during the war -100 is read and -60 is
        // written to the stored row.
        int rep = getPlayerReputation(player, faction);
        if (rep >= 0) return;
        // Example: -70 becomes -30; -25 becomes 0, not 15.
        setPlayerReputation(player, faction, Math.min(0, rep + 40));
    }

    public void setPlayerReputation(UUID playerId, FactionId faction, int value) {
        if (faction == FactionId.NONE || playerId == null) return;
        if (isSharedPlayerRow(faction)) return;
        // Write to the same row the read uses.
        UUID effective = effectiveRepOwner(playerId);
        playerReps.computeIfAbsent(effective, u -> newPlayerReps())
            .put(faction, Math.max(-100, Math.min(100, value)));
        m_77762_();
    }

    // ── Squad-event modifier ─────────────────────────────────────────────

    /**
     * Applies a squad event's relation delta between two different factions.
     *
     * <p>FactionRelationChangedEvent is only fired when the relation changes
     * sign (hostile vs. not) or ends at an extreme ({@code <= -100} or
     * {@code >= 100}). Pairs involving the player are ignored.</p>
     */
    public void applySquadEvent(FactionId source, FactionId target, SquadEventType type) {
        if (source == FactionId.NONE || target == FactionId.NONE || source == target) return;
        if (involvesPlayer(source, target)) return;

        int current = storedRelation(source, target);
        // Example: -3 with a delta of +5 becomes 2 and fires the event; 40 with +10 becomes 50
        // silently.
        int next = Math.max(-100, Math.min(100, current + type.getRelationDelta()));
        // Returns without marking dirty when clamping leaves the value unchanged, for example -100
        // with a negative delta.
        if (next == current) return;

        // Hostility here is sign-based: -1 counts as hostile, though it is only the Enemy tier.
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

    // ── NBT read/write ────────────────────────────────────────────────────

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Inter-faction table
        CompoundTag relTag = new CompoundTag();
        for (Map.Entry<FactionId, EnumMap<FactionId, Integer>> row : relations.entrySet()) {
            CompoundTag inner = new CompoundTag();
            for (Map.Entry<FactionId, Integer> entry : row.getValue().entrySet()) {
                // Keys are enum constant names, so renaming a constant drops its stored values on
                // the next load.
                inner.m_128405_(entry.getKey().name(), entry.getValue());
            }
            relTag.m_128365_(row.getKey().name(), inner);
        }
        tag.m_128365_("Relations", relTag);

        // Per-player reps
        CompoundTag perTag = new CompoundTag();
        for (Map.Entry<UUID, EnumMap<FactionId, Integer>> e : playerReps.entrySet()) {
            CompoundTag one = new CompoundTag();
            for (Map.Entry<FactionId, Integer> r : e.getValue().entrySet()) {
                one.m_128405_(r.getKey().name(), r.getValue());
            }
            perTag.m_128365_(e.getKey().toString(), one);
        }
        tag.m_128365_("PlayerReps", perTag);

        // Marks the save as already migrated to the current raider defaults.
        tag.m_128379_("RaiderDefaults50", true);
        return tag;
    }

    public static FactionManager load(CompoundTag tag) {
        // The constructor seeds the defaults first, so pairs missing from the save keep their
        // authored value; a newly seeded pair appears in older saves.
        FactionManager mgr = new FactionManager();

        // Restore inter-faction relations (overrides defaults)
        if (tag.m_128441_("Relations")) {
            CompoundTag relTag = tag.m_128469_("Relations");
            for (String aName : relTag.m_128431_()) {
                FactionId a = FactionId.fromString(aName);
                if (a == FactionId.NONE) continue;
                CompoundTag inner = relTag.m_128469_(aName);
                for (String bName : inner.m_128431_()) {
                    FactionId b = FactionId.fromString(bName);
                    if (b == FactionId.NONE) continue;
                    // Each pair is saved in both directions; putSymmetric re-clamps and mirrors
                    // it, so both copies end equal.
                    mgr.putSymmetric(a, b, inner.m_128451_(bName));
                }
            }
        }

        // Load per-player reps
        if (tag.m_128441_("PlayerReps")) {
            CompoundTag perTag = tag.m_128469_("PlayerReps");
            for (String us : perTag.m_128431_()) {
                try {
                    // An entry whose key is not a valid UUID is skipped; the others still load.
                    UUID u = UUID.fromString(us);
                    CompoundTag one = perTag.m_128469_(us);
                    EnumMap<FactionId, Integer> map = new EnumMap<>(FactionId.class);
                    for (String fn : one.m_128431_()) {
                        FactionId f = FactionId.fromString(fn);
                        if (f == FactionId.NONE) continue;
                        map.put(f, one.m_128451_(fn));
                    }
                    // Runs before the migration, so rows from older saves gain raider entries at
                    // the current default.
                    backfillRaiderDefaults(map);
                    mgr.playerReps.put(u, map);
                } catch (IllegalArgumentException ignored) {}
            }
        }

        // One-shot migration for saves written without the flag: runs after
        // the tables are restored, and the next save stamps the flag.
        if (!tag.m_128471_("RaiderDefaults50")) {
            mgr.migrateRaiderDefaults();
            // Marks the save dirty so the next write stamps the flag and the migration does not
            // repeat.
            mgr.m_77762_();
        }

        return mgr;
    }

    // ── Private helpers ───────────────────────────────────────────────────

    /** The stored relation for a pair, ignoring the transient Empire override. */
    private int storedRelation(FactionId a, FactionId b) {
        EnumMap<FactionId, Integer> row = relations.get(a);
        return row != null ? row.getOrDefault(b, 0) : 0;
    }

    private void putSymmetric(FactionId a, FactionId b, int value) {
        // Self pairs are stored too, but getRelation returns 100 for them before reading the
        // table.
        int clamped = Math.max(-100, Math.min(100, value));
        relations.computeIfAbsent(a, k -> new EnumMap<>(FactionId.class)).put(b, clamped);
        relations.computeIfAbsent(b, k -> new EnumMap<>(FactionId.class)).put(a, clamped);
    }
}
