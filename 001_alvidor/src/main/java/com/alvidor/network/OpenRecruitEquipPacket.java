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

/**
 * C→S: клиент (= хозяин-игрок) запросил открыть экран «Снаряжение» на конкретном мобе.
 * Серверная сторона делает owner-check ещё раз (player.uuid == mob.ownerUUID) — мы
 * не доверяем клиенту на слово, что он рекрутер.
 *
 * <p>Если валидно — открываем меню через {@link NetworkHooks#openScreen}; в extraData
 * уходят entityId и строка с отрядом (или фракцией) моба.
 */
public final class OpenRecruitEquipPacket {

    public final int entityId;

    public OpenRecruitEquipPacket(int entityId) { this.entityId = entityId; }

    public static void encode(OpenRecruitEquipPacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.entityId);
    }

    public static OpenRecruitEquipPacket decode(FriendlyByteBuf buf) {
        return new OpenRecruitEquipPacket(buf.readInt());
    }

    /**
     * Only the owner within 10 blocks can open the screen. Every failed check returns silently.
     */
    public static void handle(OpenRecruitEquipPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            Entity e = player.m_284548_().m_6815_(pkt.entityId);
            if (!(e instanceof KenshiMobBase mob)) return;
            // Серверная проверка владельца; моб без владельца не открывается.
            if (mob.getOwnerUUID().isEmpty()) return;
            UUID owner = (UUID) mob.getOwnerUUID().get();
            if (!owner.equals(player.m_20148_())) return;
            if (player.m_20270_(mob) > 10.0f) return; // ~10 блоков

            UUID mobUUID = mob.m_20148_();
            // Имя отряда, в котором состоит моб, иначе — название фракции.
            var psd = PlayerSquadData.get(player.m_284548_());
            // The first of the owner's squads that contains the mob supplies the name. A mob in no
            // squad shows its faction's display name.
            String infoLine = psd.getSquads(player.m_20148_()).stream()
                    .filter(s -> s.getMembers().contains(mobUUID))
                    .map(Squad::getName)
                    .findFirst()
                    .orElse(mob.getFactionId().displayName());
            final String squadInfo = infoLine;

            NetworkHooks.openScreen(player, new MenuProvider() {
                @Override
                public Component m_5446_() {
                    return Component.m_237113_(mob.getDialogDisplayName());
                }

                @Override
                public AbstractContainerMenu m_7208_(int windowId,
                                                     Inventory inv,
                                                     Player p) {
                    // The same squadInfo goes to the server menu and into extraData, so both sides
                    // show the same line.
                    return new RecruitEquipMenu(windowId, inv, mob, squadInfo);
                }
            }, buf -> {
                // Extra-data, пересекает сеть вместе с самим «открытием» screen'а.
                buf.writeInt(pkt.entityId);
                // The client must read an int, then a string, in that order, with the same 64
                // length limit.
                buf.m_130072_(squadInfo, 64);
            });
        });
        ctx.get().setPacketHandled(true);
    }
}
