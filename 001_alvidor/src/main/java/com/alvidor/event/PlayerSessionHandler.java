package com.alvidor.event;

import com.alvidor.carry.CarrySystem;
import com.alvidor.command.KenshiCommandGate;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.siege.RaidMarchEntity;
import com.alvidor.entity.siege.RaidMarchSim;
import com.alvidor.entity.siege.SiegeData;
import com.alvidor.entity.siege.SiegeDirector;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.SquadTeleport;
import com.alvidor.squad.network.PrisonerSyncHelper;
import com.alvidor.squad.network.SquadSyncHelper;
import com.alvidor.worldgen.ContinentMapExporter;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Session-level player hooks: login sync, the first-join Limbo gate,
 *  entry into the real world, and caging a carried player on logout. */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerSessionHandler {

    private PlayerSessionHandler() {
    }

    @SubscribeEvent
    public static void onGameModeChange(PlayerEvent.PlayerChangeGameModeEvent event) {
        // Only a switch into creative is recorded. Switches to any other mode return without
        // touching the mark.
        if (event.getNewGameMode() != GameType.CREATIVE) return;
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer sp) {
            KenshiCommandGate.markCreativeTouched(sp);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;

        // Skip players without a live connection.
        var handler = sp.f_8906_;
        // Every packet below goes over this connection. A player with no handler, or with a closed
        // connection, gets none of the login work, including the Limbo gate.
        if (handler == null || !handler.f_9742_.m_129536_()) return;
        com.alvidor.network.RebirthSyncPacket.sendTo(sp);

        // Re-sync the riders this player carries
        if (!sp.m_20197_().isEmpty()) {
            com.alvidor.carry.CarrySystem.syncPassengersNextTick(sp);
        }
        // Friendly-faction roster.
        com.alvidor.network.FriendlyFactionPacket.sendTo(sp);
        // Steel Ring roster.
        com.alvidor.steelring.SteelRingSyncPacket.sendTo(sp);
        // Faction data is read from the player's current level. Race models and the world event
        // log below come from the overworld.
        PlayerFactionData pf = PlayerFactionData.get(sp.m_284548_());
        boolean fresh = pf.isNew(sp.m_20148_());
        String fname = pf.nameOf(sp.m_20148_());
        // The gold welcome line is sent only while the faction data still reports the player as
        // new.
        if (fresh) {
            sp.m_213846_(Component.m_237110_(
                    "alvidor.msg.session.new_faction", fname)
                    .m_130940_(net.minecraft.ChatFormatting.GOLD));
        }
        // Refresh player-faction labels on every client.
        com.alvidor.network.PlayerFactionNamesPacket
                .broadcast(sp.m_20194_());
        // Plain-text nudge about pending faction invites.
        if (!pf.invitesFor(sp.m_20148_()).isEmpty()) {
            sp.m_213846_(Component.m_237115_(
                    "alvidor.msg.faction.invite_pending"));
        }
        // Re-sync skill levels
        com.alvidor.skills.SkillSync.all(sp);
        // Re-sync squads
        SquadSyncHelper.syncToPlayer(sp);
        // Re-sync prisoner list
        PrisonerSyncHelper.syncToPlayer(sp);
        // Push the server-side AI config to the client.
        com.alvidor.squad.network.AiConfigSyncPacket.sendTo(sp);
        // Reload the chunk of a march this player left behind.
        recoverStrandedMarch(sp);
        // Limbo on the first join.
        gateFirstJoin(sp);

        // Replay persisted per-player race models from the
        // overworld's RaceLimboData.
        syncRaceModelsTo(sp);
        // Re-send the player's chosen race to their client.
        com.alvidor.race.KenshiRace chosenRace
                = com.alvidor.limbo.PlayerRaceState.current(sp);
        // A player with no chosen race gets no race packet. The models from syncRaceModelsTo are
        // still sent.
        if (chosenRace != null) {
            com.alvidor.network.KenshiPackets.CHANNEL.send(
                    net.minecraftforge.network.PacketDistributor.PLAYER
                            .with(() -> sp),
                    new com.alvidor.network.RaceClientSyncPacket(
                            chosenRace.name()));
        }
        // Export the continent world map (once).
        ContinentMapExporter.autoExportOnce(sp);
        // Re-push live wanted state on join.
        com.alvidor.crime.CrimeHandler.syncWanted(
                sp.m_284548_(), sp);
        // Re-send the player's waypoints.
        com.alvidor.limbo.PlayerWaypointState.syncTo(sp);
        // Catch the player up on world events from the overworld's log.
        com.alvidor.entity.npc.patrol.WorldEventLog
                .get(sp.m_284548_().m_7654_().m_129783_())
                .sendTo(sp);
        // Re-sync squads again after a delay
        final java.util.UUID uuid = sp.m_20148_();
        // The tasks capture the UUID and server, not sp, and look the player up again when they
        // run. A player who logged out in between is skipped, and one who relogged gets their
        // current entity.
        final net.minecraft.server.MinecraftServer server = sp.m_20194_();
        // Two delayed passes, at 60 and 200 in scheduleTask's units, repeat the squad sync. Only
        // the later pass also recalls members.
        com.alvidor.command.KenshiCommand.scheduleTask(60, () -> {
            var p = server.m_6846_().m_11259_(uuid);
            if (p != null) com.alvidor.squad.network.SquadSyncHelper.syncToPlayer(p);
        });
        // Later, re-sync once more and recall sortie squad members
        // left more than 20 blocks away from the player.
        com.alvidor.command.KenshiCommand.scheduleTask(200, () -> {
            var p = server.m_6846_().m_11259_(uuid);
            if (p != null) {
                com.alvidor.squad.network.SquadSyncHelper.syncToPlayer(p);
                recallStrandedMembers(p);
            }
        });
    }

    /**
     * If this player's march isn't loaded but a march position hint is
     * stored, add a {@link RaidMarchEntity#MARCH_TICKET} ticket over that
     * chunk so it loads again.
     */
    private static void recoverStrandedMarch(ServerPlayer sp) {
        net.minecraft.server.level.ServerLevel level = sp.m_284548_();
        java.util.UUID owner = sp.m_20148_();
        // The march is already loaded -- nothing to do here.
        if (RaidMarchSim.findMarch(level, owner) != null) return;
        // Hints are keyed by owner UUID. With no hint, a march that is not loaded stays unloaded.
        net.minecraft.core.BlockPos hint
                = SiegeData.get(level).marchHints.get(owner);
        if (hint == null) return;
        // Shifting right by 4 turns block coordinates into chunk coordinates and floors negatives.
        // x = 37 gives chunk 2, and x = -1 gives chunk -1.
        net.minecraft.world.level.ChunkPos cp
                = new net.minecraft.world.level.ChunkPos(
                        hint.m_123341_() >> 4, hint.m_123343_() >> 4);
        // The chunk position is passed as both the ticket position and the ticket value.
        level.m_7726_().m_8387_(
                RaidMarchEntity.MARCH_TICKET, cp, 3, cp);
    }

    /**
     * Teleports the player's stranded SORTIE squad members back next to
     * them. Skips folded squads, members marching with the player's raid
     * or assigned to one of their siege operations, and any member that
     * is dead, imprisoned, marching, carried, fighting a live target,
     * busy with a carry, or already within 20 blocks.
     */
    private static void recallStrandedMembers(ServerPlayer sp) {
        ServerLevel level = sp.m_284548_();
        UUID owner = sp.m_20148_();
        // The march and the operation list are looked up once, before the loop, and every member
        // is checked against both.
        RaidMarchEntity march = RaidMarchSim.findMarch(level, owner);
        List<SiegeDirector.Operation> ops = SiegeData.get(level).operations;
        for (Squad squad : PlayerSquadData.get(level).getSquads(owner)) {
            // Folded squads and every category other than SORTIE are left where they are.
            if (squad.isFolded() || squad.getCategory() != Squad.Category.SORTIE) continue;
            for (UUID memberId : squad.getMembers()) {
                if (march != null && march.hasMember(memberId)) continue;
                boolean inOperation = false;
                for (SiegeDirector.Operation op : ops) {
                    if (owner.equals(op.ownerPlayer) && op.troops.contains(memberId)) {
                        inOperation = true;
                        break;
                    }
                }
                if (inOperation) continue;
                if (!(level.m_8791_(memberId) instanceof KenshiMobBase mob)) continue;
                // A getCarrierId() of 0 or more means a carrier holds the mob. Only negative
                // values count as free.
                if (!mob.m_6084_() || mob.isImprisoned() || mob.marching
                        || mob.getCarrierId() >= 0) continue;
                // A mob whose target is dead is still recalled.
                if (mob.m_5448_() != null && mob.m_5448_().m_6084_()) continue;
                if (CarrySystem.isBusy(mob)) continue;
                // This is a squared distance: 400 is 20 squared, so members within 20 blocks stay
                // put.
                if (mob.m_20280_(sp) < 400.0) continue;
                // Land within two blocks of the player.
                double ox = (level.f_46441_.m_188500_() - 0.5) * 4.0;
                // Each offset is (r - 0.5) * 4 for r in [0, 1), so x and z each land in [-2, 2)
                // around the player. For example, r = 0.9 gives +1.6.
                double oz = (level.f_46441_.m_188500_() - 0.5) * 4.0;
                // Only x and z are offset. The player's own position is passed as the last
                // argument.
                SquadTeleport.moveTo(level, mob, sp.m_20185_() + ox,
                        sp.m_20189_() + oz, sp.m_20182_());
            }
        }
    }

    /** On every login, pin the world spawn to The Hub on a continents
     *  world, then send players who haven't entered the real world yet
     *  (no {@code kenshiSpawned} flag) into Limbo. */
    private static void gateFirstJoin(net.minecraft.server.level.ServerPlayer sp) {
        net.minecraft.server.level.ServerLevel overworld
                = sp.m_20194_().m_129783_();

        // Pin the world spawn to The Hub.
        var hub = findHub(overworld);
        // The spawn is re-pinned on every login, before the kenshiSpawned check, so returning
        // players reset it too. Off a continents world it is left alone.
        if (hub != null) {
            net.minecraft.core.BlockPos pos = citySpawn(overworld, hub);
            overworld.m_8733_(pos, 0f);
        }

        // Both session flags live in the PlayerPersisted sub-compound. enterRealWorld sets
        // kenshiSpawned in the same place.
        net.minecraft.nbt.CompoundTag data = sp.getPersistentData();
        net.minecraft.nbt.CompoundTag root
                = data.m_128469_("PlayerPersisted");
        // Players who already entered the real world skip Limbo.
        if (root.m_128471_("kenshiSpawned")) return;
        com.alvidor.limbo.RaceLimbo.teleportIn(sp);
    }

    /** Sends every persisted per-player race model from the overworld's
     *  {@code RaceLimboData} to {@code sp}. */
    private static void syncRaceModelsTo(net.minecraft.server.level.ServerPlayer sp) {
        com.alvidor.limbo.RaceLimboData data
                = com.alvidor.limbo.RaceLimboData.get(
                        sp.m_284548_().m_7654_().m_129783_());
        for (var e : data.playerModelRace.entrySet()) {
            com.alvidor.network.KenshiPackets.CHANNEL.send(
                    net.minecraftforge.network.PacketDistributor.PLAYER
                            .with(() -> sp),
                    new com.alvidor.network.RaceModelSyncPacket(
                            e.getKey(), e.getValue()));
        }
    }

    /** The Hub city on a continents world; {@code null} otherwise. */
    @Nullable
    private static CitySites.City findHub(
            net.minecraft.server.level.ServerLevel level) {
        KenshiBiomeSource bs = KenshiBiomeSource.of(level);
        if (bs == null || !bs.isContinentsWorld()) return null;
        var tdf = new KenshiTerrainDensityFunction(
                bs.getSeedOffset(), bs.getIslandScale());
        for (CitySites.City c : CitySites.named(level.m_7328_(), tdf)) {
            if ("The Hub".equals(c.name())) return c;
        }
        return null;
    }

    /** Enters the real world with no preferred city. */
    public static void enterRealWorld(net.minecraft.server.level.ServerPlayer sp) {
        // An empty name skips the named-city lookup and goes straight to the neutral or Hub
        // choice.
        enterRealWorld(sp, "");
    }

    /** Moves the player into the overworld at a city's spawn: the named
     *  town if given and found, else a random neutral town if the
     *  {@code alvidor_respawn_neutral} flag is set, else The Hub.
     *  Stamps {@code kenshiSpawned}, re-syncs wanted state and squads
     *  and hands out the starter kit. Does nothing if no city resolves. */
    public static void enterRealWorld(net.minecraft.server.level.ServerPlayer sp,
            String wantCity) {
        net.minecraft.server.level.ServerLevel overworld
                = sp.m_284548_().m_7654_().m_129783_();
        net.minecraft.nbt.CompoundTag data = sp.getPersistentData();
        net.minecraft.nbt.CompoundTag root
                = data.m_128469_("PlayerPersisted");
        // The neutral flag is read before a destination is chosen and cleared once entry succeeds,
        // so it applies to a single entry.
        boolean respawnNeutral = root.m_128471_("alvidor_respawn_neutral");

        // A null name and an empty name are treated the same: no named lookup.
        CitySites.City dest = (wantCity != null && !wantCity.isEmpty())
                ? findCityByName(overworld, wantCity) : null;
        if (dest == null && respawnNeutral) {
            dest = findRandomNeutralCity(overworld, sp);
        }
        if (dest == null) dest = findHub(overworld);
        // Returning here leaves kenshiSpawned unset and gives no kit, so the next login runs the
        // Limbo gate again.
        if (dest == null) return;
        net.minecraft.core.BlockPos dp = citySpawn(overworld, dest);
        // Adding 0.5 centres the player on the spawn block. Yaw and pitch are kept.
        sp.m_8999_(overworld, dp.m_123341_() + 0.5,
                dp.m_123342_(), dp.m_123343_() + 0.5,
                sp.m_146908_(), sp.m_146909_());

        root.m_128379_("kenshiSpawned", true);
        root.m_128473_("alvidor_respawn_neutral");
        // The sub-compound is put back so both flag changes are kept even when the read above
        // created it fresh.
        data.m_128365_("PlayerPersisted", root);

        com.alvidor.crime.CrimeHandler.syncWanted(overworld, sp);
        SquadSyncHelper.syncToPlayer(sp);
        // The kit comes after the teleport and the flag stamp. Every call that gets past the null
        // check hands out another kit.
        giveStarterKit(sp);
    }

    /** Starter kit: 15 Kats, a first-aid item, two bread and, if
     *  registered, an Iron Club, followed by three hint lines. Robot-race
     *  players get a Repair Kit instead of the Basic First Aid Kit. */
    private static void giveStarterKit(ServerPlayer sp) {
        net.minecraft.world.item.ItemStack kats = new net.minecraft.world.item.ItemStack(
                com.alvidor.item.KenshiItems.KAT.get(), 15);
        // Robot-race players get a Repair Kit; everyone else a basic
        // first aid kit at half durability.
        boolean robot = com.alvidor.combat.FirstAid
                .isRobot(sp);
        net.minecraft.world.item.ItemStack kit = robot
                ? new net.minecraft.world.item.ItemStack(
                        com.alvidor.item.KenshiItems.REPAIR_KIT.get())
                : new net.minecraft.world.item.ItemStack(
                        com.alvidor.item.KenshiItems.BASIC_FIRST_AID_KIT.get());
        if (!robot) {
            // The damage is half the max damage, using integer division. A max of 101 gives 50
            // damage.
            kit.m_41721_(kit.m_41776_() / 2);
        }
        net.minecraft.world.item.ItemStack bread = new net.minecraft.world.item.ItemStack(
                net.minecraft.world.item.Items.f_42406_, 2);
        // Starter weapon: an Iron Club from the Kenshi weapon registry.
        net.minecraft.world.item.Item clubItem
                = com.alvidor.item.KenshiItems.kenshiWeapon("iron_club");
        // Add to the inventory; whatever doesn't fit is dropped at the
        // player's feet.
        if (!sp.m_150109_().m_36054_(kats)) sp.m_36176_(kats, false);
        // Each stack is tried on its own, so a nearly full inventory can keep some items and drop
        // others.
        if (!sp.m_150109_().m_36054_(kit))  sp.m_36176_(kit, false);
        if (!sp.m_150109_().m_36054_(bread)) sp.m_36176_(bread, false);
        // The club is skipped when the weapon registry has no iron_club.
        if (clubItem != null) {
            net.minecraft.world.item.ItemStack club
                    = new net.minecraft.world.item.ItemStack(clubItem);
            if (!sp.m_150109_().m_36054_(club)) sp.m_36176_(club, false);
        }
        // Three gray hint lines, each a translation key.
        sendHint(sp, "alvidor.msg.hint.hub1");
        sendHint(sp, "alvidor.msg.hint.hub2");
        sendHint(sp, "alvidor.msg.hint.hub3");
    }

    private static void sendHint(net.minecraft.server.level.ServerPlayer sp,
            String key) {
        sp.m_213846_(net.minecraft.network.chat.Component
                .m_237115_(key)
                .m_130940_(net.minecraft.ChatFormatting.GRAY));
    }

    /** Spawn point in a city. On a Kenshi world, the first of the city
     *  plan's plaza spots with air at feet and head on the surface;
     *  otherwise, or if none is clear, two blocks above the city's flat
     *  centre. */
    private static net.minecraft.core.BlockPos citySpawn(
            net.minecraft.server.level.ServerLevel level, CitySites.City c) {
        // Plaza spots are tried whenever a biome source exists, not only on a continents world.
        KenshiBiomeSource bs = KenshiBiomeSource.of(level);
        if (bs != null) {
            CityPlan plan = CityPlan.of(c, level.m_7328_());
            // Take the first of up to 12 plaza spots with a clear
            // 2-tall air gap above the surface.
            for (int i = 0; i < 12; i++) {
                int[] sp = plan.plazaSpot(i);
                // The height comes from the surface heightmap at the spot. Both p and the block
                // above it must be air.
                int y = level.m_6924_(
                        net.minecraft.world.level.levelgen.Heightmap
                                .Types.MOTION_BLOCKING_NO_LEAVES,
                        sp[0], sp[1]);
                net.minecraft.core.BlockPos p
                        = new net.minecraft.core.BlockPos(sp[0], y, sp[1]);
                if (level.m_8055_(p).m_60795_()
                        && level.m_8055_(p.m_7494_()).m_60795_()) return p;
            }
        }
        // The fallback is two blocks above the city's flat Y at its centre, with no air check.
        return new net.minecraft.core.BlockPos(
                c.cx(), c.flatY() + 2, c.cz());
    }

    /** Look up a town by exact display name. Returns {@code null} on
     *  unknown name or off a continents world. */
    @Nullable
    private static CitySites.City findCityByName(
            net.minecraft.server.level.ServerLevel level, String name) {
        KenshiBiomeSource bs = KenshiBiomeSource.of(level);
        if (bs == null || !bs.isContinentsWorld()) return null;
        var tdf = new KenshiTerrainDensityFunction(
                bs.getSeedOffset(), bs.getIslandScale());
        for (CitySites.City c : CitySites.named(level.m_7328_(), tdf)) {
            // Non-town cities are never matched, and the name match is exact and case-sensitive.
            if (!c.town()) continue;
            if (c.name().equals(name)) return c;
        }
        return null;
    }

    /** Pick a random town whose faction is NEUTRAL to the player.
     *  Excludes the Hub, non-towns and factionless towns. Returns
     *  {@code null} if no such town exists. */
    @Nullable
    private static CitySites.City findRandomNeutralCity(
            net.minecraft.server.level.ServerLevel level,
            ServerPlayer sp) {
        KenshiBiomeSource bs = KenshiBiomeSource.of(level);
        if (bs == null || !bs.isContinentsWorld()) return null;
        var tdf = new KenshiTerrainDensityFunction(
                bs.getSeedOffset(), bs.getIslandScale());
        FactionManager fm = FactionManager.get(level);
        java.util.List<CitySites.City> candidates
                = new java.util.ArrayList<>();
        for (CitySites.City c : CitySites.named(level.m_7328_(), tdf)) {
            if (!c.town()) continue;
            if ("The Hub".equals(c.name())) continue;
            var fid = c.faction().toFactionId();
            // Towns without a faction have no reputation to test and are skipped.
            if (fid == com.alvidor.factions.FactionId.NONE) continue;
            int rep = fm.getPlayerReputation(sp.m_20148_(), fid);
            // Only the NEUTRAL tier qualifies. Towns in any other tier are excluded.
            if (FactionManager.relationTier(rep)
                    != FactionManager.RelationTier.NEUTRAL) continue;
            candidates.add(c);
        }
        if (candidates.isEmpty()) return null;
        // The index is drawn from the level's random source and falls in [0, size).
        return candidates.get(
                level.f_46441_.m_188503_(candidates.size()));
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        net.minecraft.server.level.ServerLevel level = sp.m_284548_();
        // Forget the player's card-request state.
        com.alvidor.network.PlayerCardRequestPacket.forget(sp.m_20148_());
        // Snapshot every squad the player owns into the server-wide vault.
        com.alvidor.squad.SquadVault.snapshotPlayerSquads(level.m_7654_().m_129783_(), sp.m_20148_());
        // A player carried off by an NPC is put into the nearest free cage.
        if (!(sp.m_20202_() instanceof KenshiMobBase carrier)) return;
        // If the player rides a Kenshi mob that is not carrying them, the handler stops here.
        if (sp.m_20148_().equals(carrier.getCarriedPlayerId())) {
            // Release before caging.
            com.alvidor.carry.CarrySystem.releasePlayer(carrier);
        } else {
            return;
        }
        // A cannibal carrier selects the cage kind and sets a feast time instead of a jail term.
        boolean cannibal = carrier instanceof com.alvidor.entity.CannibalEntity;
        // The search is centred on the player's position, with a radius of 160.
        net.minecraft.core.BlockPos cage = com.alvidor.block.cage.CageRegistry
                .nearestFreeCage(level, sp.m_20183_(), 160.0, cannibal);
        // No free cage in range.
        if (cage == null) return;
        // A returned cage whose block entity is missing or of another type is skipped.
        if (!(level.m_7702_(cage)
                instanceof com.alvidor.block.cage.CageBlockEntity be)) return;
        be.imprison(sp);
        be.npcLock();
        if (cannibal) {
            // 48000 ticks is two in-game days at 24000 ticks a day.
            be.setFeastAt(level.m_46467_() + 48000L);
        } else {
            // 6000 ticks is a quarter of an in-game day, or five minutes at 20 ticks a second.
            be.setJailUntil(level.m_46467_() + 6000L);
        }
    }
}
