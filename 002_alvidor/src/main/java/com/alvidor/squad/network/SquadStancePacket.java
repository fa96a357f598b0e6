package com.alvidor.squad.network;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.siege.SiegeRole;
import com.alvidor.network.FeedbackPacket;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → Server: change the stance of a SORTIE squad's current order.
 *
 * Clears the siege state of the members, stops the current fight when the new
 * attack mode is NONE or RETREAT, and on the RETREAT stance teleports the
 * members next to the player.
 */
public final class SquadStancePacket {

    public final UUID squadId;
    /** Ordinal {@link SquadOrder.Stance}. */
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
        // The byte is read signed as -128..127. Negative values are rejected by the range check in
        // handle.
        return new SquadStancePacket(buf.m_130259_(), buf.readByte());
    }

    public static void handle(SquadStancePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (player == null) { ctx.get().setPacketHandled(true); return; }

        ctx.get().enqueueWork(() -> {
            PlayerSquadData psd = PlayerSquadData.get(player.f_8924_);
            Squad squad = psd.findSquad(player.m_20148_(), msg.squadId);
            if (squad == null) return;
            // Stances only apply to SORTIE squads.
            if (squad.getCategory() != Squad.Category.SORTIE) return;

            SquadOrder.Stance[] values = SquadOrder.Stance.values();
            // An out-of-range stance changes nothing and sends no feedback.
            if (msg.stanceOrd < 0 || msg.stanceOrd >= values.length) return;

            var follow = SquadAiConfig.get(player.f_8924_).followStyle(player.m_20148_());
            // The player's facing is converted from degrees to radians before it is passed to
            // applyStance.
            double partyAngle = Math.toRadians(player.m_146908_());
            SquadOrder ord = squad.getOrder();
            ord.applyStance(values[msg.stanceOrd], follow, player.m_20185_(), player.m_20189_(), partyAngle);
            for (UUID memberId : squad.getMembers()) {
                Entity e = player.m_284548_().m_8791_(memberId);
                // Members that fail these checks keep their current siege state.
                if (e instanceof KenshiMobBase mob && mob.m_6084_()
                        && mob.getCarrierId() < 0 && !mob.m_20159_()) {
                    // Reset the siege state; the next tactic picks it up again
                    // from the current order.
                    mob.siege().holdPos(null);
                    mob.siege().moveToId(-1);
                    mob.siege().guardCenter(null);
                    mob.siege().noFight(false);
                    mob.siege().role(SiegeRole.NONE);
                }
            }
            // With attack mode NONE or RETREAT the members also drop their current
            // target and last attacker.
            if (ord.getAttackMode() == SquadOrder.AttackMode.NONE
                    || ord.getAttackMode() == SquadOrder.AttackMode.RETREAT) {
                stopCurrentFight(player.m_284548_(), squad);
            }

            // RETREAT: free, loose and unimprisoned members are teleported to a random
            // spot 1–2.5 blocks around the player.
            if (values[msg.stanceOrd] == SquadOrder.Stance.RETREAT) {
                for (UUID memberId : squad.getMembers()) {
                    Entity e = player.m_284548_().m_8791_(memberId);
                    if (e instanceof KenshiMobBase mob && mob.m_6084_()
                            && mob.getCarrierId() < 0 && !mob.m_20159_() && !mob.isImprisoned()) {
                        // a is a random angle in [0, 2π) and d a distance in [1.0, 2.5). A roll of
                        // 0.5 gives d = 1.0 + 0.5 × 1.5 = 1.75.
                        double a = player.m_284548_().f_46441_.m_188500_() * Math.PI * 2.0;
                        double d = 1.0 + player.m_284548_().f_46441_.m_188500_() * 1.5;
                        SquadTeleport.moveTo(player.m_284548_(), mob,
                                player.m_20185_() + Math.cos(a) * d,
                                player.m_20189_() + Math.sin(a) * d,
                                player.m_20182_());
                        // The sound plays at the member's position after the move.
                        player.m_284548_().m_5594_(null, mob.m_20183_(), SoundEvents.f_11852_, SoundSource.NEUTRAL, 0.4F, 1.4F);
                    }
                }
            }
            // The count shown is every member of the squad, not only those reset or teleported.
            FeedbackPacket.reply(player,
                    Component.m_237110_("alvidor.msg.squad.stance",
                            squad.getName(),
                            Component.m_237115_(ord.getStance().displayKey()),
                            squad.getMembers().size())
                            .m_130940_(ChatFormatting.AQUA), true);

            PlayerSquadData.get(player.f_8924_).m_77762_();
            SquadSyncHelper.syncToPlayer(player);
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Clears the current target and the last attacker of every loaded, living
     * member of the squad, regardless of its category.
     */
    public static void stopCurrentFight(ServerLevel level, Squad squad) {
        for (UUID memberId : squad.getMembers()) {
            // Unloaded or dead members are skipped. The method has no category check, so it also
            // acts on non-SORTIE squads.
            if (!(level.m_8791_(memberId) instanceof KenshiMobBase mob) || !mob.m_6084_()) continue;
            mob.m_6710_(null);
            mob.m_6703_(null);
        }
    }
}
