/*
 * Enforces a single life for players who have chosen a race. A death sets a flag in the persisted
 * player compound. The respawn handler reads and clears that flag. If the flag was set, the
 * respawn is not an End return and a race has been chosen, it counts the death, resets the
 * character and sends the player to the race limbo. The reset clears law, crime, faction,
 * reputation, inventory, skill, attribute, squad and owned-mob state, plus the stored race, hair
 * and model. The cleared hair and model are broadcast to all clients.
 */
package com.alvidor.limbo;

import com.alvidor.animal.AnimalKeepEvents;
import com.alvidor.crime.CrimeData;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.CityInheritance;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.FactionTransfer;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.law.LawBook;
import com.alvidor.network.HairSyncPacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.PlayerFactionNamesPacket;
import com.alvidor.network.RaceModelSyncPacket;
import com.alvidor.pvp.PvpStatus;
import com.alvidor.skills.SkillSync;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.war.Campaigns;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class OneLife
{
	/**
	 * Flag key set on death and consumed on the next respawn.
	 */
	private static final String DIED = "alvidor_died";

	private OneLife() {}


	@SubscribeEvent
	public static void onDeath( LivingDeathEvent event)
	{
		if( !(event.getEntity() instanceof ServerPlayer sp)) return;
		// The persisted compound survives the respawn copy of the player data
		final var nbt = sp.getPersistentData();
		final var fp = nbt.m_128469_("PlayerPersisted");
		fp.m_128379_(DIED, true);
		// Written back under the same key, so the flag is kept whether or not the compound existed
		// before.
		nbt.m_128365_("PlayerPersisted", fp);
	}

	@SubscribeEvent
	public static void onRespawn( PlayerEvent.PlayerRespawnEvent event)
	{
		if( !(event.getEntity() instanceof ServerPlayer sp)) return;
		final var nbt = sp.getPersistentData();
		final var fp = nbt.m_128469_("PlayerPersisted");
		final boolean died = fp.m_128471_(DIED);
		// The flag is cleared before the early returns, so an End return or a death before
		// choosing a race does not carry it into a later respawn.
		if( died) { fp.m_128473_(DIED); nbt.m_128365_("PlayerPersisted", fp); }

		if( event.isEndConquered()) return;
		if( !died) return;
		if( !PlayerRaceState.hasChosen(sp)) return;

		// Order matters: the death is counted and the character wiped before the teleport into
		// limbo.
		PlayerRaceState.countDeath(sp);
		resetCharacter(sp);
		RaceLimbo.teleportIn(sp);
	}

	/**
	 * Empties the player's squad list and tells campaigns and animal keeping that the owner is
	 * gone. It then scans each entity in every level for Kenshi mobs owned by this player and
	 * releases them from service.
	 */
	private static void disbandSquads( ServerPlayer sp)
	{
		final var sm = PlayerSquadData.get(sp.f_8924_);
		sm.getSquads(sp.m_20148_()).clear();
		sm.m_77762_();
		Campaigns.ownerDied(sp.f_8924_, sp.m_20148_());
		AnimalKeepEvents.ownerGone(sp.f_8924_, sp.m_20148_());
		for( final var lvl : sp.f_8924_.m_129785_())
			for( final var e : lvl.m_8583_())
				if( e instanceof KenshiMobBase m
					&& m.getOwnerUUID().map(sp.m_20148_()::equals).orElse(false))
					m.leavePlayerService();
	}

	private static void resetCharacter( ServerPlayer sp)
	{
		CityInheritance.onPlayerFinalDeath(sp);
		CrimeData.get(sp.m_284548_()).clearAllForPlayer(sp.m_20148_());
		LawBook.get(sp.m_284548_()).clear(sp.m_20148_());
		final var pf = PlayerFactionData.get(sp.m_284548_().m_7654_().m_129783_());
		// A leader with members hands leadership to the first member returned. World data is
		// rekeyed only if that transfer succeeds. A leader without members just leaves.
		if( pf.isLeader(sp.m_20148_()))
			{
			final List<UUID> members = pf.membersOf(sp.m_20148_());
			if( !members.isEmpty() && pf.transferLeadership(sp.m_20148_(), members.get(0)))
				FactionTransfer.rekeyWorld(sp.m_284548_(), sp.m_20148_(), members.get(0));
			}
		pf.leave(sp.m_284548_().m_7654_().m_129783_(), sp.m_20148_());
		PvpStatus.forget(sp.m_284548_().m_7654_().m_129783_(), sp.m_20148_());
		PlayerFactionNamesPacket.broadcast(sp.m_20194_());
		FactionManager.get(sp.m_284548_().m_7654_().m_129783_()).clearPlayerReputation(sp.m_20148_());

		sp.m_150109_().m_6211_();
		SkillSync.wipe(sp);
		final AttributeInstance maxHealth = sp.m_21051_(Attributes.f_22276_);
		// Each attribute is reset only if the player has it: max health 20, speed 0.1, armor 0.
		if( maxHealth!=null) maxHealth.m_22100_(20.0);
		final AttributeInstance speed = sp.m_21051_(Attributes.f_22279_);
		if( speed!=null) speed.m_22100_(0.1);
		final AttributeInstance armor = sp.m_21051_(Attributes.f_22284_);
		if( armor!=null) armor.m_22100_(0.0);
		sp.m_21153_(sp.m_21233_());
		disbandSquads(sp);

		final var nbt = sp.getPersistentData();
		final var fp = nbt.m_128469_("PlayerPersisted");
		// Removing race keys and setting kenshiSpawned false makes the player go through race
		// choice and first spawn again.
		fp.m_128473_("alvidor_race");
		fp.m_128473_("alvidor_race_chosen");
		fp.m_128473_("alvidor_keep_model");
		fp.m_128473_("alvidor_hair");
		fp.m_128379_("kenshiSpawned", false);
		fp.m_128379_("alvidor_respawn_neutral", true);
		nbt.m_128365_("PlayerPersisted", fp);
		// Hair value -1 is sent to all clients together with the player's id.
		KenshiPackets.CHANNEL.send(PacketDistributor.ALL.noArg(), new HairSyncPacket(sp.m_20148_(), -1));

		final var limboData = RaceLimboData.get(sp.m_284548_().m_7654_().m_129783_());
		// Only when a model race was actually stored is the data dirtied and an empty race
		// broadcast.
		if( limboData.playerModelRace.remove(sp.m_20148_())!=null)
			{
			limboData.m_77762_();
			KenshiPackets.CHANNEL.send(PacketDistributor.ALL.noArg(), new RaceModelSyncPacket(sp.m_20148_(), ""));
			}
	}
}
