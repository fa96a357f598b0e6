/*
 * Handles a client's request to preview a roster NPC's race while the player is in limbo. The
 * packet carries only an entity id. On the server thread the handler checks that the sender is in
 * limbo, that the id resolves to a roster KenshiMobBase no more than 6 away, and that the mob has
 * a race. It then applies that race and the mob's variant to the player, broadcasts the resulting
 * model to every client, and sends the player a preview message.
 */
package com.alvidor.network;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.limbo.PlayerRaceState;
import com.alvidor.limbo.RaceLimbo;
import com.alvidor.race.KenshiRace;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Client → server: preview the race of a roster NPC while in limbo.
 *  Server applies the race to the player and syncs the model to all
 *  clients. */
public final class RacePreviewPacket {

    public final int entityId;

    public RacePreviewPacket(int entityId) { this.entityId = entityId; }

    public static void encode(RacePreviewPacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.entityId);
    }

    public static RacePreviewPacket decode(FriendlyByteBuf buf) {
        return new RacePreviewPacket(buf.readInt());
    }

    public static void handle(RacePreviewPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // All checks below simply return, so a rejected preview gets no reply and changes no
        // state.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            if (!RaceLimbo.isIn(player)) return;

            Entity e = player.m_284548_().m_6815_(pkt.entityId);
            if (!(e instanceof KenshiMobBase mob)) return;
            if (!RaceLimbo.isRosterNpc(mob)) return;
            // Within reasonable interact range.
            if (player.m_20270_(mob) > 6f) return;

            KenshiRace race = RaceLimbo.rosterRaceOf(mob);
            if (race == null) return;
            // The variant is read only after the race check, so a mob with no roster race is never
            // applied.
            int variant = RaceLimbo.rosterVariantOf(mob);

            // The sync packet's model id comes from the same race and variant just applied, so
            // every client, the sender included, sees the model the server now holds.
            PlayerRaceState.apply(player, race, variant);
            KenshiPackets.CHANNEL.send(PacketDistributor.ALL.noArg(),
                new RaceModelSyncPacket(player.m_20148_(), PlayerRaceState.modelId(race, variant)));
            player.m_5661_(
                Component.m_237110_("alvidor.msg.limbo.preview",
                    mob.m_6095_().m_20676_()), true);
        });
        // Marked handled at once, before the queued work runs.
        ctx.get().setPacketHandled(true);
    }
}
