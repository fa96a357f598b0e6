/*
 * Builds a server-wide standing report for one viewer and carries it to that viewer's client
 * screen. `of` runs on the server and reads the polity, city-ownership, territory, threat,
 * simulation and campaign data for the viewer's server. It turns them into five lists of rows plus
 * a few server figures. `encode` and `decode` write and read every field in one fixed order, with
 * matching string limits. `handle` then passes the decoded snapshot to `ServerStatsState` on the
 * client thread.
 */
package com.alvidor.network;

import com.alvidor.alife.WorldSim;
import com.alvidor.city.Threat;
import com.alvidor.city.WorldThreatData;
import com.alvidor.city.WorldThreatDirector;
import com.alvidor.client.gui.ServerStatsState;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.steelring.SteelRing;
import com.alvidor.territory.TerritoryData;
import com.alvidor.war.CampaignData;
import com.alvidor.worldgen.faction.WorldFaction;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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

/** A snapshot of the whole world standing — every player polity, its holdings, the threat subjects,
 * active pacts and raid campaigns. */
public record ServerStatsPacket(int online, long day, List<ServerStatsPacket.Faction> factions,
                                List<ServerStatsPacket.Holding> holdings, float mspt,
                                List<ServerStatsPacket.ThreatRow> threats, List<ServerStatsPacket.PactRow> pacts,
                                List<ServerStatsPacket.Campaign> campaigns) {

    /**
     * `garrison` is -1 when the count is withheld. `threatPct` is the threat value times 100,
     * rounded. `level` is 0, 1 or 2.
     */
    public record ThreatRow(String name, int color, int settlements, int garrison, int threatPct, int level) {}
    /**
     * `against` and `members` hold display names where the key is known and raw subject keys
     * otherwise. `members` is a comma-joined list.
     */
    public record PactRow(String against, String members, long untilDay) {}
    /**
     * `stageKey` is a translation key built from the campaign stage. `capture` is true for
     * capture-intent raids.
     */
    public record Campaign(String attacker, int color, String target, String stageKey, boolean capture) {}

    /** One polity: its leader, its player members, its places, its beacon, its captures. */
    public record Faction(UUID leader, String name, int color, String leaderName, int members, int membersOnline,
                          int cities, boolean beacon, int captures) {}

    /**
     * `city` has its `city:` prefix removed when `town` is true. `leader` is the owning player's
     * UUID from the ownership map.
     */
    public record Holding(String city, boolean town, String owner, int ownerColor, int garrison, UUID leader) {}

    /** Gather the stats. Has to run on the server thread — it reads the polity + city + territory state. */
    public static ServerStatsPacket of(ServerPlayer viewer) {
        // Every store is read from the same `ServerLevel` reached from the viewer, so all rows
        // come from one world's data.
        ServerLevel level = viewer.m_284548_().m_7654_().m_129783_();
        var pf = PlayerFactionData.get(level);
        var own = CityOwnership.get(level);
        var td = TerritoryData.get(level);
        var threat = WorldThreatData.get(level);
        var sim = WorldSim.get(level);
        // The day number is the level's time value divided by 24000 with integer division, so
        // 50000 gives day 2.
        long day = level.m_46468_() / 24000L;
        MinecraftServer server = level.m_7654_();

        List<Faction> factions = new ArrayList<>();
        for (UUID player : pf.allEffectiveNames().keySet()) {
            UUID leader = pf.leaderOf(player);
            // Only a player who is their own leader produces a row, so each polity appears once
            // however many members it has.
            if (!leader.equals(player)) continue; // one row per polity — its leader's presence
            List<UUID> members = pf.membersOf(leader);
            // The online count starts with the leader, 1 or 0, and adds each listed member found
            // online. The member count is the list size plus one for the leader.
            int online = isOnline(server, leader) ? 1 : 0;
            for (UUID m : members) if (isOnline(server, m)) online++;
            factions.add(new Faction(leader, pf.nameOf(leader), pf.colorOf(leader), nameOf(server, leader),
                    members.size() + 1, online, own.playerCityCount(leader),
                    td.beaconOf(leader) != null, threat.captureAges(WorldThreatData.playerKey(leader), day).size()));
        }
        // Rows are ordered by city count, most first.
        factions.sort((a, b) -> b.cities() - a.cities());

        List<Holding> holdings = new ArrayList<>();
        for (var e : own.playerHeldCities().entrySet()) {
            String key = e.getKey();
            // A key such as `city:Foo` is shown as `Foo` and marked as a town. Any other key is
            // shown whole.
            boolean town = key.startsWith("city:");
            holdings.add(new Holding(town ? key.substring(5) : key, town, pf.nameOf(e.getValue()), pf.colorOf(e.getValue()),
                    sim.settlementByKey(key).guard, e.getValue()));
        }
        // Holdings are ordered by garrison, largest first.
        holdings.sort((a, b) -> b.garrison() - a.garrison());

        // Every threat subject's threat, garrison and threat level.
        List<ThreatRow> threats = new ArrayList<>();
        // Maps each subject key to its display name, so the pact loop below can show names instead
        // of keys.
        Map<String, String> subjectNames = new HashMap<>();
        for (var sub : WorldThreatDirector.snapshot(level)) {
            subjectNames.put(sub.key(), sub.displayName());
            // Hegemon outranks noticed, so a subject that is both gets 2.
            int lvl = Threat.hegemon(sub.threat()) ? 2
                    : Threat.noticed(sub.threat()) ? 1 : 0;
            // While the steel ring is active, the garrison of that one world faction is sent as -1
            // instead of its real count.
            boolean inf = sub.key().equals(WorldThreatData.factionKey(WorldFaction.CAT_LON))
                    && SteelRing.active(level);
            threats.add(new ThreatRow(sub.displayName(), subjectColor(level, pf, sub.key()), sub.settlements(),
                    inf ? -1 : sub.garrison(), (int) Math.round(sub.threat() * 100.0), lvl));
        }

        // Active pacts, and the raid campaigns.
        List<PactRow> pacts = new ArrayList<>();
        for (var p : threat.activePacts(day)) {
            StringBuilder names = new StringBuilder();
            // Members are joined with `", "`, so members `a` and `b` become `a, b`. Any key
            // without a display name is kept as it is.
            for (String m : p.members()) { if (names.length() > 0) names.append(", "); names.append(subjectNames.getOrDefault(m, m)); }
            pacts.add(new PactRow(subjectNames.getOrDefault(p.against(), p.against()), names.toString(), p.untilDay()));
        }
        List<Campaign> campaigns = new ArrayList<>();
        for (var c : CampaignData.get(level).all()) {
            // Campaigns of any kind other than RAID are skipped.
            if (c.kind != com.alvidor.war.Campaign.Kind.RAID) continue;
            // A campaign with an owner belongs to a player polity and takes the name and colour of
            // the owner's leader. Otherwise it takes the world faction's display name and colour.
            boolean player = c.owner != null;
            WorldFaction wf = WorldFaction.of(FactionId.fromString(c.faction));
            campaigns.add(new Campaign(player ? pf.nameOf(pf.leaderOf(c.owner)) : wf.displayName,
                    player ? pf.colorOf(pf.leaderOf(c.owner)) : wf.color, c.target.name(),
                    "alvidor.gui.squads.raid_status." + c.stage().phaseWord(), c.intent == com.alvidor.war.Campaign.Intent.CAPTURE));
        }

        // The online count and the mspt figure are read from the server itself rather than from
        // the level.
        return new ServerStatsPacket(server.m_6846_().m_11309_(), day, factions, holdings,
                server.m_129903_(), threats, pacts, campaigns);
    }

    /** A subject key's colour — the player's own colour, the flat faction colour, or neutral grey. */
    private static int subjectColor(ServerLevel level, PlayerFactionData pf, String key) {
        // A `player:` key carries a UUID after the prefix, and its colour comes from that player's
        // polity.
        if (key.startsWith("player:"))
            return pf.colorOf(UUID.fromString(key.substring("player:".length())));
        try {
            // Anything else has the length of `faction:` cut off and is looked up as a
            // `WorldFaction` constant. A name with no constant falls back to grey.
            return WorldFaction.valueOf(key.substring("faction:".length())).color;
        } catch (IllegalArgumentException e) {
            return 0x808080;
        }
    }

    private static boolean isOnline(MinecraftServer server, UUID id) {
        // A player counts as online when this lookup by UUID returns non-null.
        return server.m_6846_().m_11259_(id) != null;
    }

    private static String nameOf(MinecraftServer server, UUID id) {
        ServerPlayer online = server.m_6846_().m_11259_(id);
        // An online player's own name wins. Otherwise the name comes from `m_129927_`, and `?` is
        // used when that is null or has no entry.
        if (online != null) return online.m_36316_().getName();
        return server.m_129927_() == null ? "?" : server.m_129927_().m_11002_(id)
                .map(GameProfile::getName).orElse("?");
    }

    public static void encode(ServerStatsPacket pkt, FriendlyByteBuf buf) {
        // The write order here must match `decode` field for field, including where `mspt` sits
        // between holdings and threats. Each string limit must equal the one used when reading.
        buf.m_130130_(pkt.online);
        buf.m_130103_(pkt.day);
        // Each list is written as its size followed by its rows, which lets `decode` size its
        // lists before reading.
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
            // Members get the larger limit of 512 because the field holds several joined names.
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

    public static ServerStatsPacket decode(FriendlyByteBuf buf) {
        // Reads fields in exactly the order `encode` wrote them.
        int online = buf.m_130242_();
        long day = buf.m_130258_();
        int nf = buf.m_130242_();
        List<Faction> factions = new ArrayList<>(nf);
        for (int i = 0; i < nf; i++)
            factions.add(new Faction(buf.m_130259_(), buf.m_130136_(64), buf.readInt(), buf.m_130136_(32),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.readBoolean(), buf.m_130242_()));
        int nh = buf.m_130242_();
        List<Holding> holdings = new ArrayList<>(nh);
        for (int i = 0; i < nh; i++)
            holdings.add(new Holding(buf.m_130136_(64), buf.readBoolean(), buf.m_130136_(64), buf.readInt(),
                    buf.m_130242_(), buf.m_130259_()));
        float mspt = buf.readFloat();
        int nt = buf.m_130242_();
        List<ThreatRow> threats = new ArrayList<>(nt);
        for (int i = 0; i < nt; i++)
            threats.add(new ThreatRow(buf.m_130136_(64), buf.readInt(), buf.m_130242_(), buf.m_130242_(),
                    buf.m_130242_(), buf.m_130242_()));
        int np = buf.m_130242_();
        List<PactRow> pacts = new ArrayList<>(np);
        for (int i = 0; i < np; i++) pacts.add(new PactRow(buf.m_130136_(64), buf.m_130136_(512), buf.m_130258_()));
        int nc = buf.m_130242_();
        List<Campaign> campaigns = new ArrayList<>(nc);
        for (int i = 0; i < nc; i++)
            campaigns.add(new Campaign(buf.m_130136_(64), buf.readInt(), buf.m_130136_(64), buf.m_130136_(96), buf.readBoolean()));
        return new ServerStatsPacket(online, day, factions, holdings, mspt, threats, pacts, campaigns);
    }

    public static void handle(ServerStatsPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The work is queued off the network thread, and the snapshot is handed to
        // `ServerStatsState` only on a client dist.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ServerStatsState.accept(pkt)));
        ctx.get().setPacketHandled(true);
    }
}
