package com.alvidor.network;

import com.alvidor.client.gui.TreatyState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * S->C: the snapshot of the player's polity's treaties for the cabinet. One row per
 * contact (NPC faction or player polity - the cabinet does not care) with everything
 * the screen needs so the diplomat sees *why* the offer is possible:
 * the conditions with have/need, the other side's law reasons, an inbound offer, an
 * open call for aid, the refusal count.
 */
public final class TreatyViewPacket {

    /**
     * Rows arrive in server order: visible NPC factions first, then player polities.
     */
    public final List<Row> rows;
    /** Whether the player holds Right.DIPLOMACY; without it the cabinet only shows. */
    public final boolean may;

    public TreatyViewPacket(List<Row> rows, boolean may) {
        this.rows = rows;
        this.may = may;
    }

    /** One condition: whether it is met, with have / need. */
    public record CheckDTO(String key, boolean ok, int have, int need) {}

    /** Whether this kind can be offered right now (and why, if not). */
    public record OfferKind(boolean ok, List<CheckDTO> checks) {}

    /** One law line: the practice key and its value. */
    public record LawReason(String key, int value) {}

    public record Row(
            String key, UUID treaty, int type, int state, int signedDays, int endsInSec,
            UUID inOffer, int inType, String inBy, int inLeftSec,
            int outType, String callAttacker, int callLeftSec, int callPoints, int callNeed,
            int refusals, List<LawReason> law, List<OfferKind> kinds) {
    }

    /**
     * decode reads every field in this exact order. Adding or moving a field needs the same change
     * in both methods.
     */
    public static void encode(TreatyViewPacket p, FriendlyByteBuf b) {
        b.writeBoolean(p.may);
        b.m_130130_(p.rows.size());
        for (Row r : p.rows) {
            // The string limits (64, 32, 48, 24) must be the same here and in decode.
            b.m_130072_(r.key, 64);
            // gather fills absent ids with new UUID(0, 0) rather than null.
            b.m_130077_(r.treaty);
            // -1 means "none" for type, inType and outType. The +1 sends it as 0, and decode
            // subtracts 1 again.
            b.m_130130_(r.type + 1);
            b.m_130130_(r.state);
            b.m_130130_(r.signedDays);
            b.m_130130_(r.endsInSec);
            b.m_130077_(r.inOffer);
            b.m_130130_(r.inType + 1);
            b.m_130072_(r.inBy, 32);
            b.m_130130_(r.inLeftSec);
            b.m_130130_(r.outType + 1);
            b.m_130072_(r.callAttacker, 48);
            b.m_130130_(r.callLeftSec);
            b.m_130130_(r.callPoints);
            b.m_130130_(r.callNeed);
            b.m_130130_(r.refusals);
            b.m_130130_(r.law.size());
            for (LawReason l : r.law) {
                b.m_130072_(l.key, 48);
                // Example: a value of -30 goes out as 70 and decodes back to -30.
                b.m_130130_(l.value + 100); // offset by 100, undone in decode
            }
            b.m_130130_(r.kinds.size());
            for (OfferKind k : r.kinds) {
                b.writeBoolean(k.ok);
                b.m_130130_(k.checks.size());
                for (CheckDTO c : k.checks) {
                    b.m_130072_(c.key, 24);
                    b.writeBoolean(c.ok);
                    // have and need are plain four-byte ints and are read back with readInt.
                    b.writeInt(c.have);
                    b.writeInt(c.need);
                }
            }
        }
    }

    public static TreatyViewPacket decode(FriendlyByteBuf b) {
        boolean may = b.readBoolean();
        int n = b.m_130242_();
        // The count comes from the wire and only presizes the list.
        List<Row> rows = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            String key = b.m_130136_(64);
            UUID treaty = b.m_130259_();
            int type = b.m_130242_() - 1;
            int state = b.m_130242_();
            int signed = b.m_130242_();
            int ends = b.m_130242_();
            UUID in = b.m_130259_();
            int inType = b.m_130242_() - 1;
            String by = b.m_130136_(32);
            int left = b.m_130242_();
            int out = b.m_130242_() - 1;
            String callBy = b.m_130136_(48);
            int callLeft = b.m_130242_();
            int callPts = b.m_130242_();
            int callNeed = b.m_130242_();
            int refusals = b.m_130242_();
            int nl = b.m_130242_();
            List<LawReason> law = new ArrayList<>(nl);
            for (int l = 0; l < nl; l++) law.add(new LawReason(b.m_130136_(48), b.m_130242_() - 100));
            int nk = b.m_130242_();
            List<OfferKind> kinds = new ArrayList<>(nk);
            for (int k = 0; k < nk; k++) {
                boolean ok = b.readBoolean();
                int nc = b.m_130242_();
                List<CheckDTO> cs = new ArrayList<>(nc);
                for (int c = 0; c < nc; c++) cs.add(new CheckDTO(b.m_130136_(24), b.readBoolean(), b.readInt(), b.readInt()));
                kinds.add(new OfferKind(ok, cs));
            }
            rows.add(new Row(key, treaty, type, state, signed, ends,
                    in, inType, by, left,
                    out, callBy, callLeft, callPts, callNeed,
                    refusals, law, kinds));
        }
        return new TreatyViewPacket(rows, may);
    }

    public static void handle(TreatyViewPacket p, Supplier<NetworkEvent.Context> ctx) {
        KenshiPackets.onClient(ctx, () -> TreatyState.receive(p));
    }
}
