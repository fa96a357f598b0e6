package com.alvidor.squad.network;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.network.FeedbackPacket;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → Server: rename a specific squad member. Only the owning player may
 * rename; the name is stored as the mob's custom name.
 *
 * Formatting codes are stripped; empty names and names longer than
 * {@link #MAX_LEN} are rejected. The member must be loaded.
 */
public final class SquadMemberRenamePacket {

    /** Maximum name length. */
    public static final int MAX_LEN = 32;

    public final UUID memberId;
    public final String newName;

    public SquadMemberRenamePacket(UUID memberId, String newName) {
        this.memberId = memberId;
        this.newName = newName;
    }

    public static void encode(SquadMemberRenamePacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.memberId);
        // The wire allows MAX_LEN * 2 characters, so a name can still carry section signs and
        // outer spaces that are removed before the MAX_LEN check.
        buf.m_130072_(msg.newName, MAX_LEN * 2);
    }

    public static SquadMemberRenamePacket decode(FriendlyByteBuf buf) {
        return new SquadMemberRenamePacket(buf.m_130259_(), buf.m_130136_(MAX_LEN * 2));
    }

    public static void handle(SquadMemberRenamePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (player == null) {
            ctx.get().setPacketHandled(true);
            return;
        }

        ctx.get().enqueueWork(() -> {
            // Only the section sign itself is removed, not the character after it: "§aBob" becomes
            // "aBob". The length check applies to this cleaned text.
            String cleaned = msg.newName.replace("§", "").strip();
            if (cleaned.isEmpty() || cleaned.length() > MAX_LEN) {
                return;
            }

            // The member may be in any dimension: search every level.
            Entity entity = null;
            // A non-KenshiMobBase entity under this UUID does not stop the loop. If no mob is
            // found, entity holds the last level's result.
            for (ServerLevel lvl : player.f_8924_.m_129785_()) {
                entity = lvl.m_8791_(msg.memberId);
                if (entity instanceof KenshiMobBase) break;
            }

            if (!(entity instanceof KenshiMobBase mob)) {
                FeedbackPacket.reply(player,
                        Component.m_237115_("alvidor.msg.rename_member.not_loaded"),
                        true);
                return;
            }
            // A mob owned by another player, or by no one, is left unchanged and no feedback is
            // sent.
            if (!mob.getOwnerUUID().map(player.m_20148_()::equals).orElse(false)) {
                return;
            }

            mob.m_6593_(Component.m_237113_(cleaned));

            SquadSyncHelper.syncToPlayer(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
