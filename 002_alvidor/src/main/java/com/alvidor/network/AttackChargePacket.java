/*
 * Sends the player's melee charge inputs to the server as a phase byte plus a direction byte. On
 * the work queue, handle gets the SwingRegistry for the sender's level and routes START, RELEASE,
 * CANCEL and REDIRECT to it, and BASH to BlockDefence.shieldBash. STRIKE and any other phase byte
 * fall into the empty default.
 */
package com.alvidor.network;

import com.alvidor.combat.swing.AttackDir;
import com.alvidor.combat.swing.BlockDefence;
import com.alvidor.combat.swing.SwingRegistry;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C2S: старт / отпускание / отмена заряда, смена направления и удар щитом. {@link #dir} -
 * направление замаха; используют его START и REDIRECT.
 */
public final class AttackChargePacket {

    public static final byte START = 0, RELEASE = 1, CANCEL = 2;
    /** удар по таймеру; этот пакет его не обрабатывает */
    public static final byte STRIKE = 3;
    /** смена направления во время заряда */
    public static final byte REDIRECT = 4;
    /** удар щитом */
    public static final byte BASH = 5;

    final byte phase;
    /**
     * decode copies this byte through unchecked, and handle maps it back with AttackDir.of.
     */
    final byte dir; // AttackDir.ordinal()

    /**
     * Phases that ignore direction (RELEASE, CANCEL, BASH) use this form; RIGHT is filled in only
     * so the byte has a value.
     */
    public AttackChargePacket(byte phase) {
        this(phase, AttackDir.RIGHT);
    }

    public AttackChargePacket(byte phase, AttackDir dir) {
        this.phase = phase;
        this.dir = (byte) dir.ordinal();
    }

    /**
     * Used only by decode, so that the raw direction byte reaches handle as received and is
     * checked there.
     */
    private AttackChargePacket(byte phase, byte dir) {
        this.phase = phase;
        this.dir = dir;
    }

    public static void encode(AttackChargePacket pkt, FriendlyByteBuf buf) {
        buf.writeByte(pkt.phase);
        buf.writeByte(pkt.dir);
    }

    public static AttackChargePacket decode(FriendlyByteBuf buf) {
        return new AttackChargePacket(buf.readByte(), buf.readByte());
    }

    public static void handle(AttackChargePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            SwingRegistry reg = SwingRegistry.get(sp.m_9236_());
            AttackDir d = AttackDir.of(pkt.dir);
            if (d == null) d = AttackDir.RIGHT; // неизвестный байт направления - вправо
            switch (pkt.phase) {
                case START -> reg.startCharge(sp, d);
                case RELEASE -> reg.release(sp);
                case CANCEL -> reg.cancelCharge(sp);
                case REDIRECT -> reg.redirect(sp, d);
                // shieldBash gets null as its second argument, and the direction byte plays no
                // part in a bash.
                case BASH -> BlockDefence.shieldBash(sp, null);
                default -> { }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
