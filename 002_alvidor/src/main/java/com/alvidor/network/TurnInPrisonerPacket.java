package com.alvidor.network;

import com.alvidor.carry.CarrySystem;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.item.EconomyHelper;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

/**
 * Hands a carried, knocked-down prisoner to a nearby living NPC (not a trader)
 * of a faction other than the prisoner's, for a reward. The player gets kats and
 * reputation with the NPC's faction, both growing with the "importance" of the
 * prisoner (patrol tier).
 */
public final class TurnInPrisonerPacket {

    public final int npcId;

    public TurnInPrisonerPacket(int npcId) { this.npcId = npcId; }

    public static void encode(TurnInPrisonerPacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.npcId);
    }

    public static TurnInPrisonerPacket decode(FriendlyByteBuf buf) {
        return new TurnInPrisonerPacket(buf.readInt());
    }

    public static void handle(TurnInPrisonerPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;
            ServerLevel level = sender.m_284548_();
            KenshiMobBase body = CarrySystem.carried(sender);
            // Only a carried, knocked-down body can be handed in.
            if (body == null || !body.isDown()) return;
            Entity target = level.m_6815_(pkt.npcId);
            if (!(target instanceof KenshiMobBase guard) || !guard.m_6084_()) return;
            // The receiver must be alive and within 6 blocks.
            if (sender.m_20270_(guard) > 6.0) return;
            // Traders don't take prisoners
            if (guard.clientRole() == BehaviorRole.TRADER) return;
            FactionId prisonerF = body.getFactionId(), guardF = guard.getFactionId();
            // Prisoners of NONE or PLAYER, or of the receiver's own faction, bring nothing.
            if (prisonerF == FactionId.NONE || prisonerF == FactionId.PLAYER
                    || prisonerF == guardF) return;
            // Importance = the patrol tier of the prisoner's leader; sets reward and reputation.
            int tier = PatrolSim.get(level)
                    .tierOfLeaderMob(body.m_20148_());
            // Tiers 2, 1 and 0 pay 1000, 250 and 100 kats; any other tier pays 10. repBonus
            // follows the same steps with 60, 30, 15 and 5.
            int reward = switch (tier) {
                case 2 -> 1000;
                case 1 -> 250;
                case 0 -> 100;
                default -> 10;
            };
            int repBonus = switch (tier) {
                case 2 -> 60;
                case 1 -> 30;
                case 0 -> 15;
                default -> 5;
            };
            // The receiving NPC takes over carrying the prisoner.
            CarrySystem.transferCarrier(body, guard);
            // Payment comes after the carrier transfer. Every check above returns before either
            // step, so a refused turn-in changes nothing.
            EconomyHelper.giveKats(sender, reward);
            FactionManager.get(level).changePlayerReputation(sender.m_20148_(), guardF, repBonus);
            sender.m_5661_(Component.m_237110_("alvidor.msg.turn_in.paid", reward).m_130940_(ChatFormatting.GOLD), false);
            guard.say(Component.m_237115_("alvidor.speech.turn_in.thanks"));
        });
        ctx.get().setPacketHandled(true);
    }
}
