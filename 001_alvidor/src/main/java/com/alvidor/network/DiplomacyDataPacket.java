/*
 * Carries a one-shot snapshot of diplomacy state from the server to one client: settlements,
 * factions (each with its relations and bribe quote), the viewer's pending alliance invites, and
 * then a server tick stamp. encode writes each list as a count followed by its entries field by
 * field. decode must read them back in exactly that order, since nothing on the wire marks where
 * one field ends. handle passes the decoded packet to DiplomacyState.receiveSync on the client.
 * The DTO types are plain immutable holders that the GUI reads directly.
 */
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
 * Server -> Client : the full inputs the diplomacy map GUI needs —
 * every settlement with its defenders, and every faction with its
 * reputation toward the player and its pairwise relations with the
 * other factions.
 * <p>
 * Leader cool-downs are sent as ABSOLUTE server game tick timestamps,
 * alongside this packet's own {@link #serverGameTime} stamp.
 */
public final class DiplomacyDataPacket {

    /**
     * One settlement row, filled in by gather from a city site, its patrol reserve, its current
     * owner and its leader record.
     */
    public static class SettlementDTO {
        public final String key;
        public final String name;
        /** Enum name of the owning faction. */
        public final String factionName;
        public final String ownerName;
        public final int ownerColor;
        /**
         * City centre coordinates, sent exactly as the city site gives them.
         */
        public final int cx, cz;
        public final int radius;
        public final boolean town;
        /**
         * Current and maximum counts from the city's patrol reserve, with guard and patrol tracked
         * separately.
         */
        public final int guard;
        public final int guardMax;
        public final int patrol;
        public final int patrolMax;
        /** Empty when leader is dead. */
        public final String leaderName;
        /**
         * The tier as stored on the leader record. gather asks for tier 1 for towns and 0
         * otherwise, but sends whatever the record holds.
         */
        public final int leaderTier;
        public final boolean leaderAlive;
        /** Absolute game tick — compare with the packet's serverGameTime. */
        public final long leaderUnavailableUntil;

        public SettlementDTO(String key, String name, String factionName, String ownerName,
                int ownerColor, int cx, int cz, int radius, boolean town,
                int guard, int guardMax, int patrol, int patrolMax,
                String leaderName, int leaderTier, boolean leaderAlive,
                long leaderUnavailableUntil) {
            this.key = key;
            this.name = name;
            this.factionName = factionName;
            this.ownerName = ownerName;
            this.ownerColor = ownerColor;
            this.cx = cx;
            this.cz = cz;
            this.radius = radius;
            this.town = town;
            this.guard = guard;
            this.guardMax = guardMax;
            this.patrol = patrol;
            this.patrolMax = patrolMax;
            this.leaderName = leaderName;
            this.leaderTier = leaderTier;
            this.leaderAlive = leaderAlive;
            this.leaderUnavailableUntil = leaderUnavailableUntil;
        }
    }

    /** A faction's current relation with one specific other faction. */
    public static class FactionRelationDTO {
        /**
         * otherFactionName is the enum name and otherDisplayName the shown label. relation is the
         * value the faction manager reports between the two factions.
         */
        public final String otherFactionName;
        public final String otherDisplayName;
        public final int relation;

        public FactionRelationDTO(String otherFactionName, String otherDisplayName, int relation) {
            this.otherFactionName = otherFactionName;
            this.otherDisplayName = otherDisplayName;
            this.relation = relation;
        }
    }

    /** One scaling factor of a bribe quote. */
    public record BribeFactorDTO(byte weight /* ordinal of the factor's weight */,
                                  float mult, int arg) {}

    /** A faction's current bribe quote (mirrors
     *  {@link com.alvidor.factions.BribePricing.Quote}). {@code blockKey}
     *  empty = the faction isn't blocking a bribe. */
    public record BribeQuoteDTO(int cost, int step, String blockKey,
                                 List<BribeFactorDTO> factors) {
        /**
         * A quote is usable only when nothing blocks it and both cost and step are positive. For
         * example, cost 50 and step 10 with blockKey "" is allowed. The same numbers with any
         * non-empty blockKey are not allowed, and neither is cost 0.
         */
        public boolean allowed() { return blockKey.isEmpty() && cost > 0 && step > 0; }
    }

    public static class FactionDTO {
        public final String factionName;
        public final String displayName;
        public final int color;
        /**
         * The viewer's reputation with this faction. gather sends 0 for the NONE faction instead
         * of asking the faction manager.
         */
        public final int relationToPlayer;
        /** {@link SettlementDTO#key} of this faction's capital
         *  (see {@code CityOwnership.capitalOf}). */
        public final String capitalKey;
        /** This faction's top-level leader. Empty when dead. */
        public final String leaderName;
        public final boolean leaderAlive;
        public final long leaderUnavailableUntil;
        public final List<FactionRelationDTO> relations;
        /**
         * Must not be null, because encode reads its fields without a check; gather always
         * supplies one.
         */
        public final BribeQuoteDTO bribe; // current bribe quote vs THIS viewer

        public FactionDTO(String factionName, String displayName, int color,
                int relationToPlayer, String capitalKey, String leaderName,
                boolean leaderAlive, long leaderUnavailableUntil,
                List<FactionRelationDTO> relations, BribeQuoteDTO bribe) {
            this.factionName = factionName;
            this.displayName = displayName;
            this.color = color;
            this.relationToPlayer = relationToPlayer;
            this.capitalKey = capitalKey;
            this.leaderName = leaderName;
            this.leaderAlive = leaderAlive;
            this.leaderUnavailableUntil = leaderUnavailableUntil;
            this.relations = relations;
            this.bribe = bribe;
        }
    }

    /** A pending alliance invitation addressed to ME. leaderName is
     *  the inviter; factionName is their faction. */
    public record InviteDTO(UUID leader, String leaderName, String factionName) {}

    /**
     * Lists keep the order gather builds them in, and the GUI receives that same order because
     * encode and decode both walk them front to back.
     */
    public final List<SettlementDTO> settlements;
    public final List<FactionDTO> factions;
    /** Alliance invitations awaiting THIS player's response. Empty
     *  when none. */
    public final List<InviteDTO> invites;
    /**
     * Reference point for every leaderUnavailableUntil. With serverGameTime 12000 and
     * leaderUnavailableUntil 12400, the leader stays unavailable for 400 more ticks; a value at or
     * below serverGameTime leaves none.
     */
    public final long serverGameTime;

    public DiplomacyDataPacket(List<SettlementDTO> settlements, List<FactionDTO> factions,
            List<InviteDTO> invites, long serverGameTime) {
        this.settlements = settlements;
        this.factions = factions;
        this.invites = invites;
        this.serverGameTime = serverGameTime;
    }

    // ---- codec ----------------------------------------------------------

    public static void encode(DiplomacyDataPacket msg, FriendlyByteBuf buf) {
        // Each list is prefixed by its size so decode knows how many entries to read. The numeric
        // argument paired with each string write must equal the one its matching read in decode
        // uses.
        buf.m_130130_(msg.settlements.size());
        for (SettlementDTO s : msg.settlements) {
            buf.m_130072_(s.key, 64);
            buf.m_130072_(s.name, 32);
            buf.m_130072_(s.factionName, 32);
            buf.m_130072_(s.ownerName, 48);
            // Colours go as full 4-byte ints, matching readInt in decode.
            buf.writeInt(s.ownerColor);
            buf.m_130130_(s.cx);
            buf.m_130130_(s.cz);
            buf.m_130130_(s.radius);
            buf.writeBoolean(s.town);
            buf.m_130130_(s.guard);
            buf.m_130130_(s.guardMax);
            buf.m_130130_(s.patrol);
            buf.m_130130_(s.patrolMax);
            buf.m_130072_(s.leaderName, 32);
            buf.m_130130_(s.leaderTier);
            buf.writeBoolean(s.leaderAlive);
            // The absolute tick, written as a full long.
            buf.writeLong(s.leaderUnavailableUntil);
        }
        buf.m_130130_(msg.factions.size());
        for (FactionDTO f : msg.factions) {
            buf.m_130072_(f.factionName, 32);
            buf.m_130072_(f.displayName, 48);
            buf.writeInt(f.color);
            buf.m_130130_(f.relationToPlayer);
            buf.m_130072_(f.capitalKey, 64);
            buf.m_130072_(f.leaderName, 32);
            buf.writeBoolean(f.leaderAlive);
            buf.writeLong(f.leaderUnavailableUntil);
            // Nested lists repeat the same pattern: the relation count, then each relation's three
            // fields, all before the bribe quote.
            buf.m_130130_(f.relations.size());
            for (FactionRelationDTO r : f.relations) {
                buf.m_130072_(r.otherFactionName, 32);
                buf.m_130072_(r.otherDisplayName, 48);
                buf.m_130130_(r.relation);
            }
            buf.m_130130_(f.bribe.cost());
            buf.m_130130_(f.bribe.step());
            // blockKey must be non-null here; bribeQuote in gather turns a null key into an empty
            // string.
            buf.m_130072_(f.bribe.blockKey(), 64);
            buf.m_130130_(f.bribe.factors().size());
            for (BribeFactorDTO bf : f.bribe.factors()) {
                // The weight travels as one byte holding an enum ordinal, so it round-trips only
                // while the ordinal fits in a byte.
                buf.writeByte(bf.weight());
                buf.writeFloat(bf.mult());
                buf.m_130130_(bf.arg());
            }
        }
        buf.m_130130_(msg.invites.size());
        for (InviteDTO i : msg.invites) {
            // Each invite entry is the leader UUID, then the inviter's name, then the faction
            // name.
            buf.m_130077_(i.leader());
            buf.m_130072_(i.leaderName(), 32);
            buf.m_130072_(i.factionName(), 24);
        }
        // The tick stamp goes last, after all three lists, and decode reads it last.
        buf.writeLong(msg.serverGameTime);
    }

    public static DiplomacyDataPacket decode(FriendlyByteBuf buf) {
        // The count read here also sizes the ArrayList, so a count of zero yields an empty list
        // and no entries are read.
        int n = buf.m_130242_();
        List<SettlementDTO> settlements = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            String key = buf.m_130136_(64);
            String name = buf.m_130136_(32);
            String factionName = buf.m_130136_(32);
            String ownerName = buf.m_130136_(48);
            int ownerColor = buf.readInt();
            int cx = buf.m_130242_();
            int cz = buf.m_130242_();
            int radius = buf.m_130242_();
            boolean town = buf.readBoolean();
            int guard = buf.m_130242_();
            int guardMax = buf.m_130242_();
            int patrol = buf.m_130242_();
            int patrolMax = buf.m_130242_();
            String leaderName = buf.m_130136_(32);
            int leaderTier = buf.m_130242_();
            boolean leaderAlive = buf.readBoolean();
            // leaderUntil stays an absolute tick; no conversion against serverGameTime happens
            // here.
            long leaderUntil = buf.readLong();
            settlements.add(new SettlementDTO(key, name, factionName, ownerName, ownerColor,
                    cx, cz, radius, town, guard, guardMax, patrol, patrolMax,
                    leaderName, leaderTier, leaderAlive, leaderUntil));
        }
        int fn = buf.m_130242_();
        List<FactionDTO> factions = new ArrayList<>(fn);
        for (int i = 0; i < fn; i++) {
            String factionName = buf.m_130136_(32);
            String displayName = buf.m_130136_(48);
            int color = buf.readInt();
            int relation = buf.m_130242_();
            String capitalKey = buf.m_130136_(64);
            String leaderName = buf.m_130136_(32);
            boolean leaderAlive = buf.readBoolean();
            long leaderUntil = buf.readLong();
            int rn = buf.m_130242_();
            List<FactionRelationDTO> rels = new ArrayList<>(rn);
            for (int j = 0; j < rn; j++) {
                String on = buf.m_130136_(32);
                String od = buf.m_130136_(48);
                // Java evaluates constructor arguments left to right, so the relation value is
                // read after both strings, matching encode.
                rels.add(new FactionRelationDTO(on, od, buf.m_130242_()));
            }
            int bCost = buf.m_130242_();
            int bStep = buf.m_130242_();
            String bBlock = buf.m_130136_(64);
            int bn = buf.m_130242_();
            List<BribeFactorDTO> bfs = new ArrayList<>(bn);
            for (int j = 0; j < bn; j++) {
                // The same left-to-right rule applies: byte, then float, then the int arg, in the
                // order encode wrote them.
                bfs.add(new BribeFactorDTO(buf.readByte(), buf.readFloat(), buf.m_130242_()));
            }
            factions.add(new FactionDTO(factionName, displayName, color, relation,
                    capitalKey, leaderName, leaderAlive, leaderUntil, rels,
                    new BribeQuoteDTO(bCost, bStep, bBlock, bfs)));
        }
        int inv = buf.m_130242_();
        List<InviteDTO> invites = new ArrayList<>(inv);
        for (int i = 0; i < inv; i++) {
            // The UUID is read first, then the two strings, which again relies on argument
            // evaluation order.
            invites.add(new InviteDTO(buf.m_130259_(),
                    buf.m_130136_(32), buf.m_130136_(24)));
        }
        long now = buf.readLong();
        return new DiplomacyDataPacket(settlements, factions, invites, now);
    }

    /**
     * Decoding happens off the main thread, so the work is queued. DistExecutor then runs
     * receiveSync only on the client dist, so the call does nothing on a server.
     */
    public static void handle(DiplomacyDataPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(
                        Dist.CLIENT,
                        () -> () -> DiplomacyState.receiveSync(msg)));
        ctx.get().setPacketHandled(true);
    }
}
