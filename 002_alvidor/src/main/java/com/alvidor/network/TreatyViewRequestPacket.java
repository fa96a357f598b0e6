/*
 * Client request with no payload. The server answers by sending this player a TreatyViewPacket
 * built by gather. gather makes one Row for each visible NPC faction, then one for each other
 * player's polity. row reads the live treaty, the TreatyBook offers and calls, the other side's
 * law reasons and the per-type offer checks. send is also called by TreatyActionPacket after each
 * action.
 */
package com.alvidor.network;

import com.alvidor.factions.FactionId;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.law.LawLook;
import com.alvidor.polity.Polity;
import com.alvidor.polity.PolityRef;
import com.alvidor.polity.treaty.Call;
import com.alvidor.polity.treaty.Offer;
import com.alvidor.polity.treaty.Treaties;
import com.alvidor.polity.treaty.Treaty;
import com.alvidor.polity.treaty.TreatyBook;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * C->S: "gather and send me the treaty snapshot". Sent on demand, like
 * {@link DiplomacyRequestPacket}; the server answers with a {@link TreatyViewPacket}.
 */
public final class TreatyViewRequestPacket {

    /**
     * There is no payload: encode writes nothing and decode builds an empty request.
     */
    public static void encode(TreatyViewRequestPacket p, FriendlyByteBuf b) {}

    public static TreatyViewRequestPacket decode(FriendlyByteBuf b) {
        return new TreatyViewRequestPacket();
    }

    public static void handle(TreatyViewRequestPacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            // Without a sending player nothing is sent.
            if (sp != null) send(sp);
        });
        ctx.get().setPacketHandled(true);
    }

    /** Gathers the snapshot and sends it to the player; also used after treaty actions. */
    public static void send(ServerPlayer sp) {
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), gather(sp));
    }

    public static TreatyViewPacket gather(ServerPlayer sp) {
        ServerLevel level = sp.m_284548_();
        PolityRef me = Polity.of(sp);
        List<TreatyViewPacket.Row> rows = new ArrayList<>();
        // may is computed before the polity check, so a player without a polity still receives it
        // with an empty list.
        boolean may = PlayerFactionData.get(level).may(sp.m_20148_(), PlayerFactionData.Right.DIPLOMACY);
        if (me.isNone()) return new TreatyViewPacket(rows, may);
        // every visible NPC faction
        for (FactionId f : FactionId.values()) {
            // NONE, PLAYER and hidden factions get no row.
            if (f == FactionId.NONE || f == FactionId.PLAYER || f.isHidden()) continue;
            // The "f:" and "p:" prefixes are what TreatyActionPacket.parse expects back.
            rows.add(row(level, me, PolityRef.npc(f), "f:" + f.name()));
        }
        // then other players' polities
        for (DiplomacyDataPacket.PlayerFactionDTO pf :
                DiplomacyRequestPacket.playerFactions(level, sp.m_20148_()))
            rows.add(row(level, me, Polity.of(level, pf.root()), "p:" + pf.root()));
        return new TreatyViewPacket(rows, may);
    }

    private static TreatyViewPacket.Row row(ServerLevel level, PolityRef me, PolityRef other, String key) {
        // now is the base of all timing below; offsets are divided by 20 for the seconds fields
        // and by 24000 for signedDays.
        long now = level.m_46467_();
        TreatyBook book = TreatyBook.get(level);
        Treaty t = Treaties.live(level, me, other);
        String mk = Treaties.keyOf(level, me), ok = Treaties.keyOf(level, other);
        // inbound offer (they -> you) and our outgoing one
        UUID inId = new UUID(0, 0);
        // -1 marks "no type"; TreatyViewPacket encodes it shifted by one.
        int inType = -1, inLeft = 0, outType = -1; String inBy = "";
        // If several offers match a direction, the last one in the list wins.
        for (Offer o : book.offers()) {
            if (o.from.equals(ok) && o.to.equals(mk)) {
                inId = o.id; inType = o.type.ordinal(); inBy = o.byName;
                // An offer expires 72000 after o.at. Example: at 1000 and now 37000 give (73000 -
                // 37000) / 20 = 1800 seconds, clamped at 0.
                inLeft = (int) Math.max(0, (o.at + 72000L - now) / 20);
            }
            if (o.from.equals(mk) && o.to.equals(ok)) outType = o.type.ordinal();
        }
        // open calls for aid: the other side is attacked and still awaits our answer
        String callBy = ""; int callLeft = 0, callPts = 0;
        for (Call c : book.calls()) {
            // A call counts only if the other side is the victim, our pending entry equals 0, and
            // the call is at most 72000 old. A missing entry is null and does not equal 0.
            if (c.victim.equals(ok) && Integer.valueOf(0).equals(c.pending.get(mk))
                    && now - c.at <= 72000L) {
                callBy = Polity.name(level,
                        Polity.fromStoreKey(level, c.attacker));
                callLeft = (int) Math.max(0, (c.at + 72000L - now) / 20);
                // Our contributed points, 0 if we have none yet.
                callPts = c.points.getOrDefault(mk, 0);
            }
        }
        int refusals = 0;
        if (t != null && t.type == Treaty.Type.ALLIANCE) {
            // Refusals count only for an alliance, and only those at most 720000 before now.
            for (long r : t.refusals) if (now - r <= 720000L) refusals++;
        }
        // the other side's law reasons
        List<TreatyViewPacket.LawReason> law = new ArrayList<>();
        // Law reasons exist only for NPC factions; player polities get an empty list.
        if (other.isNpc())
            for (LawLook.Reason r : LawLook.reasons(level, other.npc(), me))
                law.add(new TreatyViewPacket.LawReason(r.practice().key(), r.value()));
        // per treaty type: whether it may be offered, with have/need
        List<TreatyViewPacket.OfferKind> kinds = new ArrayList<>();
        // One OfferKind per Treaty.Type in ordinal order, so a list index equals the type ordinal;
        // ok is Treaties.allOk over that type's checks.
        for (Treaty.Type type : Treaty.Type.values()) {
            List<Treaties.Check> checks = Treaties.check(level, me, other, type);
            List<TreatyViewPacket.CheckDTO> dto = new ArrayList<>();
            for (Treaties.Check c : checks)
                dto.add(new TreatyViewPacket.CheckDTO(c.key(), c.ok(), c.have(), c.need()));
            kinds.add(new TreatyViewPacket.OfferKind(Treaties.allOk(checks), dto));
        }
        // With no live treaty the row reports type -1, state 0 and zero days. endsInSec is nonzero
        // only while the treaty is ENDING, and callNeed is always 3.
        return new TreatyViewPacket.Row(key, t == null ? new UUID(0, 0) : t.id,
                t == null ? -1 : t.type.ordinal(),
                t == null ? 0 : t.state.ordinal(),
                t == null ? 0 : (int) ((now - t.signed) / 24_000L),
                t != null && t.state == Treaty.State.ENDING
                        ? (int) Math.max(0, (t.endsAt - now) / 20) : 0,
                inId, inType, inBy, inLeft,
                outType, callBy, callLeft, callPts, 3,
                refusals, law, kinds);
    }
}
