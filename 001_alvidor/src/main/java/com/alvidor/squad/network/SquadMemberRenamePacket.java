/*
 * Renames one of the sender's member entities on the server. The handler cleans the requested name
 * and searches every loaded level for the member. It rejects anyone but the owner, then sets the
 * new name with any leading icon from GLYPHS kept in front. The squad list is then resent so the
 * GUI shows the change.
 */
package com.alvidor.squad.network;

import com.alvidor.entity.KenshiMobBase;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

/**
 * Rename a squad member. The icon glyph is preserved (parsed from the old name prefix).
 * Name sanitized: section signs stripped, trimmed, rejected if empty or over 32 chars.
 */
public final class SquadMemberRenamePacket {
    public static final int MAX_LEN = 32;
    public final UUID memberId;
    public final String newName;

    public SquadMemberRenamePacket(UUID memberId, String newName) {
        this.memberId = memberId;
        this.newName = newName;
    }

    public static void encode(SquadMemberRenamePacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.memberId);
        // The wire limit of 64 is wider than MAX_LEN; the 1..32 rule is applied to the cleaned
        // text in the handler.
        buf.m_130072_(msg.newName, 64);
    }

    public static SquadMemberRenamePacket decode(FriendlyByteBuf buf) {
        return new SquadMemberRenamePacket(buf.m_130259_(), buf.m_130136_(64));
    }

    public static void handle(SquadMemberRenamePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (player == null) { ctx.get().setPacketHandled(true); return; }
        ctx.get().enqueueWork(() -> {
            // Section signs are removed before trimming, so a name made only of them and spaces
            // ends up empty and is rejected.
            String cleaned = msg.newName.replace("§", "").strip();
            if (cleaned.isEmpty() || cleaned.length() > MAX_LEN) return;
            // Search every dimension for the member.
            KenshiMobBase mob = null;
            for (ServerLevel lvl : player.f_8924_.m_129785_()) {
                Entity e = lvl.m_8791_(msg.memberId);
                if (e instanceof KenshiMobBase k) { mob = k; break; }
            }
            if (mob == null) {
                player.m_5661_(Component.m_237115_("alvidor.msg.rename_member.not_loaded"), true);
                return;
            }
            // Only the owner may rename.
            if (!mob.getOwnerUUID().map(player.m_20148_()::equals).orElse(false)) return;
            String old = mob.m_7770_() != null ? mob.m_7770_().getString() : "";
            String glyph = "";
            // The first matching prefix wins. For example, an old name "★ Bob" renamed to "Ann"
            // becomes "★ Ann", while an old name without a glyph gives plain "Ann".
            for (String g : GLYPHS) {
                if (old.startsWith(g)) { glyph = g; break; }
            }
            mob.m_6593_(Component.m_237113_(glyph + cleaned));
            SquadSyncHelper.syncToPlayer(player);
        });
        ctx.get().setPacketHandled(true);
    }

    private static final String[] GLYPHS = {"⚖ ", "★ ", "♛ "};
}
