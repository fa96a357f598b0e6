package com.alvidor.skills;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/** per-player skill levels + xp, cached in memory and persisted in the player's
 * persistent nbt under a single ROOT_TAG compound (lvl_<SKILL> / xp_<SKILL>).
 */
public final class PlayerSkillState {
    private static final String ROOT_TAG = "alvidor_skills";
    /**
     * Both maps hold COUNT-long arrays indexed by ordinal. The arrays handed out are the live
     * cache, so writes land in them in place.
     */
    private static final ConcurrentHashMap<UUID, int[]>   LEVELS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, float[]> XP_MAP = new ConcurrentHashMap<>();

    private PlayerSkillState() {}

    /** level 0-100 (loads from nbt if not already cached). */
    public static int getLevel(Player player, KenshiSkill skill) {
        int[] arr = ensureLevels(player);
        return arr[skill.ordinal()];
    }

    /** xp within the current level bar (0+). */
    public static float getXp(Player player, KenshiSkill skill) {
        float[] arr = ensureXp(player);
        return arr[skill.ordinal()];
    }

    /** set level directly (clamped to 0..MAX_LEVEL), also saves to nbt instantly */
    public static void setLevel(Player player, KenshiSkill skill, int level) {
        int[] arr = ensureLevels(player);
        // E.g. 150 stores 100, and -3 stores 0.
        arr[skill.ordinal()] = Math.max(0, Math.min(SkillConfig.MAX_LEVEL, level));
        save(player);
    }

    /** set xp within the current level (clamped to 0+), also saves immediately. */
    public static void setXp(Player player, KenshiSkill skill, float xp) {
        float[] arr = ensureXp(player);
        // Not capped to the current bar; Skills.addXp is what turns surplus xp into levels.
        arr[skill.ordinal()] = Math.max(0f, xp);
        save(player);
    }

    /** remove cached data for a player. */
    public static void evict(UUID uuid) {
        // Only the cache goes. Every set already wrote nbt, so the next read reloads the same
        // values.
        LEVELS.remove(uuid);
        XP_MAP.remove(uuid);
    }

    // -------------------------------------------------------------------------
    // private
    // -------------------------------------------------------------------------

    private static int[] ensureLevels(Player player) {
        UUID id = player.m_20148_();
        // A miss on either map reloads both from nbt, replacing any array the other map held.
        if (!LEVELS.containsKey(id)) loadFromNbt(player);
        // After a load this just returns the array loadFromNbt stored.
        return LEVELS.computeIfAbsent(id, k -> new int[KenshiSkill.COUNT]);
    }

    private static float[] ensureXp(Player player) {
        UUID id = player.m_20148_();
        if (!XP_MAP.containsKey(id)) loadFromNbt(player);
        return XP_MAP.computeIfAbsent(id, k -> new float[KenshiSkill.COUNT]);
    }

    private static void loadFromNbt(Player player) {
        UUID id = player.m_20148_();
        CompoundTag root = player.getPersistentData().m_128469_(ROOT_TAG);

        int[] levels = new int[KenshiSkill.COUNT];
        float[] xp = new float[KenshiSkill.COUNT];

        for (KenshiSkill s : KenshiSkill.values()) {
            levels[s.ordinal()] = root.m_128451_("lvl_" + s.name());
            xp[s.ordinal()] = root.m_128457_("xp_" + s.name());
        }

        LEVELS.put(id, levels);
        XP_MAP.put(id, xp);
    }

    /** write current cache → the player's persistent nbt, as a single ROOT_TAG compound. */
    private static void save(Player player) {
        UUID id = player.m_20148_();

        int[] levels = LEVELS.getOrDefault(id, new int[KenshiSkill.COUNT]);
        float[] xp = XP_MAP.getOrDefault(id, new float[KenshiSkill.COUNT]);

        // A fresh compound replaces the whole ROOT_TAG entry, so each single set rewrites every
        // skill's lvl_ and xp_ keys.
        CompoundTag root = new CompoundTag();
        for (KenshiSkill s : KenshiSkill.values()) {
            root.m_128405_("lvl_" + s.name(), levels[s.ordinal()]);
            root.m_128350_("xp_" + s.name(), xp[s.ordinal()]);
        }

        player.getPersistentData().m_128365_(ROOT_TAG, root);
    }
}
