/*
 * Handles a client request to free a prisoner for kats. The server finds the sender's PrisonerData
 * record for the mob id and looks the mob up in the record's dimension. It then charges
 * rec.ransomKats through EconomyHelper, releases the mob and resends the prisoner list through
 * PrisonerSyncHelper. A missing mob or missing money stops the work with a chat message, and a
 * missing record stops it silently. The list is resent only after payment succeeds.
 */
package com.alvidor.squad.network;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.item.EconomyHelper;
import com.alvidor.squad.PrisonerData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public final class PrisonerRansomPacket {

    public final UUID mobId;

    public PrisonerRansomPacket(UUID mobId) { this.mobId = mobId; }

    public static void encode(PrisonerRansomPacket m, FriendlyByteBuf b) { b.m_130077_(m.mobId); }
    public static PrisonerRansomPacket decode(FriendlyByteBuf b) { return new PrisonerRansomPacket(b.m_130259_()); }

    public static void handle(PrisonerRansomPacket m, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        if (p == null) { ctx.get().setPacketHandled(true); return; }
        ctx.get().enqueueWork(() -> {
            PrisonerData pd = PrisonerData.get(p.m_284548_());
            PrisonerData.Record rec = pd.find(p.m_20148_(), m.mobId);
            // When find returns null, nothing is sent back, not even a sync.
            if (rec == null) return;
            ServerLevel sl = p.m_20194_()
                    .m_129880_(ResourceKey.m_135785_(Registries.f_256858_, rec.dimension));
            // If no level is returned for rec.dimension, the search falls back to the sender's own
            // level.
            if (sl == null) sl = p.m_284548_();
            Entity ent = sl.m_8791_(rec.mobId);
            // Kats are taken only once the mob is found; otherwise the record is kept and nothing
            // is charged.
            if (!(ent instanceof KenshiMobBase)) {
                // The leading section-sign codes are Minecraft chat colour codes; the same style
                // is used for every message in this handler.
                p.m_213846_(Component.m_237113_(
                        "§c" + rec.mobName + " сейчас не загружен в мире — выкуп не списан."));
                return;
            }
            // The charge comes before the release, so a player who is short of kats keeps the
            // record unchanged, and the message shows the required amount.
            if (!EconomyHelper.tryRemoveKats(p, rec.ransomKats)) {
                p.m_213846_(Component.m_237113_(
                        "§cНе хватает катов на выкуп (" + rec.ransomKats + ")."));
                return;
            }
            if (ent instanceof KenshiMobBase mob) {
                pd.release(sl, p.m_20148_(), mob);
                p.m_213846_(Component.m_237113_(
                        "§6[Выкуп]§r " + rec.mobName + " освобождён, идёт домой."));
            } else {
                pd.forget(p.m_20148_(), m.mobId);
                p.m_213846_(Component.m_237113_(
                        "§c" + rec.mobName + " не найден в мире — деньги ушли впустую."));
            }
            PrisonerSyncHelper.syncToPlayer(p);
        });
        ctx.get().setPacketHandled(true);
    }
}
