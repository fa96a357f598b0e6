package com.alvidor.network;

import com.alvidor.client.gui.PlayerLimbHud;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S→C: syncs the local player's limb health data to the client-side limb HUD.
 */
public final class PlayerLimbSyncPacket {

    /**
     * This is the limb health NBT for the local player's HUD.
     */
    public final CompoundTag tag;
    /** Index of the limb hit by the most recent attack (sent as a single signed byte). */
    public final int hitLimb;

    public PlayerLimbSyncPacket(CompoundTag tag, int hitLimb) {
        this.tag     = tag;
        this.hitLimb = hitLimb;
    }

    // --- Wire codec ----------------------------------------------------------

    public static void encode(PlayerLimbSyncPacket pkt, FriendlyByteBuf buf) {
        buf.m_130079_(pkt.tag);
        // Only the low 8 bits are written. For example, 200 is sent as the same byte that decode
        // reads back as -56, while -1 round-trips as -1.
        buf.writeByte(pkt.hitLimb);
    }

    public static PlayerLimbSyncPacket decode(FriendlyByteBuf buf) {
        CompoundTag tag = buf.m_130260_();
        // readByte sign-extends, so the index comes back in the range -128 to 127.
        int         hl  = buf.readByte();
        return new PlayerLimbSyncPacket(tag, hl);
    }

    // --- Dispatch ------------------------------------------------------------

    public static void handle(PlayerLimbSyncPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The HUD is updated only on the client, on its main thread.
        ctx.get().enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> PlayerLimbHud.applySync(pkt.tag, pkt.hitLimb)));
        ctx.get().setPacketHandled(true);
    }
}
