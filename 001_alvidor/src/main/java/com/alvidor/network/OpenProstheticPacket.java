/*
 * The client asks for the prosthetics menu of a mob by its network entity id. The server runs the
 * checks itself before opening ProstheticMenu for that mob's prosthetic inventory.
 */
package com.alvidor.network;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.inventory.ProstheticMenu;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;

/**
 * C→S: клиент попросил открыть меню протезов на конкретном мобе.
 * Сервер проверяет дистанцию и право доступа (свой моб, либо моб повержен
 * или без сознания), затем открывает {@link ProstheticMenu}; entityId
 * уходит клиенту в extraData.
 */
public final class OpenProstheticPacket {

    /**
     * The entity's numeric id, sent as a plain 4-byte int.
     */
    public final int entityId;

    public OpenProstheticPacket(int entityId) {
        this.entityId = entityId;
    }

    public static void encode(OpenProstheticPacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.entityId);
    }

    public static OpenProstheticPacket decode(FriendlyByteBuf buf) {
        return new OpenProstheticPacket(buf.readInt());
    }

    /**
     * Every check runs on the server thread. Any failed check returns silently, with no reply to
     * the client.
     */
    public static void handle(OpenProstheticPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            Entity e = player.m_284548_().m_6815_(pkt.entityId);
            if (!(e instanceof KenshiMobBase mob)) return;
            // Проверка владельца (серверная сторона).
            boolean mine = mob.getOwnerUUID().isPresent()
                    && ((UUID) mob.getOwnerUUID().get()).equals(player.m_20148_());
            // Access rule: the sender must own the mob, or the mob must be down or knocked out. A
            // mob with no owner therefore opens only in one of those two states.
            if (!mine && !mob.isDown() && !mob.isKnockedOut()) return;
            // A mob whose m_20270_ value from the player is above 10.0 is refused.
            if (player.m_20270_(mob) > 10.0f) return;

            // The entity id is written into the extra data so that the client-side menu can find
            // the same mob.
            NetworkHooks.openScreen(player, new MenuProvider() {
                @Override
                public Component m_5446_() {
                    return Component.m_237115_("alvidor.gui.prosthetic.title");
                }
                @Override
                public AbstractContainerMenu m_7208_(int windowId,
                                                     Inventory inv,
                                                     Player p) {
                    return new ProstheticMenu(windowId, inv, mob, mob.getProstheticInventory());
                }
            }, buf -> buf.writeInt(pkt.entityId));
        });
        ctx.get().setPacketHandled(true);
    }
}
