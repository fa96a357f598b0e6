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
 * C->S: capture reward — the player turns in the downed mob they're
 * carrying to an NPC of another faction.
 *
 * <p>Rules, server-side:
 * <ul>
 *   <li>the prisoner must be carried by the player and down;</li>
 *   <li>the target NPC must be alive, not a trader, and within
 *       {@link #DELIVER_REACH};</li>
 *   <li>the prisoner must belong to a real faction (not NONE or PLAYER)
 *       different from the NPC's.</li>
 * </ul>
 * Award: kats and reputation with the receiving faction, scaled by the
 * prisoner's leader tier in the patrol simulation.
 */
public final class TurnInPrisonerPacket {

    private static final int DELIVER_REACH = 6;

    public final int npcId;

    public TurnInPrisonerPacket(int npcId) {
        this.npcId = npcId;
    }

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
            // The prisoner is whatever the sender carries, never an id from the packet. The client
            // only chooses the receiving NPC.
            KenshiMobBase body = CarrySystem.carried(sender);
            if (body == null || !body.isDown()) return;

            Entity target = level.m_6815_(pkt.npcId);
            if (!(target instanceof KenshiMobBase npc) || !npc.m_6084_()) return;
            // Delivery reach is 6, shorter than the 8 used for trading and talking.
            if (sender.m_20270_(npc) > DELIVER_REACH) return; // must walk it in
            // This uses clientRole, while TraderLoreRequestPacket checks brain().role().
            if (npc.clientRole() == BehaviorRole.TRADER) return; // merchants aren't jailers
            FactionId bodyFaction = body.getFactionId();
            FactionId npcFaction = npc.getFactionId();
            // Prisoners of NONE or PLAYER never pay out.
            if (bodyFaction == FactionId.NONE || bodyFaction == FactionId.PLAYER) return;
            if (bodyFaction == npcFaction) return; // same faction — can't capture

            // Tiers 0, 1 and 2 pay more; any other value falls to the defaults of 10 kats and 5
            // reputation. For example, tier 2 pays 1000 kats and +60 reputation.
            int tier = PatrolSim.get(level).tierOfLeaderMob(body.m_20148_());
            int reward = switch (tier) {
                case 0 -> 100;
                case 1 -> 250;
                case 2 -> 1000;
                default -> 10;
            };
            int repBonus = switch (tier) {
                case 0 -> 15;
                case 1 -> 30;
                case 2 -> 60;
                default -> 5;
            };

            // Every check above returns before this point, so nothing is moved or paid unless all
            // of them pass.
            CarrySystem.transferCarrier(body, npc);
            EconomyHelper.giveKats(sender, reward);
            // Reputation goes up with the receiving NPC's faction, not the prisoner's.
            FactionManager.get(level).changePlayerReputation(
                    sender.m_20148_(), npcFaction, repBonus);
            sender.m_5661_(Component.m_237110_(
                    "alvidor.msg.turn_in.paid", reward).m_130940_(ChatFormatting.GOLD), false);
            npc.say(Component.m_237115_("alvidor.speech.turn_in.thanks"));
        });
        ctx.get().setPacketHandled(true);
    }
}
