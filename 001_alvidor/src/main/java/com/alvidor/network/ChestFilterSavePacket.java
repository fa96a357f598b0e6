/*
 * Saves a chest's item filter from the client editor. The packet carries the position, a disabled
 * flag, denied categories, denied item ids and a display name. The handler checks that the sender
 * may modify the position, turns the lists into sets, and stores them in ChestFilterRegistry under
 * the position returned by ChestLink.canonical.
 */
package com.alvidor.network;

import com.alvidor.item.KenshiItemCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> Server: saves the edited filter for one chest, if the
 * player may modify that position.
 */
public final class ChestFilterSavePacket {

    public final BlockPos pos;
    public final boolean disabled;
    public final List<KenshiItemCategory> deniedCategories;
    public final List<String> deniedItemIds;
    public final String name;

    public ChestFilterSavePacket(BlockPos pos, boolean disabled,
                                 List<KenshiItemCategory> deniedCategories,
                                 List<String> deniedItemIds, String name) {
        this.pos = pos;
        this.disabled = disabled;
        this.deniedCategories = deniedCategories;
        this.deniedItemIds = deniedItemIds;
        this.name = name;
    }

    public static void encode(ChestFilterSavePacket pkt, FriendlyByteBuf buf) {
        buf.m_130064_(pkt.pos);
        buf.writeBoolean(pkt.disabled);
        buf.m_130130_(pkt.deniedCategories.size());
        // Categories travel as one byte per enum ordinal, so client and server need the same
        // KenshiItemCategory order.
        for (KenshiItemCategory c : pkt.deniedCategories) buf.writeByte(c.ordinal());
        buf.m_130130_(pkt.deniedItemIds.size());
        for (String id : pkt.deniedItemIds) buf.m_130072_(id, 64);
        buf.m_130072_(pkt.name, 32);
    }

    public static ChestFilterSavePacket decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        boolean disabled = buf.readBoolean();
        int cn = buf.m_130242_();
        // Capacities are capped by the readable bytes so a large declared count cannot preallocate
        // a huge list; the loops still run for the declared count.
        List<KenshiItemCategory> cats = new ArrayList<>(Math.max(0, Math.min(cn, buf.readableBytes())));
        KenshiItemCategory[] values = KenshiItemCategory.values();
        for (int i = 0; i < cn; i++) {
            // Ordinals outside the enum are dropped. readByte is signed, so a byte above 127 reads
            // as negative and is dropped too.
            int ord = buf.readByte();
            if (ord >= 0 && ord < values.length) cats.add(values[ord]);
        }
        int in = buf.m_130242_();
        List<String> items = new ArrayList<>(Math.max(0, Math.min(in, buf.readableBytes())));
        // Each item id is read with the same limit of 64 that encode uses.
        for (int i = 0; i < in; i++) items.add(buf.m_130136_(64));
        String name = buf.m_130136_(32);
        return new ChestFilterSavePacket(pos, disabled, cats, items, name);
    }

    public static void handle(ChestFilterSavePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            ServerLevel level = sp.m_284548_();
            // Only players allowed to modify this position may save its filter.
            if (!com.alvidor.territory.Territories.canModify(level, sp, pkt.pos)) return;
            // The EnumSet here and the HashSet below collapse duplicate categories and item ids.
            java.util.Set<KenshiItemCategory> cats = java.util.EnumSet.noneOf(KenshiItemCategory.class);
            cats.addAll(pkt.deniedCategories);
            // The entry is keyed by the position from ChestLink.canonical, which need not be the
            // position the client sent.
            com.alvidor.territory.ChestFilterRegistry.get(level).set(
                    com.alvidor.lock.ChestLink.canonical(level, pkt.pos),
                    pkt.disabled, cats,
                    new java.util.HashSet<>(pkt.deniedItemIds), pkt.name.trim());
        });
        ctx.get().setPacketHandled(true);
    }
}
