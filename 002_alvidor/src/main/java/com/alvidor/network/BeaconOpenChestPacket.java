package com.alvidor.network;

import com.alvidor.territory.RemoteContainerProxy;
import com.alvidor.territory.TerritoryChestRegistry;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.block.AbstractChestBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.NetworkEvent;

/**
 * Lord asks to see a beacon chest (client→server). The server resolves a real
 * {@link Container} — a combined double chest included — wraps it in a
 * {@link RemoteContainerProxy}, opens a chest menu on it, and marks the view in
 * {@link BeaconChestViewTracker}.
 */
public final class BeaconOpenChestPacket {

    public final BlockPos pos;

    public BeaconOpenChestPacket(final BlockPos pos) {
        this.pos = pos;
    }

    public static void encode(final BeaconOpenChestPacket pkt, final FriendlyByteBuf buf) {
        buf.m_130064_(pkt.pos);
    }

    public static BeaconOpenChestPacket decode(final FriendlyByteBuf buf) {
        return new BeaconOpenChestPacket(buf.m_130135_());
    }

    public static void handle(final BeaconOpenChestPacket pkt, final Supplier<NetworkEvent.Context> ctx) {
        // Runs on the server thread. A null sender ends it with no reply.
        ctx.get().enqueueWork(() -> {
            final ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            final ServerLevel level = sp.m_284548_();

            // Do not serve a chest this lord's territory does not own — the screen
            // could be stale, and the registry is the only authority.
            if (!TerritoryChestRegistry.get(level).chestsOf(level, sp.m_20148_()).contains(pkt.pos)) {
                gone(sp);
                return;
            }
            // Read only after the registry has confirmed the position as one of this lord's
            // chests.
            final BlockState state = level.m_8055_(pkt.pos);

            // Mark the view before opening the menu.
            BeaconChestViewTracker.markViewing(sp.m_20148_());

            // The view is already marked when any check below fails and sends gone().
            if (state.m_60734_() instanceof ChestBlock chestBlock) {
                // For a double chest this is the combined container. Null sends gone().
                final Container real = ChestBlock.m_51511_(chestBlock, state, level, pkt.pos, true);
                if (real == null) { gone(sp); return; }
                // Only plain chest blocks go through the proxy. Every other block below opens its
                // own provider directly.
                final Container proxy = new RemoteContainerProxy(real);

                // A double chest (54 slots) gets the six-row menu, a single one three rows.
                final net.minecraft.world.MenuProvider provider = new SimpleMenuProvider(
                        (id, inv, p) -> proxy.m_6643_() == 54
                                ? ChestMenu.m_39246_(id, inv, proxy)
                                : ChestMenu.m_39237_(id, inv, proxy),
                        state.m_60734_().m_49954_());
                sp.m_5893_(provider);
                return;
            }

            // Other chest blocks or menu-providing block entities: open the vanilla
            // provider without the proxy.
            final MenuProvider provider;
            if (state.m_60734_() instanceof AbstractChestBlock<?> abstractChest) {
                provider = abstractChest.m_7246_(state, level, pkt.pos);
            } else {
                final BlockEntity be = level.m_7702_(pkt.pos);
                provider = be instanceof MenuProvider mp ? mp : null;
            }
            // Neither a chest nor a menu-providing block entity, for example a chest that was
            // broken and replaced.
            if (provider == null) { gone(sp); return; }
            sp.m_5893_(provider);
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Every failure path in this handler sends this same message.
     */
    private static void gone(final ServerPlayer sp) {
        sp.m_5661_(Component.m_237115_(
                "alvidor.msg.beacon.chest_gone"), true);
    }
}
