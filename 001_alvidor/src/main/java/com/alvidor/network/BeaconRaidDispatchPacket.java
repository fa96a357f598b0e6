/*
 * Receives a client's raid order and, on the server thread, turns it into a marching raid column.
 * The handler first checks that the sender has a beacon and that no march or siege of theirs is
 * running. It then resolves the target name against named NPC cities first and online players
 * second, gathers the chosen living troops, and takes the requested siege machines out of
 * territory storage. Next it moves the troops into a new raid squad, remembering their old squads,
 * and hands troops, machines and target to RaidMarchSim. For NPC cities it also declares war on
 * the city's current holder. encode and decode must keep the same field order.
 */
package com.alvidor.network;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.siege.CatapultTier;
import com.alvidor.entity.siege.RaidMarchSim;
import com.alvidor.factions.FactionId;
import com.alvidor.item.KenshiItems;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.network.SquadSyncHelper;
import com.alvidor.territory.TerritoryStorage;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> Server: commit the selected roster + the siege machines, and
 * march the whole raid column toward the chosen enemy city or another
 * player's Beacon.
 */
public final class BeaconRaidDispatchPacket {

    /**
     * Entity ids the client selected; the handler keeps only those it finds in the sender's CITY
     * squads.
     */
    public final List<UUID> memberIds;
    public final String targetName;
    /**
     * Requested machine counts by kind; the handler clamps negative values to zero, and the three
     * catapult counts also set how many tier entries the march receives.
     */
    public final int heavy;
    public final int medium;
    public final int light;
    public final int turrets;
    /** Attempt the town-capture mechanic (NPC towns only). */
    public final boolean capture;

    public BeaconRaidDispatchPacket(List<UUID> memberIds, String targetName,
                                    int heavy, int medium, int light, int turrets,
                                    boolean capture) {
        this.memberIds = memberIds;
        this.targetName = targetName;
        this.heavy = heavy;
        this.medium = medium;
        this.light = light;
        this.turrets = turrets;
        this.capture = capture;
    }

    public static void encode(BeaconRaidDispatchPacket pkt, FriendlyByteBuf buf) {
        // The id count is written before the ids so decode knows how many to read; the limit of 32
        // on the target name must match decode.
        buf.m_130130_(pkt.memberIds.size());
        for (UUID id : pkt.memberIds) buf.m_130077_(id);
        buf.m_130072_(pkt.targetName, 32);
        buf.m_130130_(pkt.heavy);
        buf.m_130130_(pkt.medium);
        buf.m_130130_(pkt.light);
        buf.m_130130_(pkt.turrets);
        buf.writeBoolean(pkt.capture);
    }

    public static BeaconRaidDispatchPacket decode(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        // The starting capacity is capped at the readable bytes divided by 16, so a large declared
        // count cannot preallocate a huge list. For example, n = 1000 with 160 readable bytes
        // starts at capacity 10. A negative n gives capacity 0, and the loop then does not run.
        List<UUID> ids = new ArrayList<>(Math.max(0, Math.min(n, buf.readableBytes() / 16)));
        for (int i = 0; i < n; i++) ids.add(buf.m_130259_());
        return new BeaconRaidDispatchPacket(ids, buf.m_130136_(32),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.readBoolean());
    }

    /**
     * The work runs later via enqueueWork; the packet is marked handled at once. Every rejection
     * below returns before any state is changed, except the faction step noted further down.
     */
    public static void handle(BeaconRaidDispatchPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            ServerLevel level = sp.m_284548_();
            UUID owner = sp.m_20148_();
            // The sender's beacon is where the column starts; a sender with no beacon is ignored
            // without any message.
            BlockPos origin = com.alvidor.territory.TerritoryData.get(level).beaconOf(owner);
            if (origin == null) return;
            // One operation at a time.
            if (RaidMarchSim.findMarch(level, owner) != null
                    || com.alvidor.entity.siege.SiegeDirector.operationOf(level, owner) != null) {
                sp.m_5661_(Component.m_237115_("alvidor.msg.raid.already_out"), false);
                return;
            }
            // ----- Resolve the target. -----
            KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
            CitySites.City npcCity = null;
            if (bs != null) {
                com.alvidor.worldgen.KenshiTerrainDensityFunction tdf =
                        new com.alvidor.worldgen.KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
                for (CitySites.City c : CitySites.named(level.m_7328_(), tdf)) {
                    // Cities are matched case-insensitively against the untrimmed name and are
                    // tried before players, so a player whose name matches a city cannot be
                    // targeted.
                    if (c.name().equalsIgnoreCase(pkt.targetName)) { npcCity = c; break; }
                }
            }
            BlockPos targetCenter;
            int targetRadius;
            String resolvedName;
            java.util.UUID targetPlayerOwner = null;
            if (npcCity != null) {
                targetCenter = new BlockPos(npcCity.cx(), npcCity.flatY(), npcCity.cz());
                targetRadius = npcCity.radius();
                resolvedName = npcCity.name();
            } else {
                // Player fallback: the name is trimmed before the lookup, unlike in the city match
                // above.
                ServerPlayer targetPlayer = level.m_7654_().m_6846_()
                        .m_11255_(pkt.targetName.trim());
                BlockPos tpos = targetPlayer != null
                        ? com.alvidor.territory.TerritoryData.get(level).beaconOf(targetPlayer.m_20148_()) : null;
                // A missing player, a player without a beacon and the sender themself are all
                // rejected with the same message.
                if (targetPlayer == null || tpos == null || targetPlayer.m_20148_().equals(owner)) {
                    sp.m_5661_(Component.m_237115_("alvidor.msg.raid.target_not_found"), false);
                    return;
                }
                com.alvidor.factions.PlayerFactionData pf =
                        com.alvidor.factions.PlayerFactionData.get(level);
                // Two players who resolve to the same leader count as allies and cannot raid each
                // other.
                if (pf.leaderOf(owner).equals(pf.leaderOf(targetPlayer.m_20148_()))) {
                    sp.m_5661_(Component.m_237115_("alvidor.msg.raid.target_ally"), false);
                    return;
                }
                targetPlayerOwner = targetPlayer.m_20148_();
                targetCenter = tpos;
                // For a player target the radius comes from that player's beacon territory; for a
                // city it comes from the city record.
                targetRadius = com.alvidor.territory.Territories.beaconRadius(level, targetPlayerOwner);
                resolvedName = targetPlayer.m_7755_().getString();
            }
            // A busy target center is refused for both kinds of target, before any troops or
            // machines are touched.
            if (RaidMarchSim.isTargetBusy(level, targetCenter)) {
                sp.m_5661_(Component.m_237115_("alvidor.msg.raid.target_busy"), false);
                return;
            }
            // ----- Resolve + validate the selected living roster. -----
            PlayerSquadData psd = PlayerSquadData.get(level);
            // A unit joins only if it is in one of the sender's CITY squads, its id was requested,
            // and it is a KenshiMobBase that passes m_6084_ and is not down. Other requested ids
            // are dropped without notice.
            List<KenshiMobBase> troops = new ArrayList<>();
            for (Squad s : psd.getSquads(owner)) {
                if (s.getCategory() != Squad.Category.CITY) continue;
                for (UUID id : s.getMembers()) {
                    if (!pkt.memberIds.contains(id)) continue;
                    if (level.m_8791_(id) instanceof KenshiMobBase kmb
                            && kmb.m_6084_() && !kmb.isDown()) {
                        troops.add(kmb);
                    }
                }
            }
            if (troops.isEmpty()) {
                sp.m_5661_(Component.m_237115_("alvidor.msg.raid.no_troops"), false);
                return;
            }
            // Expedition troops fight under the explicit PLAYER faction.
            for (KenshiMobBase kmb : troops) kmb.setFactionId(FactionId.PLAYER);
            // ----- Consume the machines from the base's shared storage. -----
            int heavy = Math.max(0, pkt.heavy), medium = Math.max(0, pkt.medium);
            int light = Math.max(0, pkt.light), turrets = Math.max(0, pkt.turrets);
            // Every kind is counted first, so a shortfall in any of them consumes none. Consumption
            // then happens in a fixed order: heavy, medium, light, then turrets.
            if (TerritoryStorage.count(level, owner, KenshiItems.CATAPULT_HEAVY.get()) < heavy
                    || TerritoryStorage.count(level, owner, KenshiItems.CATAPULT_MEDIUM.get()) < medium
                    || TerritoryStorage.count(level, owner, KenshiItems.CATAPULT.get()) < light
                    || TerritoryStorage.count(level, owner, KenshiItems.HARPOON_AUTOTURRET.get()) < turrets) {
                sp.m_5661_(Component.m_237115_("alvidor.msg.raid.not_enough_machines"), false);
                return;
            }
            TerritoryStorage.consume(level, owner, KenshiItems.CATAPULT_HEAVY.get(), heavy);
            TerritoryStorage.consume(level, owner, KenshiItems.CATAPULT_MEDIUM.get(), medium);
            TerritoryStorage.consume(level, owner, KenshiItems.CATAPULT.get(), light);
            TerritoryStorage.consume(level, owner, KenshiItems.HARPOON_AUTOTURRET.get(), turrets);
            // ----- Detachment: fresh squad + expedition order, re-homed from garrison. -----
            Squad raidSquad = new Squad(UUID.randomUUID(), "Raid: " + resolvedName);
            raidSquad.setCategory(Squad.Category.CITY);
            raidSquad.setCityRole(Squad.CityRole.GUARD);
            raidSquad.getOrder().setAttackMode(com.alvidor.squad.SquadOrder.AttackMode.ENEMIES);
            for (KenshiMobBase kmb : troops) {
                // Each troop leaves its current squad, and that squad's id is stored as its home
                // squad. A troop with no squad id, or whose squad is not found, gets no home squad
                // recorded.
                kmb.getSquadId().ifPresent(oldId -> {
                    Squad old = psd.findSquad(owner, oldId);
                    if (old != null) {
                        old.getMembers().remove(kmb.m_20148_());
                        kmb.setHomeSquadId(oldId); // remember the garrison squad
                    }
                });
                kmb.setSquadId(raidSquad.getId());
                raidSquad.getMembers().add(kmb.m_20148_());
            }
            // The raid squad is registered under the owner, and the client is resynced so its
            // squad list shows the move.
            psd.addSquad(owner, raidSquad);
            SquadSyncHelper.syncToPlayer(sp);
            // ----- Column -> march sim. -----
            List<CatapultTier> tiers = new ArrayList<>();
            for (int i = 0; i < heavy; i++) tiers.add(CatapultTier.HEAVY);
            for (int i = 0; i < medium; i++) tiers.add(CatapultTier.MEDIUM);
            for (int i = 0; i < light; i++) tiers.add(CatapultTier.LIGHT);
            // The capture flag is true only when it was requested, the target is an NPC city and
            // that city is a town; raids on player beacons never capture.
            RaidMarchSim.startOutbound(level, owner, resolvedName, troops, origin,
                    targetCenter, targetRadius, tiers, turrets, raidSquad.getId(),
                    pkt.capture && npcCity != null && npcCity.town());
            // Raiding an NPC city declares war on the faction currently holding it.
            if (npcCity != null) {
                // The war target is whichever faction CityOwnership reports as holding the city at
                // this moment.
                com.alvidor.factions.FactionManager.get(level).declareRaidWar(
                        sp.m_20148_(),
                        com.alvidor.entity.npc.patrol.CityOwnership
                                .currentFaction(level, npcCity).toFactionId());
            }
            // The confirmation gives the number of troops that actually joined, which can be fewer
            // than the ids requested.
            sp.m_5661_(Component.m_237110_("alvidor.msg.raid.dispatched",
                    troops.size(), resolvedName), false);
        });
        ctx.get().setPacketHandled(true);
    }
}
