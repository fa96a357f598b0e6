/*
 * Carries a client request to the server: an action plus a campaign id. handle queues its work
 * with enqueueWork and drops packets that have no sending player. For SCOUT it dispatches a scout
 * and replies with feedback. Every handled packet then ends by sending the whole war tab back
 * through WarTabPacket.sendTo.
 */
package com.alvidor.war.view;

import com.alvidor.network.FeedbackPacket;
import com.alvidor.war.Muster;
import com.alvidor.war.Scout;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server. A refresh of the war tab, or a scout sent at a campaign.
 *  Either way the tab is sent back afterwards. */
public final class WarActionPacket
{
    public enum Action { REFRESH, SCOUT }

    public final Action action;
    public final UUID campaign;

    public WarActionPacket(Action action, UUID campaign)
    {
        this.action = action;
        this.campaign = campaign;
    }

    /**
     * The campaign id is written for both actions. decode reads the action and the id back in the
     * same order.
     */
    public static void encode(WarActionPacket p, FriendlyByteBuf b)
    {
        b.m_130068_(p.action);
        b.m_130077_(p.campaign);
    }

    public static WarActionPacket decode(FriendlyByteBuf b)
    {
        return new WarActionPacket(b.m_130066_(Action.class), b.m_130259_());
    }

    public static void handle(WarActionPacket p, Supplier<NetworkEvent.Context> ctx)
    {
        ctx.get().enqueueWork(() ->
        {
            ServerPlayer sp = ctx.get().getSender();
            // With no sender, nothing runs, not even the tab refresh.
            if (sp == null) return;

            if (p.action == Action.SCOUT)
            {
                // The Result from Scout.dispatch chooses the reply: a plain sent message when ok,
                // otherwise its reason key with args, shown in red.
                Muster.Result r = Scout.dispatch(sp.f_8924_.m_129783_(), sp.m_20148_(), p.campaign);
                FeedbackPacket.reply(sp, r.ok()
                    ? Component.m_237115_("alvidor.war.scout.sent")
                    : Component.m_237110_(r.reasonKey(), r.args()).m_130940_(ChatFormatting.RED));
            }
            // This runs after either branch, so a refresh and a failed scout both get a fresh tab.
            WarTabPacket.sendTo(sp);
        });
        // The packet is marked handled right away, before the queued work runs.
        ctx.get().setPacketHandled(true);
    }
}
