/*
 * Client request about one power block, either REFRESH or TOGGLE. The server requires the sender's
 * position to pass the m_123314_ check against pos with 12 and pos to pass m_46749_. It then
 * answers any PowerBlockEntity there with a PowerInfoPacket whose open flag is false. TOGGLE first
 * flips the block, but only for LIGHT kinds that Territories.canModify lets the sender change.
 */
package com.alvidor.network;

import com.alvidor.block.power.PowerBlockEntity;
import com.alvidor.block.power.PowerType;
import com.alvidor.territory.Territories;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

public final class PowerActionPacket {
    public static final int REFRESH = 0;
    public static final int TOGGLE  = 1;

    public final BlockPos pos;
    /**
     * Any value other than TOGGLE, REFRESH included, only produces the info reply.
     */
    public final int      action;

    public PowerActionPacket(BlockPos pos, int action) {
        this.pos = pos;
        this.action = action;
    }

    public static void encode(PowerActionPacket p, FriendlyByteBuf buf) {
        buf.m_130064_(p.pos);  buf.m_130130_(p.action); }
    public static PowerActionPacket decode(FriendlyByteBuf buf) {
        return new PowerActionPacket(buf.m_130135_(), buf.m_130242_()); }

    public static void handle(PowerActionPacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            // Failing either position check drops the request with no reply.
            if (sp == null || !sp.m_20183_().m_123314_(p.pos, 12)) return;
            if (!sp.m_284548_().m_46749_(p.pos)) return;

            BlockEntity blockEntity = sp.m_284548_().m_7702_(p.pos);
            if (blockEntity instanceof PowerBlockEntity be) {
                // A TOGGLE that fails the kind or territory check still gets the info reply, so
                // the client sees the unchanged state.
                if (p.action == TOGGLE && be.type().kind == PowerType.Kind.LIGHT
                        && Territories
                        .canModify(sp.m_284548_(), sp, p.pos)) {
                    be.toggle();
                }
                PowerInfoPacket.send(sp, be, false);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
