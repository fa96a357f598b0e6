package com.alvidor.network;

import com.alvidor.client.gui.DiplomacyState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S-&gt;C: the snapshot behind the <b>Diplomacy</b> tab, sent in reply to a
 * {@link DiplomacyRequestPacket}. {@link #handle} hands it to the client-side
 * {@code DiplomacyState}.
 *
 * <p>Wire layout:
 * {@code [settlements:varInt] { key:utf, name:utf, faction:utf, owner:utf,
 * color:int, cx:varInt, cz:varInt, radius:varInt, town:boolean, guard:varInt,
 * guardMax:varInt, patrol:varInt, patrolMax:varInt, leaderName:utf, leaderTier:varInt, leaderAlive:boolean, leaderUnavailUntil:long }
 * [factions:varInt] { faction:utf, display:utf, color:int, relation:varInt,
 * capitalKey:utf, leaderName:utf, leaderAlive:boolean, leaderUnavailUntil:long,
 * [others:varInt] { otherFaction:utf, otherDisplay:utf, relation:varInt },
 * trust:varInt, target:varInt, trustToday:varInt, trustRoom:varInt }
 * [invites:varInt] { leader:uuid, leaderName:utf, factionName:utf }
 * [players:varInt] { root:uuid, name:utf, color:int, members:varInt, online:varInt,
 * ours:byte, theirs:byte, pending:byte, pendingSeconds:varInt }
 * mayDiplomacy:boolean, serverGameTime:long}</p>
 */
public final class DiplomacyDataPacket {

    /**
     * One row per city or village. Field order follows the wire layout, and leaderName is empty
     * whenever leaderAlive is false.
     */
    public static class SettlementDTO {
        public final String key;
        public final String name;
        public final String factionName;
        public final String ownerName;
        public final int ownerColor;
        public final int cx, cz, radius;
        public final boolean town;
        public final int guard, guardMax, patrol, patrolMax;
        public final String leaderName;
        public final int leaderTier;
        public final boolean leaderAlive;
        public final long leaderUnavailableUntil;
        public SettlementDTO(String key, String name, String factionName, String ownerName,
                int ownerColor, int cx, int cz, int radius, boolean town,
                int guard, int guardMax, int patrol, int patrolMax,
                String leaderName, int leaderTier, boolean leaderAlive, long leaderUnavailableUntil) {
            this.key = key; this.name = name; this.factionName = factionName; this.ownerName = ownerName;
            this.ownerColor = ownerColor; this.cx = cx; this.cz = cz; this.radius = radius; this.town = town;
            this.guard = guard; this.guardMax = guardMax; this.patrol = patrol; this.patrolMax = patrolMax;
            this.leaderName = leaderName; this.leaderTier = leaderTier; this.leaderAlive = leaderAlive;
            this.leaderUnavailableUntil = leaderUnavailableUntil;
        }
    }

    /**
     * One faction's relation toward another faction. It carries both the enum name and the display
     * name, so the client needs no lookup.
     */
    public static class FactionRelationDTO {
        public final String otherFactionName;
        public final String otherDisplayName;
        public final int relation;
        public FactionRelationDTO(String otherFactionName, String otherDisplayName, int relation) {
            this.otherFactionName = otherFactionName; this.otherDisplayName = otherDisplayName; this.relation = relation;
        }
    }

    /** A world faction that still holds a capital. Hidden factions are not sent. */
    public static class FactionDTO {
        public final String factionName;
        /** Display name of the faction. */
        public final String displayName;
        public final int color;
        /** The viewer's relation to this faction. */
        public final int relationToPlayer;
        /** Key of the faction's capital settlement. */
        public final String capitalKey;
        /** Empty when the leader is not alive. */
        public final String leaderName;
        public final boolean leaderAlive;
        /** Game time until which the leader is unavailable. */
        public final long leaderUnavailableUntil;
        /** Relations of this faction toward every other faction that has a capital. */
        public final List<FactionRelationDTO> relations;
        /** The viewer's trust with this faction; 0 for {@code FactionId.NONE}. */
        public final int trust;
        /** The viewer's target with this faction; 0 for {@code FactionId.NONE}. */
        public final int target;
        /** Trust gained today; 0 for {@code FactionId.NONE}. */
        public final int trustToday;
        /** Trust that can still be gained today; 0 for {@code FactionId.NONE}. */
        public final int trustRoom;

        public FactionDTO(String factionName, String displayName, int color, int relationToPlayer,
                          String capitalKey, String leaderName, boolean leaderAlive, long leaderUnavailableUntil,
                          List<FactionRelationDTO> relations, int trust, int target, int trustToday, int trustRoom) {
            this.factionName = factionName; this.displayName = displayName; this.color = color;
            this.relationToPlayer = relationToPlayer; this.capitalKey = capitalKey;
            this.leaderName = leaderName; this.leaderAlive = leaderAlive;
            this.leaderUnavailableUntil = leaderUnavailableUntil; this.relations = relations;
            this.trust = trust; this.target = target; this.trustToday = trustToday; this.trustRoom = trustRoom;
        }
    }

    /** An invite waiting on the viewer. */
    public record InviteDTO(UUID leader, String leaderName, String factionName) {}

    /** A player faction, identified by its root (leader) UUID, with the stances
     *  between it and the viewer's faction. */
    public record PlayerFactionDTO(UUID root, String name, int color, int members, int online,
                                   byte ours, byte theirs, byte pending, int pendingSeconds) {}

    public final List<SettlementDTO> settlements;
    public final List<FactionDTO> factions;
    public final List<InviteDTO> invites;
    public final List<PlayerFactionDTO> players;
    /** Whether the viewer holds DIPLOMACY, so the tab can say why it is read-only. */
    public final boolean mayDiplomacy;
    /** The server game time when this snapshot was taken. */
    public final long serverGameTime;

    /**
     * The lists are stored as given, so a caller that changes them later also changes this packet.
     */
    public DiplomacyDataPacket(List<SettlementDTO> settlements, List<FactionDTO> factions,
                               List<InviteDTO> invites, List<PlayerFactionDTO> players,
                               boolean mayDiplomacy, long serverGameTime) {
        this.settlements = settlements; this.factions = factions;
        this.invites = invites; this.players = players;
        this.mayDiplomacy = mayDiplomacy; this.serverGameTime = serverGameTime;
    }

    /**
     * Every field is written in the same order, and with the same string cap, that decode reads
     * it. A new field goes into both methods, and into the class layout, at the same position.
     */
    public static void encode(DiplomacyDataPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.settlements.size());
        for (SettlementDTO s : msg.settlements) {
            // String caps per field: key 64, name 32, faction 32, owner 48. decode uses the same
            // caps.
            buf.m_130072_(s.key, 64); buf.m_130072_(s.name, 32); buf.m_130072_(s.factionName, 32);
            buf.m_130072_(s.ownerName, 48); buf.writeInt(s.ownerColor);
            buf.m_130130_(s.cx); buf.m_130130_(s.cz); buf.m_130130_(s.radius); buf.writeBoolean(s.town);
            buf.m_130130_(s.guard); buf.m_130130_(s.guardMax); buf.m_130130_(s.patrol); buf.m_130130_(s.patrolMax);
            buf.m_130072_(s.leaderName, 32); buf.m_130130_(s.leaderTier); buf.writeBoolean(s.leaderAlive);
            buf.writeLong(s.leaderUnavailableUntil);
        }
        buf.m_130130_(msg.factions.size());
        for (FactionDTO f : msg.factions) {
            buf.m_130072_(f.factionName, 32); buf.m_130072_(f.displayName, 48); buf.writeInt(f.color);
            buf.m_130130_(f.relationToPlayer); buf.m_130072_(f.capitalKey, 64);
            buf.m_130072_(f.leaderName, 32); buf.writeBoolean(f.leaderAlive); buf.writeLong(f.leaderUnavailableUntil);
            // The relation count comes before its entries, so decode can size the nested list
            // before reading it.
            buf.m_130130_(f.relations.size());
            for (FactionRelationDTO r : f.relations) {
                buf.m_130072_(r.otherFactionName, 32); buf.m_130072_(r.otherDisplayName, 48); buf.m_130130_(r.relation);
            }
            // The four trust values follow the nested relation list, not the leader fields. decode
            // reads them from the same place.
            buf.m_130130_(f.trust); buf.m_130130_(f.target);
            buf.m_130130_(f.trustToday); buf.m_130130_(f.trustRoom);
        }
        buf.m_130130_(msg.invites.size());
        for (InviteDTO i : msg.invites) {
            buf.m_130077_(i.leader());
            buf.m_130072_(i.leaderName(), 32);
            // The invite faction name is capped at 24, shorter than the 32 used for faction names
            // elsewhere. decode reads it with 24 as well.
            buf.m_130072_(i.factionName(), 24);
        }
        buf.m_130130_(msg.players.size());
        for (PlayerFactionDTO p : msg.players) {
            buf.m_130077_(p.root());
            buf.m_130072_(p.name(), 48);
            buf.writeInt(p.color()); buf.m_130130_(p.members()); buf.m_130130_(p.online());
            // pending is -1 when no stance is pending. It goes out as a byte and reads back as a
            // signed -1.
            buf.writeByte(p.ours()); buf.writeByte(p.theirs()); buf.writeByte(p.pending());
            buf.m_130130_(p.pendingSeconds());
        }
        // The two scalars come after all four lists and are read last.
        buf.writeBoolean(msg.mayDiplomacy);
        buf.writeLong(msg.serverGameTime);
    }

    /**
     * This reads exactly the encode order. One field out of step shifts every read after it.
     */
    public static DiplomacyDataPacket decode(FriendlyByteBuf buf) {
        int n = buf.m_130242_(); List<SettlementDTO> settlements = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            String key = buf.m_130136_(64), name = buf.m_130136_(32), faction = buf.m_130136_(32);
            String owner = buf.m_130136_(48); int oc = buf.readInt();
            int cx = buf.m_130242_(), cz = buf.m_130242_(), r = buf.m_130242_(); boolean town = buf.readBoolean();
            int g = buf.m_130242_(), gm = buf.m_130242_(), p = buf.m_130242_(), pm = buf.m_130242_();
            String ln = buf.m_130136_(32); int lt = buf.m_130242_(); boolean la = buf.readBoolean();
            // The readLong in the argument list runs after all the reads above, so it picks up
            // leaderUnavailableUntil, the last settlement field.
            settlements.add(new SettlementDTO(key, name, faction, owner, oc, cx, cz, r, town,
                    g, gm, p, pm, ln, lt, la, buf.readLong()));
        }
        int fn = buf.m_130242_(); List<FactionDTO> factions = new ArrayList<>(fn);
        for (int i = 0; i < fn; i++) {
            String fname = buf.m_130136_(32), disp = buf.m_130136_(48); int col = buf.readInt();
            int rel = buf.m_130242_(); String cap = buf.m_130136_(64);
            String ln = buf.m_130136_(32); boolean la = buf.readBoolean(); long unavail = buf.readLong();
            int rn = buf.m_130242_(); List<FactionRelationDTO> rels = new ArrayList<>(rn);
            for (int j = 0; j < rn; j++) {
                String on = buf.m_130136_(32), od = buf.m_130136_(48); rels.add(new FactionRelationDTO(on, od, buf.m_130242_()));
            }
            // The trust values are read only after the nested relation loop, where encode wrote
            // them.
            int tr = buf.m_130242_(), tg = buf.m_130242_(), tt = buf.m_130242_(), tm = buf.m_130242_();
            factions.add(new FactionDTO(fname, disp, col, rel, cap, ln, la, unavail, rels, tr, tg, tt, tm));
        }
        int inv = buf.m_130242_(); List<InviteDTO> invites = new ArrayList<>(inv);
        for (int i = 0; i < inv; i++) {
            invites.add(new InviteDTO(buf.m_130259_(), buf.m_130136_(32), buf.m_130136_(24)));
        }
        int pn = buf.m_130242_(); List<PlayerFactionDTO> players = new ArrayList<>(pn);
        for (int i = 0; i < pn; i++) {
            // Every read here is a constructor argument. Java evaluates arguments left to right,
            // so the reads follow encode. Reordering the record components would scramble these
            // fields.
            players.add(new PlayerFactionDTO(buf.m_130259_(), buf.m_130136_(48), buf.readInt(),
                    buf.m_130242_(), buf.m_130242_(), buf.readByte(), buf.readByte(), buf.readByte(),
                    buf.m_130242_()));
        }
        boolean may = buf.readBoolean();
        long now = buf.readLong();
        return new DiplomacyDataPacket(settlements, factions, invites, players, may, now);
    }

    /**
     * The client state is updated on the game thread, and only on the client dist. The packet is
     * marked handled whether or not that branch runs.
     */
    public static void handle(DiplomacyDataPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () ->
                        DiplomacyState.receiveSync(msg)));
        ctx.get().setPacketHandled(true);
    }
}
