/*
 * Client request to open the equipment menu for one recruit, carried as a bare entity id. On the
 * server the handler looks up the id in the sender's level. It answers non-KenshiMobBase targets,
 * and mobs failing the check against 10, with the too_far message. It then drops requests for mobs
 * the sender does not own without a word. For an owned recruit it picks a label and opens
 * RecruitEquipMenu. The label is the name of the first of the sender's squads listing the mob's
 * UUID, or else the mob's faction display name. It goes both into the server-side menu and into
 * the extra data sent with the screen.
 */
package com.alvidor.network;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.inventory.RecruitEquipMenu;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;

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

public final class OpenRecruitEquipPacket {
    public final int entityId;

    public OpenRecruitEquipPacket(int entityId) { this.entityId = entityId; }

    public static void encode(OpenRecruitEquipPacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.entityId);
    }
    public static OpenRecruitEquipPacket decode(FriendlyByteBuf buf) {
        return new OpenRecruitEquipPacket(buf.readInt());
    }

    public static void handle(OpenRecruitEquipPacket pkt,
                              Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            Entity e = player.m_284548_().m_6815_(pkt.entityId);
            // Both failures share one reply: an id that resolves to nothing, or to another entity
            // type, is reported with the same too_far key as a mob whose m_20270_ value is above
            // 10.
            if (!(e instanceof KenshiMobBase mob)
                    || player.m_20270_(mob) > 10) {
                player.m_5661_(Component
                        .m_237115_("alvidor.msg.equip.too_far"), true);
                return;
            }
            // A mob with no owner, or owned by someone else, ends the request with no message at
            // all, unlike the check above.
            if (mob.getOwnerUUID().isEmpty()
                    || !mob.getOwnerUUID().get().equals(player.m_20148_())) return;

            UUID              mobUUID = mob.m_20148_();
            PlayerSquadData   psd     = PlayerSquadData.get(player.m_284548_());
            // Show the squad the recruit belongs to, or its faction if none
            String squadInfo = psd.getSquads(player.m_20148_()).stream()
                    .filter(s -> s.getMembers().contains(mobUUID))
                    .map(Squad::getName)
                    .findFirst()
                    .orElse(mob.getFactionId().displayName());

            // The buffer lambda writes entityId first and then squadInfo capped at 64, so whatever
            // reads this extra data must read them in that order.
            NetworkHooks.openScreen(player,
                new MenuProvider() {
                    public Component m_5446_() {
                        return Component
                                .m_237113_(mob.getDialogDisplayName());
                    }
                    public AbstractContainerMenu
                    m_7208_(int windowId,
                            Inventory inv,
                            Player p) {
                        return new RecruitEquipMenu(windowId, inv, mob, squadInfo);
                    }
                },
                buf -> {
                    buf.writeInt(pkt.entityId);
                    buf.m_130072_(squadInfo, 64);
                });
        });
        // Marked handled at once, outside the queued task, so none of the checks inside it affect
        // this.
        ctx.get().setPacketHandled(true);
    }
}
