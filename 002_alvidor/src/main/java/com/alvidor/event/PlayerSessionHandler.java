package com.alvidor.event;

import com.alvidor.appearance.PlayerHair;
import com.alvidor.carry.CarrySystem;
import com.alvidor.combat.FirstAid;
import com.alvidor.command.KenshiCommand;
import com.alvidor.command.KenshiCommandGate;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.WorldEventLog;
import com.alvidor.item.KenshiItems;
import com.alvidor.law.LawCourt;
import com.alvidor.limbo.PlayerRaceState;
import com.alvidor.limbo.PlayerWaypointState;
import com.alvidor.limbo.RaceLimbo;
import com.alvidor.network.HorizonSeedPacket;
import com.alvidor.network.PlayerCardRequestPacket;
import com.alvidor.network.PlayerFactionNamesPacket;
import com.alvidor.network.RebirthSyncPacket;
import com.alvidor.production.KFood;
import com.alvidor.skills.SkillSync;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.SquadTeleport;
import com.alvidor.squad.network.AiConfigSyncPacket;
import com.alvidor.squad.network.SquadSyncHelper;
import com.alvidor.steelring.SteelRingSyncPacket;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerSessionHandler
{
    private PlayerSessionHandler() {}

    @SubscribeEvent
    public static void onGameModeChange(PlayerEvent.PlayerChangeGameModeEvent event)
    {
        // Only a switch into creative marks the player; nothing in this handler clears the mark
        // when they leave creative.
        if (event.getNewGameMode() != GameType.CREATIVE) return;
        if (event.getEntity() instanceof ServerPlayer sp) KenshiCommandGate.markCreativeTouched(sp);
    }
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event)
    {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // Only act on players with a live network connection.
        if (sp.f_8906_ == null || !sp.f_8906_.f_9742_.m_129536_()) return;
        com.alvidor.war.Campaigns.onLogin(sp);
        com.alvidor.captivity.Captivity.onLogin(sp);
        // Re-push the rebirth state to the client.
        RebirthSyncPacket.sendTo(sp);
        // Runs before the squad syncs further down, so those syncs see its result.
        PlayerSquadData.unfoldLegacy(sp);
        // Passengers loaded from a save are re-synced on the next tick.
        if (!sp.m_20197_().isEmpty()) CarrySystem.syncPassengersNextTick(sp);
        com.alvidor.network.FriendlyFactionPacket.sendTo(sp);
        SteelRingSyncPacket.sendTo(sp);
        HorizonSeedPacket.sendTo(sp);

        // Announce the player's faction name on first login.
        var pf = com.alvidor.factions.PlayerFactionData.get(sp.m_284548_());
        boolean fresh = pf.isNew(sp.m_20148_());
        String fname = pf.nameOf(sp.m_20148_());
        if (fresh) {
            sp.m_213846_(net.minecraft.network.chat.Component.m_237110_(
                            "alvidor.msg.session.new_faction", fname)
                    .m_130940_(net.minecraft.ChatFormatting.GOLD));
        }
        // Share the full name roster with every connected client.
        PlayerFactionNamesPacket.broadcast(sp.m_20194_());
        if (!pf.invitesFor(sp.m_20148_()).isEmpty()) {
            sp.m_213846_(net.minecraft.network.chat.Component.m_237115_(
                    "alvidor.msg.faction.invite_pending"));
        }

        SkillSync.all(sp);
        SquadSyncHelper.syncToPlayer(sp);
        // Push the per-player AI config to the client.
        AiConfigSyncPacket.sendTo(sp);
        // First-join gate; the spawn state is persisted in player NBT.
        gateFirstJoin(sp);
        PlayerRaceState.syncModel(sp);
        syncRaceModelsTo(sp);
        PlayerHair.syncOnLogin(sp);
        // Send the chosen race to the joining client.
        {
            // A player with no race chosen yet gets no race packet here.
            com.alvidor.race.KenshiRace chosenRace = PlayerRaceState.current(sp);
            if (chosenRace != null) {
                com.alvidor.network.KenshiPackets.CHANNEL.send(
                        net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> sp),
                        new com.alvidor.network.RaceClientSyncPacket(chosenRace.name()));
            }
        }
        com.alvidor.worldgen.ContinentMapExporter.autoExportOnce(sp);
        com.alvidor.crime.CrimeHandler.syncWanted(sp.m_284548_(), sp);
        PlayerWaypointState.syncTo(sp);
        WorldEventLog.get(sp.m_284548_().m_7654_().m_129783_()).sendTo(sp);
        // Re-send the squad snapshot after ~3s and ~10s. The player is looked up
        // again by UUID rather than captured, since the instance may have changed.
        java.util.UUID uuid = sp.m_20148_();
        net.minecraft.server.MinecraftServer server = sp.m_20194_();
        // 60 and 200 ticks are the ~3s and ~10s above, at 20 ticks per second.
        KenshiCommand.scheduleTask(60, () -> {
            ServerPlayer p = server.m_6846_().m_11259_(uuid);
            if (p != null) SquadSyncHelper.syncToPlayer(p);
        });
        KenshiCommand.scheduleTask(200, () -> {
            ServerPlayer p = server.m_6846_().m_11259_(uuid);
            if (p != null) {
                SquadSyncHelper.syncToPlayer(p);
                // Stranded members are recalled only in the later pass, never the first.
                recallStrandedMembers(p);
            }
        });
    }

    /**
     * Teleport squad members that are alive, idle and far away back to the
     * owner's current position.
     */
    private static void recallStrandedMembers(ServerPlayer sp) {
        ServerLevel level = sp.m_284548_();
        UUID owner = sp.m_20148_();
        for (var squad : PlayerSquadData.get(level).getSquads(owner)) {
            // Folded squads and squads on campaign are never recalled, whatever their distance.
            if (squad.isFolded()) continue;
            if (squad.onCampaign()) continue;
            // Only sortie squads are recalled.
            if (squad.getCategory() != com.alvidor.squad.Squad.Category.SORTIE) continue;
            for (UUID memberId : squad.getMembers()) {
                var ent = level.m_8791_(memberId);
                if (!(ent instanceof KenshiMobBase mob)) continue;
                if (!mob.m_6084_() || mob.isImprisoned()) continue;
                // Skip members on patrol, being carried, or in combat.
                if (mob.brain().patrolGroupId() != 0L) continue;
                // A non-negative carrier id means the member is being carried.
                if (mob.getCarrierId() >= 0) continue;
                var target = mob.m_5448_();
                if (target != null && target.m_6084_()) continue;
                if (CarrySystem.isBusy(mob)) continue;
                // Teleport only if the member is farther than 20 blocks.
                if (mob.m_20280_(sp) < 400.0) continue;
                // Each axis gets an offset of up to 2 blocks either way, so recalled members don't
                // all land on one spot.
                double ox = (level.f_46441_.m_188500_() - 0.5) * 4.0;
                double oz = (level.f_46441_.m_188500_() - 0.5) * 4.0;
                SquadTeleport.moveTo(level, mob, sp.m_20185_() + ox, sp.m_20189_() + oz,
                        sp.m_20182_());
            }
        }
    }

    /** Send every player's race model to the joining player. */
    private static void syncRaceModelsTo(ServerPlayer sp) {
        com.alvidor.limbo.RaceLimboData data =
            com.alvidor.limbo.RaceLimboData.get(
                sp.m_284548_().m_7654_().m_129783_());
        // One packet per stored entry, including the joining player's own.
        for (java.util.Map.Entry<UUID, String> e : data.playerModelRace.entrySet()) {
            com.alvidor.network.KenshiPackets.CHANNEL.send(
                net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> sp),
                new com.alvidor.network.RaceModelSyncPacket(e.getKey(), e.getValue()));
        }
    }

    /** The city named "The Hub", or null. */
    @Nullable
    private static com.alvidor.worldgen.city.CitySites.City findHub(ServerLevel level) {
        com.alvidor.worldgen.KenshiBiomeSource bs =
            com.alvidor.worldgen.KenshiBiomeSource.of(level);
        // Outside a continents world there is no Hub, and gateFirstJoin then takes its no-city
        // path.
        if (bs == null || !bs.isContinentsWorld()) return null;
        com.alvidor.worldgen.KenshiTerrainDensityFunction tdf =
            new com.alvidor.worldgen.KenshiTerrainDensityFunction(
                bs.getSeedOffset(), bs.getIslandScale());
        for (com.alvidor.worldgen.city.CitySites.City c :
                com.alvidor.worldgen.city.CitySites.named(level.m_7328_(), tdf)) {
            // Exact, case-sensitive match; the first city with that name wins. Unlike
            // findCityByName, this does not require c.town().
            if ("The Hub".equals(c.name())) return c;
        }
        return null;
    }

    /**
     * First-join gate: a player who has not been spawned into the world yet is sent
     * to {@link RaceLimbo} to pick a body.
     */
    private static void gateFirstJoin(ServerPlayer sp) {
        ServerLevel overworld = sp.m_20194_().m_129783_();
        com.alvidor.worldgen.city.CitySites.City hub = findHub(overworld);
        // World spawn = The Hub plaza.
        if (hub != null) {
            // Rewritten on every login, not only the first, so the world spawn always sits on The
            // Hub's plaza.
            overworld.m_8733_(citySpawn(overworld, hub), 0.0F);
        }
        CompoundTag data = sp.getPersistentData();
        CompoundTag root = data.m_128469_("PlayerPersisted");
        // Without The Hub the kenshiSpawned flag is never checked, so no player is sent to limbo
        // in such a world.
        if (hub == null) {
            // No city available: keep the player out of the limbo dimension.
            if (sp.m_9236_().m_46472_().equals(RaceLimbo.DIMENSION)) {
                toWorldSpawn(sp, overworld);
            }
            return;
        }
        // Only enterRealWorld sets this flag, so a player who logs out while still in limbo is
        // sent back there on the next login.
        if (!root.m_128471_("kenshiSpawned")) {
            RaceLimbo.teleportIn(sp);
        }
    }

    /** Drop the player at the normal world spawn (used when no city is available yet). */
    private static void toWorldSpawn(ServerPlayer sp, ServerLevel overworld) {
        net.minecraft.core.BlockPos p = overworld.m_220360_();
        int y = overworld.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                p.m_123341_(), p.m_123343_());
        // The +0.5 puts the player in the middle of the block rather than on its corner.
        sp.m_8999_(overworld, p.m_123341_() + 0.5, y, p.m_123343_() + 0.5,
                sp.m_146908_(), sp.m_146909_());
    }

    /** Send the player from limbo into the world, with no requested city. */
    public static void enterRealWorld(ServerPlayer sp) { enterRealWorld(sp, ""); }

    /**
     * Send the player from limbo into the world. A named town {@code wantCity} is
     * used if it exists; otherwise, if the player is flagged for a neutral respawn,
     * a random NEUTRAL-relation town; otherwise The Hub; otherwise the world spawn.
     * Gives the starter kit afterwards.
     */
    public static void enterRealWorld(ServerPlayer sp, String wantCity) {
        ServerLevel overworld = sp.m_284548_().m_7654_().m_129783_();
        CompoundTag data = sp.getPersistentData();
        CompoundTag root = data.m_128469_("PlayerPersisted");
        boolean respawnNeutral = root.m_128471_("alvidor_respawn_neutral");
        com.alvidor.worldgen.city.CitySites.City dest = null;
        // A null or empty name skips the lookup. An unknown name falls through to the neutral
        // town, then The Hub, then the world spawn.
        if (wantCity != null && !wantCity.isEmpty()) {
            dest = findCityByName(overworld, wantCity);
        }
        if (dest == null && respawnNeutral) {
            dest = findRandomNeutralCity(overworld, sp);
        }
        if (dest == null) {
            dest = findHub(overworld);
        }
        if (dest == null) {
            toWorldSpawn(sp, overworld);
        } else {
            net.minecraft.core.BlockPos dp = citySpawn(overworld, dest);
            sp.m_8999_(overworld, dp.m_123341_() + 0.5, dp.m_123342_(),
                    dp.m_123343_() + 0.5, sp.m_146908_(), sp.m_146909_());
        }
        // Both flags change only after the teleport above has been issued.
        root.m_128379_("kenshiSpawned", true);
        // The neutral-respawn request is used up here, so a later entry without it goes to the
        // requested city or The Hub.
        root.m_128473_("alvidor_respawn_neutral");
        // Writing root back under the same key keeps the flags set above stored with the player.
        data.m_128365_("PlayerPersisted", root);
        com.alvidor.crime.CrimeHandler.syncWanted(overworld, sp);
        com.alvidor.squad.network.SquadSyncHelper.syncToPlayer(sp);
        // No kenshiSpawned check guards this, so each call to enterRealWorld hands out another
        // kit.
        giveStarterKit(sp);
    }

    /** First of the city's plaza spots with two free blocks, else above the city centre. */
    private static net.minecraft.core.BlockPos citySpawn(
            ServerLevel level, com.alvidor.worldgen.city.CitySites.City c) {
        com.alvidor.worldgen.KenshiBiomeSource bs =
                com.alvidor.worldgen.KenshiBiomeSource.of(level);
        if (bs != null) {
            com.alvidor.worldgen.city.CityPlan plan =
                    com.alvidor.worldgen.city.CityPlan.of(c, level.m_7328_());
            // At most 12 plaza spots are tried. A spot counts only if the surface block and the
            // one above it are both free.
            for (int i = 0; i < 12; i++) {
                int[] sp = plan.plazaSpot(i);
                int y = level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        sp[0], sp[1]);
                net.minecraft.core.BlockPos p = new net.minecraft.core.BlockPos(sp[0], y, sp[1]);
                if (level.m_8055_(p).m_60795_() && level.m_8055_(p.m_7494_()).m_60795_()) return p;
            }
        }
        // Reached when there is no biome source or no plaza spot is free. The player goes two
        // blocks above the city's flat height at its centre.
        return new net.minecraft.core.BlockPos(c.cx(), c.flatY() + 2, c.cz());
    }

    /** Find a town by name (case-sensitive). Returns null if
     *  not found or if this is not a continents world. */
    @Nullable
    private static com.alvidor.worldgen.city.CitySites.City findCityByName(
            ServerLevel level, String name) {
        com.alvidor.worldgen.KenshiBiomeSource bs =
                com.alvidor.worldgen.KenshiBiomeSource.of(level);
        if (bs == null || !bs.isContinentsWorld()) return null;
        com.alvidor.worldgen.KenshiTerrainDensityFunction tdf =
                new com.alvidor.worldgen.KenshiTerrainDensityFunction(
                        bs.getSeedOffset(), bs.getIslandScale());
        for (com.alvidor.worldgen.city.CitySites.City c :
                com.alvidor.worldgen.city.CitySites.named(level.m_7328_(), tdf)) {
            // Only towns match, so a non-town city with the requested name falls back like an
            // unknown name.
            if (c.town() && c.name().equals(name)) return c;
        }
        return null;
    }

    /**
     * Pick a random town whose owning faction's relation tier with the player is
     * NEUTRAL. The Hub and towns without a faction are excluded. Returns null if no
     * such town exists.
     */
    @Nullable
    private static com.alvidor.worldgen.city.CitySites.City findRandomNeutralCity(
            ServerLevel level, ServerPlayer sp) {
        com.alvidor.worldgen.KenshiBiomeSource bs =
            com.alvidor.worldgen.KenshiBiomeSource.of(level);
        if (bs == null || !bs.isContinentsWorld()) return null;
        com.alvidor.worldgen.KenshiTerrainDensityFunction tdf =
            new com.alvidor.worldgen.KenshiTerrainDensityFunction(
                bs.getSeedOffset(), bs.getIslandScale());
        com.alvidor.factions.FactionManager fm = com.alvidor.factions.FactionManager.get(level);
        var candidates = new java.util.ArrayList<com.alvidor.worldgen.city.CitySites.City>();
        for (com.alvidor.worldgen.city.CitySites.City c :
                com.alvidor.worldgen.city.CitySites.named(level.m_7328_(), tdf)) {
            if (!c.town()) continue;
            // The Hub is excluded even when its faction's tier is NEUTRAL.
            if ("The Hub".equals(c.name())) continue;
            com.alvidor.factions.FactionId fid = c.faction().toFactionId();
            // Towns with no owning faction have no reputation to test, so they are skipped.
            if (fid == com.alvidor.factions.FactionId.NONE) continue;
            int rep = fm.getPlayerReputation(sp.m_20148_(), fid);
            var tier = com.alvidor.factions.FactionManager.relationTier(rep);
            if (tier != com.alvidor.factions.FactionManager.RelationTier.NEUTRAL) continue;
            candidates.add(c);
        }
        if (candidates.isEmpty()) return null;
        // Every candidate is equally likely to be picked.
        return candidates.get(level.f_46441_.m_188503_(candidates.size()));
    }

    /**
     * Starter kit: 15 kats, a first-aid kit (a repair kit for robots), 3 chewsticks
     * and an iron club if that weapon exists. Items that do not fit are dropped.
     */
    private static void giveStarterKit(ServerPlayer sp) {
        ItemStack kats = new ItemStack(KenshiItems.KAT.get(), 15);
        boolean robot = FirstAid.isRobot(sp);
        // The basic first-aid kit starts half used up; the repair kit is left as is.
        ItemStack kit = robot ? new ItemStack(KenshiItems.REPAIR_KIT.get())
                              : new ItemStack(KenshiItems.BASIC_FIRST_AID_KIT.get());
        // Integer division: a maximum of 21 gives a starting damage of 10.
        if (!robot) kit.m_41721_(kit.m_41776_() / 2);
        ItemStack bread = new ItemStack(KFood.CHEWSTICKS.item(), 3);
        Item clubItem = KenshiItems.kenshiWeapon("iron_club");
        // Each stack is offered to the inventory in turn. A stack that does not fit is dropped at
        // the player instead.
        if (!sp.m_150109_().m_36054_(kats)) sp.m_36176_(kats, false);
        if (!sp.m_150109_().m_36054_(kit)) sp.m_36176_(kit, false);
        if (!sp.m_150109_().m_36054_(bread)) sp.m_36176_(bread, false);
        // No club is given when that weapon is not registered.
        if (clubItem != null) {
            ItemStack club = new ItemStack(clubItem);
            if (!sp.m_150109_().m_36054_(club)) sp.m_36176_(club, false);
        }
        sendHint(sp, "alvidor.msg.hint.hub1");
        sendHint(sp, "alvidor.msg.hint.hub2");
        sendHint(sp, "alvidor.msg.hint.hub3");
    }

    private static void sendHint(ServerPlayer sp, String key) {
        sp.m_213846_(net.minecraft.network.chat.Component.m_237115_(key)
                .m_130940_(net.minecraft.ChatFormatting.GRAY));
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event)
    {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        ServerLevel level = sp.m_284548_();
        PlayerCardRequestPacket.forget(sp.m_20148_());
        com.alvidor.voice.VoiceServer.onLogout(sp.m_20148_());
        // Snapshot the leaving player's squads into the vault.
        com.alvidor.squad.SquadVault.snapshotPlayerSquads(
                level.m_7654_().m_129783_(), sp.m_20148_());
        com.alvidor.war.Campaigns.onLogout(sp);
        // Carried by another player.
        if (sp.m_20202_() instanceof ServerPlayer carrier) {
            com.alvidor.captivity.Captivity.onCarriedLogout(sp, carrier);
        }
        com.alvidor.captivity.SlaveCamp.onLogout(sp);
        // Carried by an NPC: release the player and, unless a slave hunter enslaves
        // them, lock them in the nearest free cage on neutral or the carrier's land.
        if (sp.m_20202_() instanceof KenshiMobBase carrierMob
                && sp.m_20148_().equals(carrierMob.getCarriedPlayerId())) {
            CarrySystem.releasePlayer(carrierMob);
            boolean cannibal = carrierMob.raceProfile().eatsPeople();
            com.alvidor.polity.PolityRef side =
                    com.alvidor.polity.Polity.of(carrierMob);
            // The search covers a 160-block radius around where the player stands. A cage
            // qualifies only on land with no polity or on the carrier's own polity.
            BlockPos cage = com.alvidor.block.cage.CageRegistry.nearestFreeCage(
                    level, sp.m_20183_(), 160.0, cannibal,
                    p -> {
                        com.alvidor.polity.PolityRef land =
                                LawCourt.landAt(level, p.m_123341_(), p.m_123343_());
                        return land.isNone() || land.equals(side);
                    });
            // Short-circuiting means forceEnslave runs only when a cage was found and the carrier
            // is a hunter. In that case the player is caged below only if forceEnslave returns
            // non-null.
            if (cage == null || !com.alvidor.captivity.SlaveHunt.hunter(carrierMob)
                    || com.alvidor.captivity.Captivity.forceEnslave(level, sp, cage) != null) {
                if (cage != null && level.m_7702_(cage)
                        instanceof com.alvidor.block.cage.CageBlockEntity be) {
                    be.imprison(sp, carrierMob);
                    be.npcLock();
                    // Level time offsets: 48000 ticks is 40 minutes and 6000 ticks is 5 minutes,
                    // at 20 ticks per second.
                    if (cannibal) be.setFeastAt(level.m_46467_() + 48000L);
                    else be.setJailUntil(level.m_46467_() + 6000L);
                }
            }
        }
    }
}
