// Stand-in for Forge's NetworkHooks (host class; no registry serves Forge): entity spawn packets and menu opening.
package net.minecraftforge.network;

import java.util.function.Consumer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;

public class NetworkHooks {
    private NetworkHooks() {}

    /** No client to spawn on here: there is no packet. */
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return null;
    }

    /** Opens the provider's menu for the player (no extra data). */
    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier) {
        openScreen(player, containerSupplier, buf -> {});
    }

    /**
     * Opens the provider's menu for the player on the server: the extra data is written, the menu is made under the
     * player's next container id and kept as the player's open container, and the container's opening is posted; the
     * player's client (over its connection, when it has one) is told of the menu, with its title and the extra data.
     */
    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, Consumer<FriendlyByteBuf> extraDataWriter) {
        if (player.m_9236_().m_5776_()) return;
        int id = player.f_36096_ == null ? 1 : player.f_36096_.f_38840_ % 100 + 1;
        FriendlyByteBuf extra = new FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
        extraDataWriter.accept(extra);
        net.minecraft.world.inventory.AbstractContainerMenu menu = containerSupplier.m_7208_(id, player.m_150109_(), player);
        if (menu == null) return;
        player.f_36096_ = menu;
        if (player.f_8906_ != null && player.f_8906_.f_9742_ != null)
            player.f_8906_.f_9742_.send(new PlayMessages.OpenContainer(menu.m_6772_(), id, containerSupplier.m_5446_(), extra));
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerContainerEvent.Open(player, menu));
    }
}
