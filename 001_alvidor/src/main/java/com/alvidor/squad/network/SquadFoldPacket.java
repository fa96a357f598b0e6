/*
 * Folds a squad into stored entity data, or unfolds it again, on a client request. handle refuses,
 * each time with a chat message, while the squad fought within the last 600 ticks, when a CITY
 * squad's owner is outside own territory, or while the squad is raiding. Otherwise it calls
 * foldSquad or unfoldSquad and then resyncs. Folding writes each member into a CompoundTag kept in
 * the squad's folded data and clears the members. Unfolding moves that data into
 * PlayerSquadData.UNFOLD_QUEUE instead of spawning here.
 */
package com.alvidor.squad.network;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.siege.RaidMarchSim;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.territory.Territories;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public final class SquadFoldPacket {

    /**
     * 600 ticks is thirty seconds at Minecraft's standard twenty ticks per second.
     */
    private static final int COMBAT_COOLDOWN_TICKS = 600;

    public final UUID squadId;
    public final boolean fold;   // true = fold, false = unfold

    public SquadFoldPacket(UUID squadId, boolean fold) {
        this.squadId = squadId; this.fold = fold;
    }

    public static void encode(SquadFoldPacket m, FriendlyByteBuf b) {
        b.m_130077_(m.squadId); b.writeBoolean(m.fold);
    }
    public static SquadFoldPacket decode(FriendlyByteBuf b) {
        return new SquadFoldPacket(b.m_130259_(), b.readBoolean());
    }

    public static void handle(SquadFoldPacket m, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        if (p == null) { ctx.get().setPacketHandled(true); return; }
        ctx.get().enqueueWork(() -> {
            PlayerSquadData psd = PlayerSquadData.get(p.f_8924_);
            Squad sq = psd.findSquad(p.m_20148_(), m.squadId);
            if (sq == null) return;
            ServerLevel sl = p.m_284548_();
            long now = sl.m_46467_();
            // For example, with last combat at tick 1000 and now at 1500, 500 is less than 600 and
            // the request is refused; at tick 1600 it passes.
            if (now - sq.getLastCombatTick() < COMBAT_COOLDOWN_TICKS) {
                p.m_213846_(Component.m_237115_("alvidor.msg.squad.fold_combat"));
                return;
            }
            if (sq.getCategory() == Squad.Category.CITY && !Territories.playerInOwnTerritory(sl, p)) {
                p.m_213846_(Component.m_237115_("alvidor.msg.squad.fold_only_city"));
                return;
            }
            // block fold while actively raiding
            if (m.squadId.equals(RaidMarchSim
                    .activeRaidSquadId(sl, p.m_20148_()))) {
                p.m_213846_(Component.m_237115_("alvidor.msg.squad.fold_raiding")); return;
            }

            if (m.fold)   foldSquad(sq, sl, psd, p);
            else          unfoldSquad(sq, p, sl, psd);

            // This runs even when foldSquad or unfoldSquad returned early, so the client always
            // gets the current state.
            SquadSyncHelper.syncToPlayer(p);
        });
        ctx.get().setPacketHandled(true);
    }

    // ── fold: save every entity to CompoundTag immediately, then remove from world ──

    private static void foldSquad(Squad sq, ServerLevel sl, PlayerSquadData psd,
                                  ServerPlayer p) {
        // A squad that is already folded, or has no members, is left untouched.
        if (sq.isFolded() || sq.getMembers().isEmpty()) return;

        // Check all members are loaded before proceeding
        for (UUID uuid : sq.getMembers()) {
            if (!(sl.m_8791_(uuid) instanceof KenshiMobBase)) {
                p.m_213846_(Component.m_237115_("alvidor.msg.squad.fold_unloaded"));
                return;
            }
        }

        List<CompoundTag> savedData = new ArrayList<>();
        // The loop iterates a copy, so changes to the member list while mobs are processed cannot
        // disturb it.
        for (UUID uuid : new ArrayList<>(sq.getMembers())) {
            Entity entity = sl.m_8791_(uuid);
            if (entity instanceof KenshiMobBase mob) {
                // Each mob fills a fresh tag, and that tag is what unfolding later queues.
                CompoundTag nbt = new CompoundTag();
                mob.m_20223_(nbt);
                savedData.add(nbt);
                mob.m_146870_();
            }
        }

        // Members are cleared and the old folded data replaced only after every tag has been
        // built.
        sq.getMembers().clear();
        sq.getFoldedData().clear();
        sq.getFoldedData().addAll(savedData);
        sq.setFolded(true);
        psd.m_77762_();
    }

    // ── unfold: queue the saved entities for deferred respawn ──

    private static void unfoldSquad(Squad sq, ServerPlayer p, ServerLevel sl,
                                    PlayerSquadData psd) {
        if (!sq.isFolded() || sq.getFoldedData().isEmpty()) return;
        long now = sl.m_46467_();
        if (now - sq.getLastCombatTick() < COMBAT_COOLDOWN_TICKS) return;

        // Snapshot data and clear stored list before queuing
        UUID playerUUID = p.m_20148_();
        UUID squadId    = sq.getId();
        // The tags are copied before the list is cleared, so the queued task keeps them while the
        // squad now holds no folded data and counts as unfolded.
        List<CompoundTag> toSpawn = new ArrayList<>(sq.getFoldedData());
        sq.getFoldedData().clear();
        sq.setFolded(false);
        psd.m_77762_();

        PlayerSquadData.UNFOLD_QUEUE.put(squadId,
                new PlayerSquadData.UnfoldTask(playerUUID, squadId, toSpawn));
    }
}
