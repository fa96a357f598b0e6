/*
 * Switches a sortie squad's stance from a one-byte stance ordinal sent by the client. On the
 * server thread the handler validates the squad and ordinal, then lets applyStance fill in the
 * order from the player's follow style, position and facing. It then brings the loaded members in
 * line with the new order, acting only on members that are alive and meet each step's conditions.
 * Finally it shows a status line to the player and resends the squad list.
 */
package com.alvidor.squad.network;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.siege.SiegeRole;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.SquadAiConfig;
import com.alvidor.squad.SquadOrder;
import com.alvidor.squad.SquadTeleport;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sortie stance quick-switch. Applies a stance's bundled defaults through
 * {@link SquadOrder#applyStance} and clears every free member's siege orders.
 *   NONE / RETREAT attack modes -> members drop their current targets
 *   RETREAT stance              -> also pulls the squad back to the player
 * SORTIE squads only.
 */
public final class SquadStancePacket {
    public final UUID squadId;
    /**
     * Index into SquadOrder.Stance.values(); the handler discards anything outside that range.
     */
    public final int stanceOrd;

    public SquadStancePacket(UUID squadId, int stanceOrd) {
        this.squadId = squadId;
        this.stanceOrd = stanceOrd;
    }

    public static void encode(SquadStancePacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.squadId);
        buf.writeByte(msg.stanceOrd);
    }

    public static SquadStancePacket decode(FriendlyByteBuf buf) {
        // readByte is signed, so a sent value of 200 arrives as -56 and is rejected by the range
        // check instead of selecting a high stance.
        return new SquadStancePacket(buf.m_130259_(), buf.readByte());
    }

    public static void handle(SquadStancePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        if (p == null) { ctx.get().setPacketHandled(true); return; }
        ctx.get().enqueueWork(() -> {
            Squad sq = PlayerSquadData.get(p.f_8924_).findSquad(p.m_20148_(), msg.squadId);
            if (sq == null) return;
            // Stances apply to SORTIE squads only.
            if (sq.getCategory() != Squad.Category.SORTIE) return;

            SquadOrder.Stance[] stances = SquadOrder.Stance.values();
            // The values are taken from the enum each time, so the accepted range follows its
            // current member count.
            if (msg.stanceOrd < 0 || msg.stanceOrd >= stances.length) return;
            SquadOrder.Stance chosen = stances[msg.stanceOrd];

            SquadOrder.FollowStyle fs = SquadAiConfig.get(p.f_8924_).followStyle(p.m_20148_());
            // The player's rotation is converted from degrees to radians here, and applyStance
            // receives it together with the player's x and z.
            double yaw = Math.toRadians(p.m_146908_());
            SquadOrder o = sq.getOrder();
            o.applyStance(chosen, fs, p.m_20185_(), p.m_20189_(), yaw);

            // Clear siege orders on live members that are neither carried nor riding.
            for (UUID mid : sq.getMembers()) {
                Entity e = p.m_284548_().m_8791_(mid);
                if (e instanceof KenshiMobBase km && km.m_6084_()
                        && km.getCarrierId() < 0 && !km.m_20159_()) {
                    km.siege().holdPos(null);
                    km.siege().moveToId(-1);
                    km.siege().guardCenter(null);
                    km.siege().noFight(false);
                    km.siege().role(SiegeRole.NONE);
                }
            }
            // Stances that stand members down drop any committed attack target, so the order
            // actually stops combat instead of leaving already-attacking members fighting.
            if (o.getAttackMode() == SquadOrder.AttackMode.NONE
                    || o.getAttackMode() == SquadOrder.AttackMode.RETREAT) {
                for (UUID mid : sq.getMembers()) {
                    Entity e = p.m_284548_().m_8791_(mid);
                    if (e instanceof KenshiMobBase km && km.m_6084_()) {
                        km.m_6710_(null);
                        km.m_6703_(null);
                    }
                }
            }
            // RETREAT moves free, non-imprisoned members instantly next to the player.
            if (chosen == SquadOrder.Stance.RETREAT) {
                for (UUID mid : sq.getMembers()) {
                    Entity e = p.m_284548_().m_8791_(mid);
                    // Members that are dead, carried, riding or imprisoned stay where they are.
                    if (e instanceof KenshiMobBase km && km.m_6084_()
                            && km.getCarrierId() < 0 && !km.m_20159_()
                            && !km.isImprisoned()) {
                        // Each member gets a random angle in [0, 2π) and a distance in [1, 2.5)
                        // blocks. For example, angle 0 and distance 1 place it one block along +x
                        // from the player at the same z.
                        double ang = p.m_284548_().f_46441_.m_188500_() * Math.PI * 2.0;
                        double d = 1.0 + p.m_284548_().f_46441_.m_188500_() * 1.5;
                        SquadTeleport.moveTo(p.m_284548_(), km,
                            p.m_20185_() + Math.cos(ang) * d,
                            p.m_20189_() + Math.sin(ang) * d, p.m_20182_());
                        p.m_284548_().m_5594_(null, km.m_20183_(),
                            SoundEvents.f_11852_,
                            SoundSource.NEUTRAL, 0.4f, 1.4f);
                    }
                }
            }

            // The status line shows the squad name, the translated stance key and the squad's
            // member count, which includes members that were not loaded.
            p.m_5661_(Component.m_237110_(
                "alvidor.msg.squad.stance",
                sq.getName(),
                Component.m_237115_(o.getStance().displayKey()),
                sq.getMembers().size())
                .m_130940_(ChatFormatting.AQUA), true);
            PlayerSquadData.get(p.f_8924_).m_77762_();
            SquadSyncHelper.syncToPlayer(p);
        });
        ctx.get().setPacketHandled(true);
    }
}
