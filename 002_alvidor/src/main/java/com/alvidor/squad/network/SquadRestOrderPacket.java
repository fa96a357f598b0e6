package com.alvidor.squad.network;

import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.MedevacDirector;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → Server: order a wounded squad member to rest in a free bed nearby.
 * All checks are done on the server:
 * <ul>
 *   <li>the mob is alive and the sender is its owner;</li>
 *   <li>the sender is within reach of the mob;</li>
 *   <li>the mob is not fighting a living target;</li>
 *   <li>the mob actually needs rest;</li>
 *   <li>there is a free bed around the mob.</li>
 * </ul>
 */
public final class SquadRestOrderPacket {

    /** Bed search radius around the mob. */
    private static final int BED_RADIUS = 8;

    /** Squared maximum distance between the player and the mob. */
    private static final double PLAYER_REACH_SQR = 64.0D;  // 8 blocks

    /** Entity id of the member in the sender's level. */
    public final int entityId;

    public SquadRestOrderPacket(int entityId) {
        this.entityId = entityId;
    }

    public static void encode(SquadRestOrderPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
    }

    public static SquadRestOrderPacket decode(FriendlyByteBuf buf) {
        return new SquadRestOrderPacket(buf.m_130242_());
    }

    public static void handle(SquadRestOrderPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        // A null sender queues nothing, but the packet is still marked handled.
        if (sender != null) {
            ctx.get().enqueueWork(() -> apply(sender, msg.entityId));
        }
        ctx.get().setPacketHandled(true);
    }

    private static void apply(ServerPlayer sender, int entityId) {
        // The id is resolved only in the sender's current level, so a member in another level is
        // never found.
        Entity entity = sender.m_284548_().m_6815_(entityId);
        if (!(entity instanceof KenshiMobBase mob) || !mob.m_6084_()) {
            return;
        }
        // orElse(null) makes an ownerless mob fail the equals check.
        if (!sender.m_20148_().equals(mob.getOwnerUUID().orElse(null))) {
            return;  // not the owner
        }
        // The limit is squared, 8 × 8 = 64 for 8 blocks, so it must be compared with a squared
        // distance.
        if (sender.m_20280_(mob) > PLAYER_REACH_SQR) {
            return;  // too far away
        }
        // A dead target does not block the order.
        if (mob.m_5448_() != null && mob.m_5448_().m_6084_()) {
            return;  // still fighting
        }
        if (!mob.needsMedRest()) {
            sender.m_5661_(Component.m_237110_("alvidor.msg.bed.not_wounded",
                    mob.m_7755_()), true);
            return;
        }
        // The bed is searched within BED_RADIUS (8) of the mob, not of the player.
        BlockPos bed = MedevacDirector.freeBedAround(sender.m_284548_(), mob, BED_RADIUS);
        if (bed == null) {
            sender.m_5661_(Component.m_237115_("alvidor.msg.bed.no_free"), true);
            return;
        }
        mob.medRestBed = bed;
        mob.suspendAi(AiSuspension.Reason.MED_REST);
        sender.m_5661_(Component.m_237110_("alvidor.msg.bed.laid",
                mob.m_7755_()), true);
    }
}
