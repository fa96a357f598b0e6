/*
 * Carries one treaty-cabinet action from client to server. handle dispatches on the action byte to
 * Treaties.propose, answer or breakUp. A null result counts as success and is reported with a
 * green message key; a returned refusal is shown in red through FeedbackPacket. After every
 * action, success or not, the treaty snapshot and the diplomacy data are resent so both screens
 * update. Each field is encoded whatever the action.
 */
package com.alvidor.network;

import com.alvidor.factions.FactionId;
import com.alvidor.polity.Polity;
import com.alvidor.polity.PolityRef;
import com.alvidor.polity.treaty.Treaties;
import com.alvidor.polity.treaty.Treaty;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * C->S the player acts on the treaty cabinet: propose (a polity key + a treaty
 * type), accept/reject an incoming offer, break the treaty. The server checks
 * the action and pushes {@link TreatyViewRequestPacket fresh state} plus a line
 * to the chat.
 */
public final class TreatyActionPacket {

    /**
     * Values of the action byte; any other value is refused as unknown.
     */
    public static final byte PROPOSE = 0, ACCEPT = 1, DECLINE = 2, BREAK = 3;

    private final byte action;
    private final String key;     // target polity
    private final byte type;      // treaty type (PROPOSE)
    private final UUID id; // offer/treaty (answers, break)

    /**
     * type is narrowed to a byte, so 200 becomes -56 and then fails the PROPOSE range check.
     */
    public TreatyActionPacket(byte action, String key, int type, UUID id) {
        this.action = action;
        this.key = key;
        this.type = (byte) type;
        this.id = id;
    }

    public static void encode(TreatyActionPacket p, FriendlyByteBuf b) {
        b.writeByte(p.action);
        b.m_130072_(p.key, 64);
        b.writeByte(p.type);
        b.m_130077_(p.id);
    }

    /**
     * Reads the fields in the order encode writes them: action, key, type, id.
     */
    public static TreatyActionPacket decode(FriendlyByteBuf b) {
        return new TreatyActionPacket(b.readByte(), b.m_130136_(64), b.readByte(), b.m_130259_());
    }

    public static void handle(TreatyActionPacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            // A null refusal means success, and then ok holds the message key to show.
            Component refusal = null;
            String ok = null;
            switch (p.action) {
                case PROPOSE -> {
                    // parse never throws; an unreadable key reaches propose as PolityRef.NONE.
                    PolityRef target = parse(sp, p.key);
                    Treaty.Type[] types = Treaty.Type.values();
                    // An out-of-range type index is refused here without calling propose.
                    refusal = p.type >= 0 && p.type < types.length
                            ? Treaties.propose(sp, target, types[p.type])
                            : Component.m_237115_("alvidor.treaty.refuse.unknown");
                    // an accepted proposal to an NPC faction is signed at once
                    ok = target.isNpc() ? "alvidor.treaty.ui.signed" : "alvidor.treaty.ui.sent";
                }
                case ACCEPT -> { refusal = Treaties.answer(sp, p.id, true); ok = "alvidor.treaty.ui.signed"; }
                case DECLINE -> { refusal = Treaties.answer(sp, p.id, false); ok = "alvidor.treaty.ui.declined"; }
                case BREAK -> { refusal = Treaties.breakUp(sp, p.id); ok = "alvidor.treaty.ui.ending"; }
                // An unknown action code gets the same refusal as an unknown treaty type.
                default -> refusal = Component.m_237115_("alvidor.treaty.refuse.unknown");
            }
            FeedbackPacket.reply(sp, refusal != null
                    ? refusal.m_6881_().m_130940_(ChatFormatting.RED)
                    : Component.m_237115_(ok).m_130940_(ChatFormatting.GREEN));
            // the cabinet and the diplomacy tab refresh immediately
            TreatyViewRequestPacket.send(sp);
            KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                    DiplomacyRequestPacket.gather(sp.m_284548_(), sp.m_20148_()));
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Keys are "f:" plus a FactionId name or "p:" plus a UUID, as built by
     * TreatyViewRequestPacket.gather. FactionId.valueOf and UUID.fromString both throw
     * IllegalArgumentException on bad input, so "f:FOO" yields NONE.
     */
    private static PolityRef parse(ServerPlayer sp, String key) {
        try {
            if (key.startsWith("f:")) return PolityRef.npc(FactionId.valueOf(key.substring(2)));
            if (key.startsWith("p:")) return Polity.of(sp.m_284548_(), UUID.fromString(key.substring(2)));
        } catch (IllegalArgumentException ignored) { /* garbage -> NONE */ }
        return PolityRef.NONE;
    }
}
