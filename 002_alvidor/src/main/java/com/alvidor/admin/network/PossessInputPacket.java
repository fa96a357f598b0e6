/*
 * Carries one frame of input from the client to the server for an entity the sending player
 * controls. The public constructor packs four booleans into flag bits 1, 2, 4 and 8, and stores
 * attacks, attack side and belt slot as bytes. encode and decode move the fields in one fixed
 * order through the private constructor. On the server, handle checks the sender and the floats,
 * unpacks the bits and passes everything to Possession.input.
 */
package com.alvidor.admin.network;

import com.alvidor.admin.Possession;
import com.alvidor.combat.swing.AttackDir;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: ввод игрока, управляющего чужим телом. Сервер применяет его через {@link Possession#input}.
 */
public final class PossessInputPacket {
    // forward/strafe — ввод движения, yaw/pitch — куда глядит камера;
    // flags: bit0 прыжок, bit1 бег, bit2 блок, bit3 «в ножны/из ножен».
    final int entity;
    final float forward, strafe, yaw, pitch;
    final byte flags, attacks, dir, belt;

    public PossessInputPacket(int entity, float forward, float strafe, float yaw, float pitch,
                              boolean jump, boolean sprint, boolean guard, boolean toggleDraw, com.alvidor.combat.swing.AttackDir dir, int attacks, int belt) {
        // Example: jump and guard set with sprint and toggleDraw clear gives flags 1 | 4 = 5; an
        // attacks value of 5 is capped to 2, and dir is stored as its ordinal.
        this(entity, forward, strafe, yaw, pitch,
                (byte) ((jump ? 1 : 0) | (sprint ? 2 : 0) | (guard ? 4 : 0) | (toggleDraw ? 8 : 0)),
                (byte) Math.min(2, attacks), (byte) dir.ordinal(), (byte) belt);
    }

    private PossessInputPacket(int entity, float forward, float strafe, float yaw, float pitch, byte flags, byte attacks, byte dir, byte belt) {
        this.entity = entity;
        this.forward = forward;
        this.strafe = strafe;
        this.yaw = yaw;
        this.pitch = pitch;
        this.flags = flags;
        this.attacks = attacks;
        this.dir = dir;
        this.belt = belt;
    }

    public static void encode(PossessInputPacket p, FriendlyByteBuf buf) {
        // The field order here must match decode exactly; the entity id is written with m_130130_
        // and read back with m_130242_.
        buf.m_130130_(p.entity);
        buf.writeFloat(p.forward);
        buf.writeFloat(p.strafe);
        buf.writeFloat(p.yaw);
        buf.writeFloat(p.pitch);
        buf.writeByte(p.flags);
        buf.writeByte(p.attacks);
        buf.writeByte(p.dir);      // сторона удара (ordinal AttackDir)
        buf.writeByte(p.belt);     // слот пояса
    }

    public static PossessInputPacket decode(FriendlyByteBuf buf) {
        return new PossessInputPacket(buf.m_130242_(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.readByte(), buf.readByte(), buf.readByte(), buf.readByte());
    }

    public static void handle(PossessInputPacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            // клиентские float: NaN/Inf в ввод не пускаем
            if (!Float.isFinite(p.forward + p.strafe + p.yaw + p.pitch)) return;
            Possession.input(sp, p.entity, p.forward, p.strafe, p.yaw, p.pitch,
                    (p.flags & 1) != 0, (p.flags & 2) != 0, (p.flags & 4) != 0, (p.flags & 8) != 0, dir(p.dir),
                    p.attacks, p.belt);
        });
        // The packet is marked handled at once; the queued work runs later on the server thread.
        ctx.get().setPacketHandled(true);
    }

    private static com.alvidor.combat.swing.AttackDir dir(byte b) {
        com.alvidor.combat.swing.AttackDir[] all = com.alvidor.combat.swing.AttackDir.values();
        // A byte outside the enum's ordinal range falls back to RIGHT instead of throwing.
        return (b >= 0 && b < all.length) ? all[b] : com.alvidor.combat.swing.AttackDir.RIGHT;
    }
}
