/*
 * Keeps a player's race, appearance variant, chosen flag, keep-model preference and death count
 * inside the persisted compound of Forge's per-player data. Each read goes through root, and each
 * write edits that compound and stores it back with putRoot. apply writes the race and variant,
 * then resets health, armor, allowed gear, skill levels and limbs, and syncs limbs and race to the
 * player's client. finalizeChoice runs apply, marks the choice, grants faction reputation, and
 * records and broadcasts the chosen model id. Because of that order, hasChosen turns true only
 * after the race has been fully applied.
 */
package com.alvidor.limbo;

import com.alvidor.combat.player.PlayerLimbState;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.PlayerLimbSyncPacket;
import com.alvidor.network.RaceClientSyncPacket;
import com.alvidor.network.RaceModelSyncPacket;
import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceEquip;
import com.alvidor.race.RaceProfile;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.PlayerSkillState;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;

/** Per-player race persisted in Forge's persisted-tag (survives death + save), with helpers to apply. */
public final class PlayerRaceState {
    private static final String TAG_RACE = "alvidor_race";
    private static final String TAG_CHOSEN = "alvidor_race_chosen";
    private static final String TAG_KEEP_MODEL = "alvidor_keep_model";
    private static final String TAG_VARIANT = "alvidor_race_variant";
    private static final String TAG_DEATHS = "alvidor_deaths";

    private PlayerRaceState() {}

    /**
     * Every mutator passes its edited compound to putRoot, so the changes end up stored under the
     * persisted key even when the compound did not exist before.
     */
    private static CompoundTag root(Player p) {
        CompoundTag data = p.getPersistentData();
        return data.m_128469_(Player.PERSISTED_NBT_TAG);
    }

    private static void putRoot(Player p, CompoundTag root) {
        p.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, root);
    }

    /**
     * Within this class, only finalizeChoice sets this flag to true.
     */
    public static boolean hasChosen(Player p) {
        return root(p).m_128471_(TAG_CHOSEN);
    }

    public static int deaths(Player p) {
        return root(p).m_128451_(TAG_DEATHS);
    }

    /**
     * An absent count reads as 0, so the first death stores 1.
     */
    public static void countDeath(Player p) {
        CompoundTag root = root(p);
        root.m_128405_(TAG_DEATHS, root.m_128451_(TAG_DEATHS) + 1);
        putRoot(p, root);
    }

    public static boolean wantsKeepModel(Player p) {
        return root(p).m_128471_(TAG_KEEP_MODEL);
    }

    public static void setWantsKeepModel(Player p, boolean keep) {
        CompoundTag root = root(p);
        root.m_128379_(TAG_KEEP_MODEL, keep);
        putRoot(p, root);
    }

    /**
     * Returns null when no race is stored or when the stored name is not a KenshiRace constant,
     * because valueOf then throws; callers must handle null.
     */
    public static KenshiRace current(Player p) {
        CompoundTag root = root(p);
        if (!root.m_128441_(TAG_RACE)) return null;
        try {
            return KenshiRace.valueOf(root.m_128461_(TAG_RACE));
        } catch (Exception e) {
            return null;
        }
    }

    /** Which appearance within the race; 0 = base. */
    public static int currentVariant(Player p) {
        // An absent tag reads as 0, the base appearance.
        return root(p).m_128451_(TAG_VARIANT);
    }

    public static void apply(ServerPlayer sp, KenshiRace race) {
        apply(sp, race, 0);
    }

    /** Apply the race: stored race and variant, health, armor, allowed gear, skills and default limbs. */
    public static void apply(ServerPlayer sp, KenshiRace race, int variant) {
        RaceProfile p = race.profile();

        CompoundTag root = root(sp);
        root.m_128359_(TAG_RACE, race.name());
        root.m_128405_(TAG_VARIANT, variant);
        putRoot(sp, root);

        // the race's max health is scaled down by five for the player's health attribute
        AttributeInstance hp = sp.m_21051_(Attributes.f_22276_);
        // For example, a profile max health of 100 sets the attribute to 20; the next lines then
        // refill current health to the new maximum.
        if (hp != null) hp.m_22100_(p.maxHealth() / 5.0);
        AttributeInstance arm = sp.m_21051_(Attributes.f_22284_);
        if (arm != null) arm.m_22100_(p.armor());
        sp.m_21153_(sp.m_21233_());
        RaceEquip.stripDisallowed(sp);   // drop gear the race may not use

        // the new character starts with every skill at zero
        for (KenshiSkill sk : KenshiSkill.values()) {
            // Only levels are reset here; stored skill XP is left unchanged.
            PlayerSkillState.setLevel(sp, sk, 0);
        }

        PlayerLimbState.set(sp, race.defaultLimbs());
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                new PlayerLimbSyncPacket(race.defaultLimbs().toNbt(), -1));
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                new RaceClientSyncPacket(race.name()));
    }

    /** Apply the race for good, grant reputation with its default faction and sync the chosen model. */
    public static void finalizeChoice(ServerPlayer sp, KenshiRace race) {
        // Reuses the variant stored by an earlier apply, or 0 if none was stored.
        finalizeChoice(sp, race, currentVariant(sp));
    }

    public static void finalizeChoice(ServerPlayer sp, KenshiRace race, int variant) {
        apply(sp, race, variant);
        CompoundTag root = root(sp);
        root.m_128379_(TAG_CHOSEN, true);
        putRoot(sp, root);
        // The reputation change is applied on every call, so finalizing twice grants +20 twice.
        if (race.profile().defaultFaction() != FactionId.NONE) {
            FactionManager fm = FactionManager.get(sp.m_284548_());
            fm.changePlayerReputation(sp.m_20148_(), race.profile().defaultFaction(), 20);
        }
        // With keep-model off the id is empty, which removes the player's mapping and broadcasts
        // an empty id to every client.
        String modelRaceId = wantsKeepModel(sp) ? modelId(race, variant) : "";

        // record the model choice and tell every client
        RaceLimboData data = RaceLimboData.get(sp.m_284548_().m_7654_().m_129783_());
        if (modelRaceId.isEmpty()) data.playerModelRace.remove(sp.m_20148_());
        else data.playerModelRace.put(sp.m_20148_(), modelRaceId);
        // The data is flagged for saving whether an entry was added or removed.
        data.m_77762_();
        KenshiPackets.CHANNEL.send(PacketDistributor.ALL.noArg(),
                new RaceModelSyncPacket(sp.m_20148_(), modelRaceId));
    }

    /** Save and network id for a race plus appearance. */
    public static String modelId(KenshiRace race, int variant) {
        // For example, variant 0 gives just the race name, while variant 2 of a race named X gives
        // "X#2".
        return variant == 0 ? race.name() : race.name() + "#" + variant;
    }
}
