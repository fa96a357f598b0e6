package com.alvidor.limbo;

import com.alvidor.crime.CrimeData;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.CityInheritance;
import com.alvidor.factions.FactionManager;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.RaceModelSyncPacket;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.PlayerSkillState;
import com.alvidor.squad.PlayerSquadData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Death is permanent. When a player with a chosen character respawns (i.e. they
 * died), wipe their character and send them back to limbo for character
 * creation again.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class OneLife {
    private OneLife() {}

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (event.isEndConquered()) return;             // leaving the End is not a death
        if (!PlayerRaceState.hasChosen(sp)) return;     // only wipe players who'd actually lived

        // The death count is not among the tags cleared on reset, so it keeps adding up across
        // characters.
        PlayerRaceState.countDeath(sp);
        resetCharacter(sp);
        // Teleport comes last, after the old character is fully wiped.
        RaceLimbo.teleportIn(sp);
    }

    /** Disband all squads owned by the player and release their loaded followers. */
    private static void disbandSquads(ServerPlayer sp) {
        PlayerSquadData squads = PlayerSquadData.get(sp.f_8924_);
        squads.getSquads(sp.m_20148_()).clear();
        squads.m_77762_();
        // Clear owner and squad on every loaded mob that belonged to this player.
        for (ServerLevel lvl : sp.f_8924_.m_129785_()) {
            for (Entity e : lvl.m_8583_()) {
                // A mob is freed only if its owner is this player. Mobs with no owner map to false
                // and are left alone.
                if (e instanceof KenshiMobBase m && m.getOwnerUUID().map(sp.m_20148_()::equals).orElse(false)) {
                    m.setOwnerUUID(null);
                    m.setSquadId(null);
                }
            }
        }
    }

    /**
     * The city inheritance is settled first, while the old character's crime and reputation
     * records still exist. Those are cleared after it.
     */
    private static void resetCharacter(ServerPlayer sp) {
        // settle the city inheritance for this final death
        CityInheritance.onPlayerFinalDeath(sp);
        // drop every crime record held against the old character
        CrimeData.get(sp.m_284548_()).clearAllForPlayer(sp.m_20148_());
        // the reputation built under the old character is gone
        FactionManager.get(sp.m_284548_().m_7654_().m_129783_())
                .clearPlayerReputation(sp.m_20148_());

        // clean slate: inventory, skills and base attributes
        sp.m_150109_().m_6211_();
        for (KenshiSkill s : KenshiSkill.values()) {
            PlayerSkillState.setLevel(sp, s, 0);
            PlayerSkillState.setXp(sp, s, 0f);
        }
        AttributeInstance hp = sp.m_21051_(Attributes.f_22276_);
        // Base values go back to 20.0, 0.1 and 0.0. An attribute the player lacks is skipped.
        if (hp != null) hp.m_22100_(20.0);
        AttributeInstance spd = sp.m_21051_(Attributes.f_22279_);
        if (spd != null) spd.m_22100_(0.1);
        AttributeInstance arm = sp.m_21051_(Attributes.f_22284_);
        if (arm != null) arm.m_22100_(0.0);
        // The squads are disbanded after the attribute reset.
        sp.m_21153_(sp.m_21233_());
        disbandSquads(sp);

        // clear the race choice so the player picks again
        CompoundTag persisted = sp.getPersistentData();
        // These tag names must match the constants in PlayerRaceState. Clearing the chosen flag
        // makes hasChosen false, so dying again in limbo wipes nothing more. The variant and death
        // tags are kept.
        CompoundTag root = persisted.m_128469_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG);
        root.m_128473_("alvidor_race");
        root.m_128473_("alvidor_race_chosen");
        root.m_128473_("alvidor_keep_model");
        root.m_128379_("kenshiSpawned", false);
        root.m_128379_("alvidor_respawn_neutral", true);
        // The root is written back, as in PlayerRaceState.putRoot.
        persisted.m_128365_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG, root);

        RaceLimboData limboData = RaceLimboData.get(sp.m_284548_().m_7654_().m_129783_());
        // Clients are told only when a kept model existed. The empty id means no model, the same
        // as in finalizeChoice.
        if (limboData.playerModelRace.remove(sp.m_20148_()) != null) {
            limboData.m_77762_();
            KenshiPackets.CHANNEL.send(PacketDistributor.ALL.noArg(),
                    new RaceModelSyncPacket(sp.m_20148_(), ""));
        }
    }
}
