/*
 * Lets a player riding a catapult fire it with no item. The empty packet only signals the request;
 * the server rechecks the hand and the vehicle before calling the catapult's fire method with an
 * empty stack.
 */
package com.alvidor.network;

import com.alvidor.entity.siege.CatapultEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> Server: a player riding a catapult with an empty main hand
 * fires it without an item.
 */
public final class CatapultSelfLaunchPacket {

    /**
     * No payload: the server reads the sender and their vehicle itself.
     */
    public static void encode(CatapultSelfLaunchPacket pkt, FriendlyByteBuf buf) {}

    public static CatapultSelfLaunchPacket decode(FriendlyByteBuf buf) {
        return new CatapultSelfLaunchPacket();
    }

    public static void handle(CatapultSelfLaunchPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            // The empty-hand rule is checked again here, so a request that arrives while the main
            // hand holds something does nothing.
            if (!sp.m_21205_().m_41619_()) return;
            Entity vehicle = sp.m_20202_();
            if (vehicle instanceof CatapultEntity cat) {
                cat.tryFireWithItem(sp, ItemStack.f_41583_);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
