package com.alvidor.network;

import com.alvidor.AlviDor;
import com.alvidor.alife.Settlement;
import com.alvidor.alife.WorldSim;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.FallenCityData;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.polity.PlayerStances;
import com.alvidor.polity.Polity;
import com.alvidor.polity.PolityRef;
import com.alvidor.territory.TerritoryData;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Comparator;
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
 * C-&gt;S: the player is viewing the <b>Diplomacy</b> tab and wants a fresh
 * {@link DiplomacyDataPacket}.
 *
 * <p>Deliberately empty: there is no "which faction am I asking about" field a
 * client could fill with somebody else. {@code ctx.getSender()} is the player,
 * and the server gathers from their point of view only.</p>
 *
 * <p>{@link #handle} enqueues the work; gathering runs on the game thread and
 * replies to the sender alone.</p>
 */
public final class DiplomacyRequestPacket {

    /**
     * There is no payload: encode writes nothing and decode reads nothing.
     */
    public static void encode(DiplomacyRequestPacket pkt, FriendlyByteBuf buf) {}

    public static DiplomacyRequestPacket decode(FriendlyByteBuf buf) {
        return new DiplomacyRequestPacket();
    }

    public static void handle(DiplomacyRequestPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            // Without a sending player, nothing is gathered and nothing is sent.
            if (sp == null) {
                return;
            }
            // The snapshot is built from the sender's own level and UUID, and the reply goes to
            // that player only.
            DiplomacyDataPacket data = gather(sp.m_284548_(), sp.m_20148_());
            KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), data);
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Builds the whole snapshot from the viewer's side. With no active biome source, settlements
     * and factions stay empty, but invites, player factions, the DIPLOMACY right and the game time
     * are still filled in.
     */
    public static DiplomacyDataPacket gather(ServerLevel level, UUID viewer) {
        List<DiplomacyDataPacket.SettlementDTO> settlements = new ArrayList<>();
        List<DiplomacyDataPacket.FactionDTO> factions = new ArrayList<>();

        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        PatrolSim sim = PatrolSim.get(level);
        if (bs != null) {
            KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(
                    bs.getSeedOffset(), bs.getIslandScale());
            long seed = level.m_7328_();
            // Named cities and villages are both listed; capitals come from named cities only.
            List<CitySites.City> namedList = CitySites.named(seed, tdf);
            List<CitySites.City> villageList = CitySites.allVillages(seed, tdf);
            // Named cities come first, then villages. The settlement rows keep this order.
            List<CitySites.City> all = new ArrayList<>(namedList);
            all.addAll(villageList);
            AlviDor.LOGGER.info("[Diplomacy] gather: named={} villages={} all={}",
                    namedList.size(), villageList.size(), all.size());

            CityOwnership ownership = CityOwnership.get(level);
            // The LinkedHashMap keeps WorldFaction order. A faction gets an entry only when
            // capitalOf returns a key.
            Map<WorldFaction, String> capitals = new LinkedHashMap<>();
            for (WorldFaction f : WorldFaction.values()) {
                String cap = ownership.capitalOf(level, f, namedList);
                if (cap != null) capitals.put(f, cap);
            }

            for (CitySites.City c : all) {
                String key = Settlement.key(c);
                Settlement res = WorldSim.get(level).settlement(c);
                WorldFaction owner = CityOwnership.currentFaction(level, c);
                // A settlement leader gets tier 1 in a town and 0 in a village. Faction leaders
                // below use tier 2 under their own key.
                PatrolSim.LeaderRecord ld = sim.ensureLeaderIdentity(level, key, owner, c.town() ? 1 : 0);
                UUID playerHolder = CityOwnership.playerHolderOf(level, c);
                // A player-held settlement shows the holder's player-faction name. Any other
                // settlement shows the world faction's display name.
                String ownerName = playerHolder != null
                        ? PlayerFactionData.get(level).nameOf(playerHolder)
                        : owner.displayName;
                settlements.add(new DiplomacyDataPacket.SettlementDTO(
                        key, c.name(), owner.name(), ownerName, owner.color,
                        c.cx(), c.cz(), c.radius(), c.town(),
                        res.guard, res.guardMax, res.patrol, res.patrolMax,
                        ld.alive ? ld.name : "", ld.tier, ld.alive, ld.unavailableUntil));
            }

            // Relations and trust are read through Polity.
            FactionManager fm = FactionManager.get(level);
            PolityRef me = Polity.of(level, viewer);
            for (WorldFaction f : WorldFaction.values()) {
                if (f == WorldFaction.PLAYER_HELD) continue; // player factions are listed separately
                String capKey = capitals.get(f);
                if (capKey == null) continue; // no capital
                FactionId fid = f.toFactionId();
                // Hidden factions are not listed.
                if (fid.isHidden()) continue;
                PolityRef other = PolityRef.npc(fid);
                int relation = fm.relation(me, other);
                // The faction leader is keyed by factionLeaderKey, separately from any settlement
                // leader.
                PatrolSim.LeaderRecord ld = sim.ensureLeaderIdentity(level, PatrolSim.factionLeaderKey(f), f, 2);

                // This faction's relations toward every other faction with a capital.
                List<DiplomacyDataPacket.FactionRelationDTO> rels = new ArrayList<>();
                // FactionId.NONE gets an empty relation list here and zero trust values below.
                if (fid != FactionId.NONE) {
                    for (WorldFaction other2 : WorldFaction.values()) {
                        // Skips the faction itself and any faction that is not listed (no capital,
                        // PLAYER_HELD or hidden). A target mapping to NONE is skipped too.
                        if (other2 == f || other2 == WorldFaction.PLAYER_HELD || !capitals.containsKey(other2)) continue;
                        FactionId other2Fid = other2.toFactionId();
                        if (other2Fid == FactionId.NONE || other2Fid.isHidden()) continue;
                        rels.add(new DiplomacyDataPacket.FactionRelationDTO(
                                other2.name(), other2.displayName, fm.getRelation(fid, other2Fid)));
                    }
                }
                // The leader name is sent empty unless the leader is alive.
                factions.add(new DiplomacyDataPacket.FactionDTO(f.name(), f.displayName, f.color,
                        relation, capKey, ld.alive ? ld.name : "", ld.alive, ld.unavailableUntil,
                        rels,
                        // FactionId.NONE has no trust values.
                        fid == FactionId.NONE ? 0 : fm.trust(me, other),
                        fid == FactionId.NONE ? 0 : fm.playerTarget(viewer, fid),
                        fid == FactionId.NONE ? 0 : fm.trustGainedToday(me, other),
                        fid == FactionId.NONE ? 0
                                : FactionManager.trustRoomToday(fm.trust(me, other),
                                        fm.trustGainedToday(me, other))));
            }
        }
        // Invites carry the inviting leader's name, online or from the profile cache.
        PlayerFactionData pf = PlayerFactionData.get(level);
        List<DiplomacyDataPacket.InviteDTO> invites = new ArrayList<>();
        for (UUID leader : pf.invitesFor(viewer)) {
            // Stays "?" when the leader is neither online nor found in the profile cache.
            String name = "?";
            ServerPlayer lp = level.m_7654_().m_6846_().m_11259_(leader);
            if (lp != null) {
                name = lp.m_36316_().getName();
            } else {
                GameProfileCache cached = level.m_7654_().m_129927_();
                if (cached != null) {
                    Optional<GameProfile> prof = cached.m_11002_(leader);
                    if (prof.isPresent()) name = prof.get().getName();
                }
            }
            invites.add(new DiplomacyDataPacket.InviteDTO(leader, name, pf.nameOf(leader)));
        }
        return new DiplomacyDataPacket(settlements, factions, invites,
                playerFactions(level, viewer),
                pf.may(viewer, PlayerFactionData.Right.DIPLOMACY),
                level.m_46467_());
    }

    /** The player-faction half of the Diplomacy table, sorted by name. */
    static List<DiplomacyDataPacket.PlayerFactionDTO> playerFactions(ServerLevel level, UUID viewer) {
        PlayerFactionData pf = PlayerFactionData.get(level);
        PlayerStances st = FactionManager.get(level).stances();
        // The viewer's root. Stances and the pending lookups below are all taken relative to it.
        UUID mine = pf.leaderOf(viewer);
        // Roots worth listing: any root with an online member (counted), any beacon owner,
        // and any root with a stance toward or from the viewer's faction.
        Map<UUID, int[]> roots = new LinkedHashMap<>();
        for (ServerPlayer p :
                level.m_7654_().m_6846_().m_11314_()) {
            UUID root = pf.leaderOf(p.m_20148_());
            // Counts online players per root. The int[1] holder lets computeIfAbsent return a
            // shared counter to increment.
            roots.computeIfAbsent(root, k -> new int[1])[0]++;
        }
        TerritoryData td = TerritoryData.get(level);
        // Beacon owners and stance partners are added with a count of 0 and are never incremented.
        // Their online value stays 0 unless a member is online.
        for (UUID owner : td.beaconOwners()) roots.computeIfAbsent(pf.leaderOf(owner), k -> new int[1]);
        st.forEachOf(mine, (other, s) -> roots.computeIfAbsent(other, k -> new int[1]));
        st.forEachToward(mine, (other, s) -> roots.computeIfAbsent(other, k -> new int[1]));
        // The viewer's own faction is never listed.
        roots.remove(mine);
        List<DiplomacyDataPacket.PlayerFactionDTO> out = new ArrayList<>();
        long now = level.m_46467_();
        for (Map.Entry<UUID, int[]> e : roots.entrySet()) {
            UUID r = e.getKey();
            if (!pf.isLeader(r)) continue;                        // only faction roots
            if (FallenCityData.get(level).isGhost(r)) continue;   // ghosts are not listed
            // With nothing pending, pending is -1 and pendingSeconds is 0. Otherwise the seconds
            // are (pendingAt - now) / 20 in game ticks, clamped at 0. For example, 1210 ticks left
            // gives 60, and a time already past gives 0.
            PlayerStances.Stance pend = st.pending(mine, r);
            // members adds one to membersOf(r).size(), so 3 listed members send 4. online is the
            // counter gathered above.
            out.add(new DiplomacyDataPacket.PlayerFactionDTO(
                    r, pf.nameOf(r), pf.colorOf(r),
                    pf.membersOf(r).size() + 1, e.getValue()[0],
                    (byte) st.of(mine, r).ordinal(), (byte) st.of(r, mine).ordinal(),
                    (byte) (pend == null ? -1 : pend.ordinal()),
                    pend == null ? 0 : (int) Math.max(0, (st.pendingAt(mine, r) - now) / 20)));
        }
        // Deterministic order (root UUID map ordering is incidental) - by name.
        out.sort(Comparator.comparing(DiplomacyDataPacket.PlayerFactionDTO::name,
                String.CASE_INSENSITIVE_ORDER));
        return out;
    }
}
