/*
 * Builds a server-wide statistics snapshot, sends it to one client and hands it to the client's
 * stats screen state. `of` uses the viewer only to reach a level; no row depends on who is
 * viewing. It reads the level's faction, ownership, territory, threat, patrol and siege data and
 * flattens them into five lists of small row records, plus the online count, the day and a float
 * read from the server. `encode` and `decode` must write and read every field in the same order
 * with matching string limits, because the stream carries no field tags. `handle` then passes the
 * decoded snapshot to the client on its main thread.
 */
package com.alvidor.network;

import com.alvidor.city.Threat;
import com.alvidor.city.WorldThreatData;
import com.alvidor.city.WorldThreatDirector;
import com.alvidor.client.gui.ServerStatsState;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.FactionRaidMarch;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.entity.siege.SiegeData;
import com.alvidor.entity.siege.SiegeDirector;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.steelring.SteelRing;
import com.alvidor.territory.TerritoryData;
import com.alvidor.worldgen.faction.WorldFaction;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The component order is the constructor order that `decode` fills, and it differs from the wire
 * order, where mspt sits between holdings and threats.
 */
public record ServerStatsPacket(int online, long day, List<Faction> factions, List<Holding> holdings,
        float mspt, List<ThreatRow> threats, List<PactRow> pacts, List<Campaign> campaigns) {

    /**
     * members and membersOnline both count the leader on top of `membersOf`. captures is the
     * number of capture ages recorded for the leader's player key.
     */
    public record Faction(UUID leader, String name, int color, String leaderName,
            int members, int membersOnline, int cities, boolean beacon, int captures) {}

    /**
     * For towns, city is the ownership key with its "city:" prefix removed. leader is the owner
     * UUID taken from the ownership map.
     */
    public record Holding(String city, boolean town, String owner, int ownerColor, int garrison, UUID leader) {}

    /**
     * garrison is -1 for the one case flagged in `of`. threatPct is the threat times 100, rounded.
     * level is 0, 1 or 2.
     */
    public record ThreatRow(String name, int color, int settlements, int garrison, int threatPct, int level) {}

    /**
     * against and members hold display names where a threat subject supplied one, otherwise the
     * raw keys; members is one comma-joined string.
     */
    public record PactRow(String against, String members, long untilDay) {}

    public record Campaign(String attacker, int color, String target, String stageKey, boolean capture) {}

    public static ServerStatsPacket of(ServerPlayer viewer) {
        ServerLevel level = viewer.m_284548_().m_7654_().m_129783_();
        PlayerFactionData pf = PlayerFactionData.get(level);
        CityOwnership own = CityOwnership.get(level);
        TerritoryData td = TerritoryData.get(level);
        WorldThreatData threat = WorldThreatData.get(level);
        PatrolSim sim = PatrolSim.get(level);
        // Integer division truncates the day: a time value of 50,000 gives day 2.
        long day = level.m_46468_() / 24000L;
        MinecraftServer server = level.m_7654_();

        List<Faction> factions = new ArrayList<>();
        // Every known player is visited, but non-leaders are skipped, so each federation yields
        // exactly one row, keyed by its leader.
        for (UUID player : pf.allEffectiveNames().keySet()) {
            UUID leader = pf.leaderOf(player);
            if (!leader.equals(player))
                continue; // one row per federation
            List<UUID> members = pf.membersOf(leader);
            // `membersOf` is treated as not including the leader, so the leader is counted here
            // and again in `members.size() + 1`.
            int online = isOnline(server, leader) ? 1 : 0;
            for (UUID m : members)
                if (isOnline(server, m))
                    online++;
            factions.add(new Faction(leader, pf.nameOf(leader), pf.colorOf(leader),
                    nameOf(server, leader), members.size() + 1, online,
                    own.playerCityCount(leader), td.beaconOf(leader) != null,
                    threat.captureAges(WorldThreatData.playerKey(leader), day).size()));
        }
        // Sorts by city count, highest first; `List.sort` is stable, so ties keep their iteration
        // order.
        factions.sort((a, b) -> b.cities() - a.cities());

        List<Holding> holdings = new ArrayList<>();
        for (var e : own.playerHeldCities().entrySet()) {
            String key = e.getKey();
            // Only keys with the five-character "city:" prefix count as towns and are shown
            // without it: "city:Oakmere" becomes "Oakmere". Other keys are shown whole.
            boolean town = key.startsWith("city:");
            holdings.add(new Holding(town ? key.substring(5) : key, town,
                    pf.nameOf(e.getValue()), pf.colorOf(e.getValue()),
                    sim.reserveByKey(key, town).guard, e.getValue()));
        }
        holdings.sort((a, b) -> b.garrison() - a.garrison());

        List<ThreatRow> threats = new ArrayList<>();
        Map<String, String> subjectNames = new HashMap<>();
        // Display names are collected while building the threat rows so the pact loop below can
        // translate subject keys into names.
        for (var sub : WorldThreatDirector.snapshot(level)) {
            subjectNames.put(sub.key(), sub.displayName());
            // hegemon is tested first, so a subject that is both hegemon and noticed gets level 2.
            int lvl = Threat.hegemon(sub.threat()) ? 2 : Threat.noticed(sub.threat()) ? 1 : 0;
            // garrison is replaced by -1 only for the CAT_LON faction subject while
            // `SteelRing.active` is true.
            boolean inf = sub.key().equals(WorldThreatData.factionKey(WorldFaction.CAT_LON))
                    && SteelRing.active(level);
            // Rounding the threat gives whole percents: 0.456 becomes 46.
            threats.add(new ThreatRow(sub.displayName(), subjectColor(level, pf, sub.key()),
                    sub.settlements(), inf ? -1 : sub.garrison(),
                    (int) Math.round(sub.threat() * 100.0), lvl));
        }
        List<PactRow> pacts = new ArrayList<>();
        // A key missing from `subjectNames` falls back to the key itself. An empty member list
        // reduces to "", and two members A and B become "A, B".
        for (var p : threat.activePacts(day))
            pacts.add(new PactRow(subjectNames.getOrDefault(p.against(), p.against()),
                    p.members().stream().map(m -> subjectNames.getOrDefault(m, m))
                            .reduce((a, b) -> a + ", " + b).orElse(""), p.untilDay()));

        List<Campaign> campaigns = new ArrayList<>();
        // March rows use the federation leader's name and colour for player-owned marches,
        // otherwise the world faction's. The stage key is always the outbound one.
        for (FactionRaidMarch m : sim.raidMarches()) {
            boolean player = m.ownerPlayer != null;
            campaigns.add(new Campaign(
                    player ? pf.nameOf(pf.leaderOf(m.ownerPlayer)) : m.faction.displayName,
                    player ? pf.colorOf(pf.leaderOf(m.ownerPlayer)) : m.faction.color, m.targetName,
                    "alvidor.gui.squads.raid_status.outbound", m.capture));
        }
        // The siege owner is ownerPlayer, else levyOwner. With neither, the faction's display name
        // and its home faction's colour are used.
        for (SiegeDirector.Operation op : SiegeData.get(level).operations) {
            UUID owner = op.ownerPlayer != null ? op.ownerPlayer : op.levyOwner;
            String key = SiegeDirector.cityKeyOf(level, op);
            // The target is a city key without "city:", another key as is, or, when no key is
            // found, the string form of the operation centre.
            String target = key == null ? op.center.m_123344_()
                    : key.startsWith("city:") ? key.substring(5) : key;
            campaigns.add(new Campaign(
                    owner != null ? pf.nameOf(pf.leaderOf(owner)) : op.faction.displayName(),
                    owner != null ? pf.colorOf(pf.leaderOf(owner)) : WorldFaction.homeOf(op.faction).color,
                    target, "alvidor.gui.squads.raid_status." + op.phase.name().toLowerCase(Locale.ROOT),
                    op.captureIntent));
        }

        return new ServerStatsPacket(server.m_6846_().m_11309_(), day, factions, holdings,
                server.m_129903_(), threats, pacts, campaigns);
    }

    /** Map colour of a threat subject: the player faction's colour, else the world faction's, else grey. */
    private static int subjectColor(ServerLevel level, PlayerFactionData pf, String key) {
        // Any key without "player:" has its first eight characters dropped and the rest looked up
        // as a WorldFaction constant. A name `valueOf` rejects yields grey.
        if (key.startsWith("player:"))
            return pf.colorOf(UUID.fromString(key.substring("player:".length())));
        try {
            return WorldFaction.valueOf(key.substring("faction:".length())).color;
        } catch (IllegalArgumentException e) {
            return 0x808080;
        }
    }

    private static boolean isOnline(MinecraftServer server, UUID id) {
        // The same lookup `nameOf` uses to find a connected player; a non-null result means the
        // player is online.
        return server.m_6846_().m_11259_(id) != null;
    }

    /** Name via the online player, else the server profile cache, else a placeholder (offline leaders). */
    private static String nameOf(MinecraftServer server, UUID id) {
        ServerPlayer online = server.m_6846_().m_11259_(id);
        if (online != null) return online.m_36316_().getName();
        return server.m_129927_() == null ? "?"
                : server.m_129927_().m_11002_(id).map(GameProfile::getName).orElse("?");
    }

    /**
     * Each list goes out as a count followed by its rows, field by field. `decode` must mirror
     * this order exactly, including where mspt falls.
     */
    public static void encode(ServerStatsPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.online);
        buf.m_130103_(pkt.day);
        buf.m_130130_(pkt.factions.size());
        for (Faction f : pkt.factions) {
            buf.m_130077_(f.leader());
            buf.m_130072_(f.name(), 64);
            buf.writeInt(f.color());
            buf.m_130072_(f.leaderName(), 32);
            buf.m_130130_(f.members());
            buf.m_130130_(f.membersOnline());
            buf.m_130130_(f.cities());
            buf.writeBoolean(f.beacon());
            buf.m_130130_(f.captures());
        }
        buf.m_130130_(pkt.holdings.size());
        for (Holding hd : pkt.holdings) {
            buf.m_130072_(hd.city(), 64);
            buf.writeBoolean(hd.town());
            buf.m_130072_(hd.owner(), 64);
            buf.writeInt(hd.ownerColor());
            buf.m_130130_(hd.garrison());
            buf.m_130077_(hd.leader());
        }
        buf.writeFloat(pkt.mspt);
        buf.m_130130_(pkt.threats.size());
        for (ThreatRow t : pkt.threats) {
            buf.m_130072_(t.name(), 64);
            buf.writeInt(t.color());
            buf.m_130130_(t.settlements());
            buf.m_130130_(t.garrison());
            buf.m_130130_(t.threatPct());
            buf.m_130130_(t.level());
        }
        buf.m_130130_(pkt.pacts.size());
        for (PactRow p : pkt.pacts) {
            buf.m_130072_(p.against(), 64);
            // The members string gets a 512 limit rather than 64 because it joins several names;
            // `decode` reads it with the same limit.
            buf.m_130072_(p.members(), 512);
            buf.m_130103_(p.untilDay());
        }
        buf.m_130130_(pkt.campaigns.size());
        for (Campaign c : pkt.campaigns) {
            buf.m_130072_(c.attacker(), 64);
            buf.writeInt(c.color());
            buf.m_130072_(c.target(), 64);
            buf.m_130072_(c.stageKey(), 96);
            buf.writeBoolean(c.capture());
        }
    }

    /**
     * Java evaluates constructor arguments left to right, so the argument order in each row
     * constructor below is the order the fields are read off the buffer.
     */
    public static ServerStatsPacket decode(FriendlyByteBuf buf) {
        int online = buf.m_130242_();
        long day = buf.m_130258_();
        int nf = buf.m_130242_();
        List<Faction> factions = new ArrayList<>(nf);
        for (int i = 0; i < nf; i++)
            factions.add(new Faction(buf.m_130259_(), buf.m_130136_(64), buf.readInt(),
                    buf.m_130136_(32), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                    buf.readBoolean(), buf.m_130242_()));
        int nh = buf.m_130242_();
        List<Holding> holdings = new ArrayList<>(nh);
        for (int i = 0; i < nh; i++)
            holdings.add(new Holding(buf.m_130136_(64), buf.readBoolean(), buf.m_130136_(64),
                    buf.readInt(), buf.m_130242_(), buf.m_130259_()));
        float mspt = buf.readFloat();
        int nt = buf.m_130242_();
        List<ThreatRow> threats = new ArrayList<>(nt);
        for (int i = 0; i < nt; i++)
            threats.add(new ThreatRow(buf.m_130136_(64), buf.readInt(), buf.m_130242_(),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130242_()));
        int np = buf.m_130242_();
        List<PactRow> pacts = new ArrayList<>(np);
        for (int i = 0; i < np; i++)
            pacts.add(new PactRow(buf.m_130136_(64), buf.m_130136_(512), buf.m_130258_()));
        int nc = buf.m_130242_();
        List<Campaign> campaigns = new ArrayList<>(nc);
        for (int i = 0; i < nc; i++)
            campaigns.add(new Campaign(buf.m_130136_(64), buf.readInt(), buf.m_130136_(64),
                    buf.m_130136_(96), buf.readBoolean()));
        return new ServerStatsPacket(online, day, factions, holdings, mspt, threats, pacts, campaigns);
    }

    public static void handle(ServerStatsPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor runs the body only on the client, so a dedicated server never loads
        // ServerStatsState. `enqueueWork` moves it onto the main thread.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ServerStatsState.accept(pkt)));
        ctx.get().setPacketHandled(true);
    }
}
