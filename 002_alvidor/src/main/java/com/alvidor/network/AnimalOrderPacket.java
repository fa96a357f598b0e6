/*
 * Forwards a player's order for an animal to the server. There the entity is looked up by id
 * through the sender, and it receives order(sender, action) only if it is a KenshiAnimalEntity
 * with a non-null keep().
 */
package com.alvidor.network;

import com.alvidor.animal.KenshiAnimalEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

/** CLIENT -> SERVER: приказ питомцу от игрока. */
public record AnimalOrderPacket(int entityId, int action) {

    public static void encode(AnimalOrderPacket p, FriendlyByteBuf b) {
        b.m_130130_(p.entityId);
        b.m_130130_(p.action);
    }

    public static AnimalOrderPacket decode(FriendlyByteBuf b) {
        return new AnimalOrderPacket(b.m_130242_(), b.m_130242_());
    }

    public static void handle(AnimalOrderPacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            Entity e = sp.m_9236_().m_6815_(p.entityId);
            // An id that resolves to nothing, to a non-animal, or to an animal whose keep() is
            // null fails this check, and the order is ignored.
            if (e instanceof KenshiAnimalEntity a && a.keep() != null) a.keep().order(sp, p.action);
        });
        ctx.get().setPacketHandled(true);
    }
}
