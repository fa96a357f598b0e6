package com.alvidor.squad;

import com.alvidor.entity.KenshiMobBase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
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
 * Squad AI configuration — Kenshi-style behaviour toggles and the selected Follow style.
 * Kept per player UUID, persisted in world SavedData.
 */
public final class SquadAiConfig extends SavedData {

    private static final String DATA_KEY = "alvidor_ai_config";

    /**
     * Behaviour toggles, indexed by ordinal and saved by name. {@code aggroTrigger} marks the
     * toggles that count as aggression triggers.
     */
    public enum Toggle {
        /**
         * aggroTrigger is a per-toggle flag. defaults() ignores it and switches every toggle on.
         */
        DEFEND_SELF(true),
        DEFEND_SQUADMATE(true),
        RETALIATE_FOR_PLAYER(true),
        HUNT_ENEMIES(true),
        HEAL_ALLIES(false),
        HEAL_OWNER_IN_COMBAT(false),
        DISARM_ENEMIES(false),
        LOOT_ENEMIES(false),
        LOOT_FOOD(false),
        WORKERS_DEFEND_SETTLEMENT(true);

        public final boolean aggroTrigger;
        Toggle(boolean aggroTrigger) { this.aggroTrigger = aggroTrigger; }

        public String displayKey() { return "alvidor.ai_toggle." + name().toLowerCase(); }
    }

    /**
     * A fresh array is made per call, so players never share one toggle array.
     */
    private static boolean[] defaults() {
        boolean[] t = new boolean[Toggle.values().length];
        Arrays.fill(t, true);
        return t;
    }

    private final Map<UUID, boolean[]> toggles = new HashMap<>();
    private final Map<UUID, SquadOrder.FollowStyle> follow = new HashMap<>();

    /** Toggle array for a player, lazily initialised to all-ON. */
    public boolean[] toggles(UUID player) {
        // Even a read creates and keeps an entry, so any queried player is saved later.
        return toggles.computeIfAbsent(player, k -> defaults());
    }

    public boolean get(UUID player, Toggle t) {
        return toggles(player)[t.ordinal()];
    }

    public void set(UUID player, int toggleIdx, boolean value) {
        boolean[] t = toggles(player);
        // An out-of-range index is ignored, and the data is not marked changed.
        if (toggleIdx >= 0 && toggleIdx < t.length) {
            t[toggleIdx] = value;
            m_77762_();
        }
    }

    /**
     * Whether this mob is a city worker: its squad is a CITY squad with the WORK role.
     * Derived on demand from the owner's squad data.
     */
    public static boolean isCityWorker(KenshiMobBase mob, ServerLevel level) {
        UUID owner = mob.getOwnerUUID().orElse(null);
        UUID squadId = mob.getSquadId().orElse(null);
        // A mob without an owner or a squad is never a worker.
        if (owner == null || squadId == null) return false;
        Squad squad = PlayerSquadData.get(level).findSquad(owner, squadId);
        return squad != null && squad.getCategory() == Squad.Category.CITY
                && squad.getCityRole() == Squad.CityRole.WORK;
    }

    /** Selected Follow style for a player (CARAVAN until chosen). */
    public SquadOrder.FollowStyle followStyle(UUID player) {
        return follow.getOrDefault(player, SquadOrder.FollowStyle.CARAVAN);
    }

    public void setFollowStyle(UUID player, SquadOrder.FollowStyle fs) {
        follow.put(player, fs);
        m_77762_();
    }

    // ── SavedData (de)serialisation ───────────────────────────────────────
    @Override
    public CompoundTag m_7176_(CompoundTag out) {
        ListTag list = new ListTag();
        // The key set is the union of both maps, so a player who only chose a follow style is
        // still saved, with default toggles.
        Set<UUID> keys = new HashSet<>();
        keys.addAll(toggles.keySet());
        keys.addAll(follow.keySet());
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
        SquadAiConfig data = new SquadAiConfig();
        ListTag list = tag.m_128437_("players", 10);
        for (Tag t : list) {
            CompoundTag pe = (CompoundTag) t;
            UUID player = pe.m_128342_("player");
            // readNamed starts from all-on defaults, so toggles missing from the save load as on.
            data.toggles.put(player, readNamed(pe, "toggles", Toggle.values(), defaults()));
            // A missing or unknown style name leaves no entry, and followStyle then returns
            // CARAVAN.
            try { data.follow.put(player, SquadOrder.FollowStyle.valueOf(pe.m_128461_("follow"))); }
            catch (Exception ignored) {}
        }
        return data;
    }

    private static CompoundTag writeNamed(Enum<?>[] keys, boolean[] values) {
        CompoundTag t = new CompoundTag();
        // Writing stops at the shorter of the two arrays.
        for (int i = 0; i < keys.length && i < values.length; i++) t.m_128379_(keys[i].name(), values[i]);
        return t;
    }

    // missing/renamed keys fall back to the passed default, so older saves stay valid
    private static boolean[] readNamed(CompoundTag pe, String field, Enum<?>[] keys, boolean[] out) {
        CompoundTag sub = pe.m_128469_(field);
        for (int i = 0; i < keys.length && i < out.length; i++)
            if (sub.m_128441_(keys[i].name())) out[i] = sub.m_128471_(keys[i].name());
        return out;
    }

    /** Overworld-anchored accessor. */
    public static SquadAiConfig get(MinecraftServer server) {
        // The result depends only on the server, so every level shares one instance under
        // DATA_KEY.
        return server.m_129783_().m_8895_()
                .m_164861_(SquadAiConfig::load, SquadAiConfig::new, DATA_KEY);
    }

    /** Level-accessor convenience. */
    public static SquadAiConfig get(ServerLevel level) {
        return get(level.m_7654_());
    }
}
