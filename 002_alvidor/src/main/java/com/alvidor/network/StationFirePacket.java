package com.alvidor.network;

import com.alvidor.block.GunnerStation;
import com.alvidor.block.StationSeatEntity;
import com.alvidor.block.siege.SiegeEngineBlockEntity;
import com.alvidor.block.turret.TurretBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: fire the occupied gunner station — but only if the player shooting is the occupant. */
public final class StationFirePacket {

    /** The position of the station being fired. */
    public final BlockPos station;
    /** True → a siege engine fires on the gunner itself. False → a normal shot. */
    public final boolean self;

    public StationFirePacket(BlockPos station, boolean self) {
        this.station = station;
        this.self = self;
    }

    public static void encode(StationFirePacket p, FriendlyByteBuf buf) { buf.m_130064_(p.station); buf.writeBoolean(p.self); }
    public static StationFirePacket decode(FriendlyByteBuf buf) { return new StationFirePacket(buf.m_130135_(), buf.readBoolean()); }

    /**
     * Only the seated occupant can fire. Stations that are neither turrets nor siege engines do
     * nothing.
     */
    public static void handle(StationFirePacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            // Only the player seated at this station may fire it.
            if (!(player.m_20202_() instanceof StationSeatEntity seat) || !seat.turretPos().equals(p.station)) return;
            GunnerStation st = seat.station();
            // Turrets ignore the self flag.
            if (st instanceof TurretBlockEntity t) t.requestFire(player);
            else if (st instanceof SiegeEngineBlockEntity e) {
                // self only matters for a siege engine, where it turns the shot on the gunner.
                if (p.self) e.fireSelf(player);
                else e.requestFire(player);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
