package com.alvidor.network;

import com.alvidor.block.StationSeatEntity;
import com.alvidor.block.siege.SiegeEngineBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client -> server: nudge a siege engine's tension by a step ({@code +1}/{@code -1}), while seated
 * at it. */
public final class SiegeTensionPacket {

    /** Each nudge adds/removes this much tension. */
    public static final float STEP = 0.05f;

    public final BlockPos station;
    /**
     * Only the sign of dir is used. Any positive value is one step up, any negative value one step
     * down, and zero does nothing.
     */
    public final int dir;

    public SiegeTensionPacket(BlockPos station, int dir) {
        this.station = station;
        this.dir = dir;
    }

    public static void encode(SiegeTensionPacket p, FriendlyByteBuf buf) {
        buf.m_130064_(p.station);
        // Only the low 8 bits are written and they are read back signed, so a dir of 200 arrives
        // as -56.
        buf.writeByte(p.dir);
    }

    public static SiegeTensionPacket decode(FriendlyByteBuf buf) {
        return new SiegeTensionPacket(buf.m_130135_(), buf.readByte());
    }

    /** Server only: adjust the nudged engine's tension and tell the player, if they're seated at it. */
    public static void handle(SiegeTensionPacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            // The nudge only applies while the sender rides a seat whose turret position is this
            // station.
            if (!(player.m_20202_() instanceof StationSeatEntity seat) || !seat.turretPos().equals(p.station)) return;
            if (!(seat.station() instanceof SiegeEngineBlockEntity e)) return;
            // signum limits each packet to one STEP: tension 0.50 with dir +3 becomes 0.55.
            e.setTension(e.tension() + Integer.signum(p.dir) * STEP);
            // Tension is shown as a percentage: 0.55 is reported as 55.
            player.m_5661_(Component.m_237110_(
                    "alvidor.msg.siege.tension", Math.round(e.tension() * 100.0F)), true);
        });
        ctx.get().setPacketHandled(true);
    }
}
