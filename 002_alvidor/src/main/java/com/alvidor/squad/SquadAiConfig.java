package com.alvidor.squad;

import com.alvidor.entity.KenshiMobBase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-player AI toggles and follow style for squad mobs.
 */
public final class SquadAiConfig extends SavedData {

    private static final String DATA_KEY = "alvidor_ai_config";

    /** The AI behaviours a player can switch on or off. */
    public enum Toggle {
        /**
         * Arrays are indexed by ordinal. Saves use names, but set() callers pass raw indices that
         * depend on this order.
         */
        DEFEND_SELF(true), DEFEND_SQUADMATE(true), RETALIATE_FOR_PLAYER(true), HUNT_ENEMIES(true),
        HEAL_ALLIES(false),
        HEAL_OWNER_IN_COMBAT(false),
        DISARM_ENEMIES(false),
        LOOT_ENEMIES(false),
        LOOT_FOOD(false),
        RIDE_HORSES(false),
        WORKERS_DEFEND_SETTLEMENT(true),
        ;

        /** Translation key for this toggle's label in the UI. */
        public String displayKey() { return "alvidor.ai_toggle." + name().toLowerCase(Locale.ROOT); }

        /** Whether this toggle is an aggression trigger. */
        public final boolean aggroTrigger;
        Toggle(boolean aggroTrigger) { this.aggroTrigger = aggroTrigger; }
    }

    /**
     * Every toggle starts enabled for a player with no stored settings.
     */
    private static boolean[] defaults() {
        boolean[] t = new boolean[Toggle.values().length];
        Arrays.fill(t, true);
        return t;
    }
    private final Map<UUID, boolean[]> toggles = new HashMap<>();

    // ---- follow style, per player ----
    private final Map<UUID, SquadOrder.FollowStyle> follow = new HashMap<>();

    /**
     * Returns the live array. Writing to it directly does not mark the data dirty.
     */
    public boolean[] toggles(UUID player) {
        // Reading creates a default entry without marking the data dirty.
        return toggles.computeIfAbsent(player, k -> defaults());
    }

    public boolean get(UUID player, Toggle t) {
        return toggles(player)[t.ordinal()];
    }

    public void set(UUID player, int toggleIdx, boolean value) {
        boolean[] t = toggles(player);
        // Out-of-range indices are ignored, and nothing is marked dirty.
        if (toggleIdx < 0 || toggleIdx >= t.length) return;
        t[toggleIdx] = value;
        m_77762_();
    }

    /** True if the mob belongs to one of its owner's CITY squads with the WORK role. */
    public static boolean isCityWorker(KenshiMobBase mob, ServerLevel sl) {
        var owner = mob.getOwnerUUID().orElse(null);
        var sq    = mob.getSquadId().orElse(null);
        // A mob without an owner or a squad is never a city worker.
        if (owner == null || sq == null) return false;
        Squad s = PlayerSquadData.get(sl).findSquad(owner, sq);
        return s != null && s.getCategory() == Squad.Category.CITY
                && s.getCityRole() == Squad.CityRole.WORK;
    }

    /** The kinds of city work that gate a work category; nothing switches one off, so each stays on. */
    public enum CityToggle { MINE_RESOURCES, CRAFT_ITEMS, USE_CHESTS, BREED_ANIMALS }

    /** True if the mob is a city worker allowed this kind of work; a null toggle is open work. */
    public static boolean isWorkGarrison(KenshiMobBase mob, ServerLevel sl, CityToggle toggle) {
        return isCityWorker(mob, sl);
    }

    // ---- follow style (per player) ------------------------------------------------------------

    /** The player's follow style; CARAVAN unless set. */
    public SquadOrder.FollowStyle followStyle(UUID player) {
        return follow.getOrDefault(player, SquadOrder.FollowStyle.CARAVAN);
    }
    public void setFollowStyle(UUID player, SquadOrder.FollowStyle fs) {
        follow.put(player, fs); m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag out) {
        ListTag list = new ListTag();
        Set<UUID> keys = new HashSet<>();
        // Uses the union so a player who only set a follow style is still saved. toggles(player)
        // gives them defaults.
        keys.addAll(toggles.keySet()); keys.addAll(follow.keySet());
        for (UUID player : keys) {
            CompoundTag pe = new CompoundTag();
            pe.m_128362_("player", player);
            pe.m_128365_("toggles", writeNamed(Toggle.values(), toggles(player)));
            pe.m_128359_("follow", followStyle(player).name());
            list.add(pe);
        }
        out.m_128365_("players", list);
        return out;
    }

    public static SquadAiConfig load(CompoundTag tag) {
        SquadAiConfig d = new SquadAiConfig();
        ListTag list = tag.m_128437_("players", 10);
        for (Tag t : list) {
            CompoundTag pe = (CompoundTag) t;
            UUID player = pe.m_128342_("player");
            // Starts from defaults, so toggles missing from the tag keep their default.
            d.toggles.put(player, readNamed(pe, "toggles", Toggle.values(), defaults()));
            // An unknown follow name leaves no entry, which reads back as CARAVAN.
            try { d.follow.put(player, SquadOrder.FollowStyle.valueOf(pe.m_128461_("follow"))); }
            catch (Exception ignored) {}
        }
        return d;
    }

    /** A toggle array as a named compound, so a toggle added later finds the default instead of inheriting its neighbour's position in a bit-array. */
    private static CompoundTag writeNamed(Enum<?>[] keys, boolean[] values) {
        CompoundTag t = new CompoundTag();
        for (int i = 0; i < keys.length && i < values.length; i++)
            t.m_128379_(keys[i].name(), values[i]);
        return t;
    }

    private static boolean[] readNamed(CompoundTag pe, String field, Enum<?>[] keys, boolean[] defaults) {
        boolean[] out = defaults.clone();
        CompoundTag t = pe.m_128469_(field);
        // Saved names that match no current toggle are ignored.
        for (int i = 0; i < keys.length && i < out.length; i++)
            if (t.m_128441_(keys[i].name())) out[i] = t.m_128471_(keys[i].name());
        return out;
    }

    public static SquadAiConfig get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(SquadAiConfig::load, SquadAiConfig::new, DATA_KEY);
    }

    public static SquadAiConfig get(ServerLevel level) {
        return get(level.m_7654_());
    }

    /**
     * Whether this mob holds its post: a conscious member of an unfolded SORTIE squad ordered to
     * HOLD whose attack mode is neither ENEMIES nor ALL.
     */
    public static boolean holdsLine(KenshiMobBase mob) {
        // Client-side mobs and knocked-out mobs never hold the line.
        if (!(mob.m_9236_() instanceof ServerLevel sl) || mob.isKnockedOut())
            return false;
        var owner   = mob.getOwnerUUID().orElse(null);
        var squadId = mob.getSquadId().orElse(null);
        if (owner == null || squadId == null) return false;
        Squad s = PlayerSquadData.get(sl).findSquad(owner, squadId);
        // Folded squads, CITY squads and unknown squads do not hold.
        if (s == null || s.isFolded() || s.getCategory() != Squad.Category.SORTIE) return false;
        SquadOrder o = s.getOrder();
        if (o.getMovementMode() != SquadOrder.MovementMode.HOLD) return false;
        // Squads that hunt still go after targets even while holding.
        var atk = o.getAttackMode();
        return atk != SquadOrder.AttackMode.ENEMIES && atk != SquadOrder.AttackMode.ALL;
    }

}
