package com.alvidor.limbo;

import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Applies a race's stats to a player (max health at 1/5 scale), tracks the
 * death counter, and pushes model sync. The state lives in the player's
 * persisted tag so it survives respawns.
 */
public final class PlayerRaceState {
    private PlayerRaceState() {}

    private static final String TAG_RACE = "alvidor_race";
    private static final String TAG_CHOSEN = "alvidor_race_chosen";
    private static final String TAG_VARIANT = "alvidor_race_variant";
    private static final String TAG_DEATHS = "alvidor_deaths";

    /**
     * When the persisted key is missing, this lookup returns a new empty tag that is not attached
     * to the player. Every writer must therefore finish with putRoot, or its changes are lost.
     */
    private static CompoundTag root(Player p) {
        CompoundTag data = p.getPersistentData();
        return data.m_128469_(Player.PERSISTED_NBT_TAG);
    }

    private static void putRoot(Player p, CompoundTag root) {
        p.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, root);
    }

    public static boolean hasChosen(Player p) {
        return root(p).m_128471_(TAG_CHOSEN);
    }

    public static int deaths(Player p) {
        return root(p).m_128451_(TAG_DEATHS);
    }

    public static void countDeath(Player p) {
        CompoundTag root = root(p);
        // A missing counter reads as 0, so the first death stores 1.
        root.m_128405_(TAG_DEATHS, root.m_128451_(TAG_DEATHS) + 1);
        putRoot(p, root);
    }

    /** null when no race is stored or the stored name is unknown. */
    public static KenshiRace current(Player p) {
        CompoundTag root = root(p);
        if (!root.m_128441_(TAG_RACE)) return null;
        try {
            // A stored name that no longer matches a constant makes valueOf throw. That case also
            // yields null.
            return KenshiRace.valueOf(root.m_128461_(TAG_RACE));
        } catch (Exception e) {
            return null;
        }
    }

    public static int currentVariant(Player p) {
        return root(p).m_128451_(TAG_VARIANT);
    }

    /** Applies a race with the stock model variant. */
    public static void apply(ServerPlayer sp, KenshiRace race) {
        apply(sp, race, 0);
    }

    /** {@code variant} picks the model variant; 0 = the stock model. */
    public static void apply(ServerPlayer sp, KenshiRace race, int variant) {
        RaceProfile p = race.profile();
        var root = root(sp);
        root.m_128359_(TAG_RACE, race.name());
        root.m_128405_(TAG_VARIANT, variant);
        putRoot(sp, root);
        // Custom hair is human-only: clear it for other races.
        if (race != KenshiRace.HUMAN && com.alvidor.appearance.PlayerHair.get(sp) != null) {
            com.alvidor.appearance.PlayerHair.set(sp, null);
        }

        AttributeInstance maxHealth = sp.m_21051_(Attributes.f_22276_);
        // Profile health is on a five-times scale. A profile maxHealth of 100 gives a base of 20.
        if (maxHealth != null) maxHealth.m_22100_(p.maxHealth() / 5.0);

        AttributeInstance armor = sp.m_21051_(Attributes.f_22284_);
        if (armor != null) armor.m_22100_(p.armor());

        // This runs after the new max is set, so the player starts the new race at full health
        // under the new cap.
        sp.m_21153_(sp.m_21233_());
        com.alvidor.character.KenshiCharacter.of(sp).stripForbiddenGear();
        com.alvidor.skills.SkillSync.wipe(sp); // new life = fresh skill runtime
        // Reset the limb loadout to this race's default limbs and sync it.
        com.alvidor.combat.player.PlayerLimbState.set(sp, race.defaultLimbs());
        com.alvidor.network.KenshiPackets.CHANNEL.send(
                net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> sp),
                new com.alvidor.network.PlayerLimbSyncPacket(
                        race.defaultLimbs().toNbt(), -1));
        com.alvidor.network.KenshiPackets.CHANNEL.send(
                net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> sp),
                new com.alvidor.network.RaceClientSyncPacket(race.name()));
        syncModel(sp);
    }

    /** Cosmetic sync only — model mapping never touches stats. */
    public static void syncModel(ServerPlayer sp) {
        KenshiRace race = current(sp);
        String id = race == null ? "" : modelId(race, currentVariant(sp));
        com.alvidor.limbo.RaceLimboData data =
                com.alvidor.limbo.RaceLimboData.get(
                        sp.m_284548_().m_7654_().m_129783_());
        String was = id.isEmpty()
                ? data.playerModelRace.remove(sp.m_20148_())
                : data.playerModelRace.put(sp.m_20148_(), id);
        // The saved data is marked dirty only on a real change. Removing an absent entry returns
        // null, which counts as no model, so a repeated clear writes nothing.
        if (!id.equals(was == null ? "" : was)) data.m_77762_();
        // This goes to every player, not just this one, so everyone renders the new model.
        com.alvidor.network.KenshiPackets.CHANNEL.send(
                net.minecraftforge.network.PacketDistributor.ALL.noArg(),
                new com.alvidor.network.RaceModelSyncPacket(sp.m_20148_(), id));
    }

    /** The client model id for a race variant: the race name, or "RACE#variant" for non-zero variants. */
    public static String modelId(KenshiRace race, int variant) {
        // For example, HUMAN variant 2 gives "HUMAN#2", and HUMAN variant 0 gives "HUMAN".
        return variant == 0 ? race.name() : race.name() + "#" + variant;
    }

    /** Finalizes the race choice, keeping the currently stored variant. */
    public static void finalizeChoice(ServerPlayer sp, KenshiRace race) {
        finalizeChoice(sp, race, currentVariant(sp)); // keep the stored variant
    }

    /** Applies the race with an explicit variant (0 = stock model) and marks the choice as made. */
    public static void finalizeChoice(ServerPlayer sp, KenshiRace race, int variant) {
        apply(sp, race, variant);
        // Re-read after apply, so the chosen flag lands on top of the race and variant apply just
        // stored.
        CompoundTag root = root(sp);
        root.m_128379_(TAG_CHOSEN, true);
        putRoot(sp, root);
    }
}
