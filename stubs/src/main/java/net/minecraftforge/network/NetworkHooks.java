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

    /** No client to open a screen on here: nothing happens. */
    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier) {
        openScreen(player, containerSupplier, buf -> {});
    }

    /** No client to open a screen on here: nothing happens. */
    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, Consumer<FriendlyByteBuf> extraDataWriter) {
    }
}
