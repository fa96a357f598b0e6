package com.alvidor.network;

import com.alvidor.territory.RemoteContainerProxy;
import com.alvidor.territory.TerritoryChestRegistry;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.block.AbstractChestBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: "open the chest at {@code pos} through me." The server
 * checks the chest is registered to the player and opens it remotely. Chests
 * are opened through a {@link RemoteContainerProxy} of the real container
 * (six rows for a 54-slot container, three rows otherwise), titled with the
 * block's name; other storage blocks use their own menu provider.
 */
public final class BeaconOpenChestPacket {

    public final BlockPos pos;

    public BeaconOpenChestPacket(BlockPos pos) {
        this.pos = pos;
    }

    public static void encode(BeaconOpenChestPacket pkt, FriendlyByteBuf buf) {
        buf.m_130064_(pkt.pos);
    }

    public static BeaconOpenChestPacket decode(FriendlyByteBuf buf) {
        return new BeaconOpenChestPacket(buf.m_130135_());
    }

    /**
     * All checks and the menu opening run inside enqueueWork. The handled flag is set immediately.
     */
    public static void handle(BeaconOpenChestPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            // Uses the sender's current level, so pos is checked and read only in that level.
            ServerLevel level = sp.m_284548_();

            // Only chests registered to this player may be opened remotely.
            if (!TerritoryChestRegistry.get(level).chestsOf(level, sp.m_20148_()).contains(pkt.pos)) {
                return;
            }

            BlockState state = level.m_8055_(pkt.pos);

            // The mark must exist before the chest menu opens, so its close event reopens the
            // beacon screen on tab 3.
            BeaconChestViewTracker.markViewing(sp.m_20148_());

            MenuProvider mp;
            if (state.m_60734_() instanceof ChestBlock chestBlock) {
                var container = ChestBlock.m_51511_(chestBlock, state, level, pkt.pos, true);
                if (container == null) return; // no chest container at pos
                // Show the real container through a proxy.
                var proxy = new RemoteContainerProxy(container);
                // A 54-slot container gets six rows (9 x 6). Any other size, such as a 27-slot
                // single chest, gets three. The size is read when the menu is built.
                mp = new SimpleMenuProvider(
                    (id, inv, p) -> proxy.m_6643_() == 54
                        ? ChestMenu.m_39246_(id, inv, proxy)
                        : ChestMenu.m_39237_(id, inv, proxy),
                    state.m_60734_().m_49954_());
            } else {
                // Other storage blocks: use the block's or block entity's own menu provider.
                var provider = state.m_60734_() instanceof AbstractChestBlock<?> chestBlock
                    ? chestBlock.m_7246_(state, level, pkt.pos)
                    : (MenuProvider) (level.m_7702_(pkt.pos) instanceof MenuProvider mp2 ? mp2 : null);
                // Blocks that are neither chests nor menu-providing block entities open nothing.
                if (provider == null) return;
                mp = provider;
            }

            sp.m_5893_(mp);
        });
        ctx.get().setPacketHandled(true);
    }
}
