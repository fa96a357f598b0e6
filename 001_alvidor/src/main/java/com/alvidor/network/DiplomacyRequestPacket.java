/*
 * Answers a client's request for the diplomacy map. The empty request arrives, the handler runs
 * gather for the sender's level and UUID on the server thread, and the resulting
 * DiplomacyDataPacket goes back to that same player only. gather first builds settlement rows from
 * every named city and village. It then builds one faction entry for each WorldFaction that has a
 * capital and is neither PLAYER_HELD nor hidden, and finally collects the viewer's pending
 * invites. Settlements and factions are gathered only while a KenshiBiomeSource instance is
 * active; invites are gathered either way.
 */
package com.alvidor.network;

import com.alvidor.AlviDor;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.factions.BribePricing;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Client -> Server : the diplomacy map GUI wants the full sync.
 */
public final class DiplomacyRequestPacket {

    public static void encode(DiplomacyRequestPacket pkt, FriendlyByteBuf buf) {
        // empty payload — the player identity rides on the packet sender.
    }

    /**
     * There is nothing to read, so every request decodes to a fresh empty instance.
     */
    public static DiplomacyRequestPacket decode(FriendlyByteBuf buf) {
        return new DiplomacyRequestPacket();
    }

    /**
     * The reply is computed for each sender and routed with PacketDistributor.PLAYER, so one
     * player's reputation, bribe quotes and invites are addressed only to that player.
     */
    public static void handle(DiplomacyRequestPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            DiplomacyDataPacket data = gather(sp.m_284548_(), sp.m_20148_());
            KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), data);
        });
        ctx.get().setPacketHandled(true);
    }

    /** Wire-encode one faction's current bribe quote. */
    private static DiplomacyDataPacket.BribeQuoteDTO bribeQuote(
            ServerLevel level,
            UUID viewer, FactionId fid,
            int heldCities) {
        BribePricing.Quote q =
                BribePricing.quote(level, viewer, fid, heldCities);
        List<DiplomacyDataPacket.BribeFactorDTO> fs = new ArrayList<>(q.factors().size());
        for (BribePricing.Factor w : q.factors()) {
            fs.add(new DiplomacyDataPacket.BribeFactorDTO(
                    (byte) w.weight().ordinal(), w.mult(), w.arg()));
        }
        return new DiplomacyDataPacket.BribeQuoteDTO(
                q.cost(), q.step(), q.blockKey() == null ? "" : q.blockKey(), fs);
    }

    /**
     * The steps run in a fixed order because later ones reuse earlier results. The city lists feed
     * both the settlement rows and the capitals map, and the capitals map decides which factions
     * and which relations are listed.
     */
    public static DiplomacyDataPacket gather(ServerLevel level, UUID viewer) {
        List<DiplomacyDataPacket.SettlementDTO> settlements = new ArrayList<>();
        List<DiplomacyDataPacket.FactionDTO> factions = new ArrayList<>();

        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        PatrolSim sim = PatrolSim.get(level);
        // Without an active biome source no city sites can be computed, so the packet goes out
        // with empty settlement and faction lists but still carries invites.
        if (bs != null) {
            KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(
                    bs.getSeedOffset(), bs.getIslandScale());
            long seed = level.m_7328_();
            List<CitySites.City> namedList = CitySites.named(seed, tdf);
            List<CitySites.City> villageList = CitySites.allVillages(seed, tdf);
            // Named cities come first in all, so they come before villages in the settlement list
            // the GUI receives.
            List<CitySites.City> all = new ArrayList<>(namedList);
            all.addAll(villageList);
            AlviDor.LOGGER.info(
                    "[Diplomacy] gather: named={} villages={} all={}",
                    namedList.size(), villageList.size(), all.size());

            CityOwnership cityOwnership = CityOwnership.get(level);
            // Each faction's capital among the named cities, if it has one.
            Map<WorldFaction, String> capitals =
                    new LinkedHashMap<>();
            // Only named cities are offered as capitals. A faction whose capitalOf returns null is
            // left out of the map, which later drops it from the faction list and from every
            // relation list.
            for (WorldFaction f :
                    WorldFaction.values()) {
                String cap = cityOwnership.capitalOf(level, f, namedList);
                if (cap != null) capitals.put(f, cap);
            }

            for (CitySites.City c : all) {
                String key = PatrolSim.key(c);
                // The guard and patrol counts for the settlement row come from this reserve.
                PatrolSim.CityReserve res = sim.reserve(c);
                // Use the city's current OWNER for leader + displayed faction.
                WorldFaction owner =
                        CityOwnership.currentFaction(level, c);
                // Dead leaders are sent as "" so the GUI shows
                // "no leader".
                PatrolSim.LeaderRecord ld = sim.ensureLeaderIdentity(
                        level, key, owner, c.town() ? 1 : 0);
                // If a player faction has taken the city, show that
                // faction's name instead of the owner's display name.
                UUID heldBy = CityOwnership.playerHolderOf(level, c);
                // ownerName is the player faction's name when a player holds the city, otherwise
                // the owner's display name. factionName and color still come from the owner either
                // way.
                String ownerName = heldBy != null
                        ? PlayerFactionData.get(level).nameOf(heldBy)
                        : owner.displayName;
                settlements.add(new DiplomacyDataPacket.SettlementDTO(
                        key, c.name(), owner.name(), ownerName,
                        owner.color, c.cx(), c.cz(), c.radius(), c.town(),
                        res.guard, res.guardMax, res.patrol, res.patrolMax,
                        ld.alive ? ld.name : "", ld.tier, ld.alive, ld.unavailableUntil));
            }

            FactionManager fm =
                    FactionManager.get(level);
            // One pass for every faction's city count as seen by the
            // viewer — feeds the bribe quote of each faction.
            Map<FactionId, Integer> heldCities =
                    BribePricing.heldCitiesOf(level, viewer);

            // The order of WorldFaction.values() sets the order of the faction list.
            for (WorldFaction f :
                    WorldFaction.values()) {
                // PLAYER_HELD marks player-conquered cities; it is not
                // a faction tab of its own.
                if (f == WorldFaction.PLAYER_HELD) continue;
                String capKey = capitals.get(f);
                if (capKey == null) continue; // no capital, not listed
                // A faction that reaches this point is listed. NONE can be listed, but it gets
                // reputation 0 and no relations.
                FactionId fid = f.toFactionId();
                // Hidden factions never appear in the Diplomacy GUI.
                if (fid.isHidden()) continue;
                int relation = (fid == FactionId.NONE) ? 0 : fm.getPlayerReputation(viewer, fid);
                // Faction leader: the top tier (2) of the leader roster.
                PatrolSim.LeaderRecord ld = sim.ensureLeaderIdentity(
                        level, PatrolSim.factionLeaderKey(f), f, 2);
                // Relations to every OTHER listed, non-NONE faction.
                List<DiplomacyDataPacket.FactionRelationDTO> rels = new ArrayList<>();
                // The inner filters repeat the outer ones and add the NONE check, so a relation
                // list names only factions that are listed themselves. For example, with capitals
                // for A, B and a hidden C, A's list holds only B.
                if (fid != FactionId.NONE) {
                    // Lists relations to every other listed faction (capital, not PLAYER_HELD, not
                    // hidden) that isn't NONE.
                    for (WorldFaction other :
                            WorldFaction.values()) {
                        if (other == f) continue;
                        if (other == WorldFaction.PLAYER_HELD) continue;
                        if (!capitals.containsKey(other)) continue;
                        FactionId otherFid = other.toFactionId();
                        if (otherFid == FactionId.NONE) continue;
                        if (otherFid.isHidden()) continue;
                        rels.add(new DiplomacyDataPacket.FactionRelationDTO(
                                other.name(), other.displayName,
                                fm.getRelation(fid, otherFid)));
                    }
                }
                // A faction in which the viewer holds no cities is quoted with a held-city count
                // of 0 through getOrDefault.
                factions.add(new DiplomacyDataPacket.FactionDTO(
                        f.name(), f.displayName, f.color, relation, capKey,
                        ld.alive ? ld.name : "", ld.alive, ld.unavailableUntil,
                        rels, bribeQuote(level, viewer, fid,
                                heldCities.getOrDefault(fid, 0))));
            }
        }

        // Pending invitations addressed TO the viewer.
        PlayerFactionData pf =
                PlayerFactionData.get(level);
        List<DiplomacyDataPacket.InviteDTO> invites = new ArrayList<>();
        // Each inviter's name is looked up first as a ServerPlayer, then through the
        // GameProfileCache, and stays "?" when neither lookup finds the UUID.
        for (UUID leaderId : pf.invitesFor(viewer)) {
            String leaderName = "?";
            ServerPlayer lp =
                    level.m_7654_().m_6846_().m_11259_(leaderId);
            if (lp != null) leaderName = lp.m_36316_().getName();
            else {
                GameProfileCache cached =
                        level.m_7654_().m_129927_();
                if (cached != null) {
                    Optional<GameProfile> prof =
                            cached.m_11002_(leaderId);
                    if (prof.isPresent()) leaderName = prof.get().getName();
                }
            }
            // The third field is the faction name PlayerFactionData gives for the inviter, not the
            // inviter's own name.
            invites.add(new DiplomacyDataPacket.InviteDTO(
                    leaderId, leaderName, pf.nameOf(leaderId)));
        }
        // The tick stamp is taken after all lookups, from the same level, and becomes
        // serverGameTime, against which every cool-down in the packet is compared.
        return new DiplomacyDataPacket(settlements, factions, invites, level.m_46467_());
    }
}
