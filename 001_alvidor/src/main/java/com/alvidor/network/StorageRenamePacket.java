package com.alvidor.network;

import com.alvidor.lock.ChestLink;
import com.alvidor.territory.ChestFilterRegistry;
import com.alvidor.territory.TerritoryChestRegistry;

import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * "Naryady" tab: the player named one of OUR chests. The pos must be a territory chest owned by the
 * sender, so a packet naming anyone else's chest is a no-op. On success we re-open their storage on
 * the Naryady tab with that worker selected, so the rename reads as applied.
 */
public final class StorageRenamePacket {

    public final BlockPos pos;
    public final String name;
    @Nullable
    public final UUID reopenWorker; // null = no worker preselected on re-open

    public StorageRenamePacket(BlockPos pos, String name, @Nullable UUID reopenWorker) {
        this.pos = pos;
        this.name = name;
        this.reopenWorker = reopenWorker;
    }

    public static void encode(StorageRenamePacket pkt, FriendlyByteBuf buf) {
        buf.m_130064_(pkt.pos);
        // The name is capped at 32 characters both here and in decode.
        buf.m_130072_(pkt.name, 32);
        // A presence flag comes before the optional worker UUID, and decode reads the flag first.
        buf.writeBoolean(pkt.reopenWorker != null);
        if (pkt.reopenWorker != null)
            buf.m_130077_(pkt.reopenWorker);
    }

    public static StorageRenamePacket decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        String name = buf.m_130136_(32);
        UUID reopen = buf.readBoolean() ? buf.m_130259_() : null;
        return new StorageRenamePacket(pos, name, reopen);
    }

    public static void handle(StorageRenamePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            ServerLevel level = sp.m_284548_();
            // Ownership is checked against the sender's own UUID, never against anything carried
            // in the packet.
            var owner = sp.m_20148_();

            // Only a chest in OUR territory. Anything else = noop.
            if (!TerritoryChestRegistry.get(level).chestsOf(level, owner).contains(pkt.pos)) return;

            // Store under the canonical chest key, keeping the rest of the filter as it was.
            BlockPos key = ChestLink.canonical(level, pkt.pos);
            ChestFilterRegistry reg = ChestFilterRegistry.get(level);
            ChestFilterRegistry.Filter f = reg.get(key);
            // The name is trimmed before it is stored. The disabled flag, denied categories and
            // denied item ids carry over unchanged.
            reg.set(key, f.disabled(), f.deniedCategories(), f.deniedItemIds(), pkt.name.trim());

            // Re-open the Naryady tab on that worker so the rename shows as applied.
            BeaconScreenOpenPacket snapshot = BeaconScreenOpenPacket.build(sp);
            // The rename is already stored at this point. If no snapshot can be built, nothing is
            // sent and the tab does not reopen.
            if (snapshot != null) {
                snapshot.preferredTab = 4; // Naryady
                snapshot.preferredNaryadyWorker = pkt.reopenWorker;
                KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), snapshot);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
