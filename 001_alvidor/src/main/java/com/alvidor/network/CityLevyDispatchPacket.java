/*
 * Handles a client request to march troops from one held city against another, with both cities
 * given by display name. For each packet, handle rebuilds the named city list from the level and a
 * terrain density function made from the active biome source's seed offset and island scale. Only
 * the origin's holder is checked against the sender's faction leader, and then
 * FactionWarEngine.dispatchLevy is called. Its result picks either a green confirmation or a red
 * reason message.
 */
package com.alvidor.network;

import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.FactionWarEngine;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C2S — dispatch a marching levy from {@code originCity} to {@code targetCity}.
 *  Server validates that the sender's faction leader holds the origin city before acting. */
public final class CityLevyDispatchPacket {

	public final String originCity;
	public final String targetCity;
	public final int troops;
	public final boolean capture;

	public CityLevyDispatchPacket(String originCity, String targetCity, int troops, boolean capture) {
		this.originCity = originCity;
		this.targetCity = targetCity;
		this.troops     = troops;
		this.capture    = capture;
	}

	public static void encode(CityLevyDispatchPacket pkt, FriendlyByteBuf buf) {
		buf.m_130072_(pkt.originCity, 64);
		buf.m_130072_(pkt.targetCity, 64);
		buf.m_130130_(pkt.troops);
		buf.writeBoolean(pkt.capture);
	}

	public static CityLevyDispatchPacket decode(FriendlyByteBuf buf) {
		// Field order must mirror encode: origin, target, troop count, then capture flag.
		return new CityLevyDispatchPacket(
			buf.m_130136_(64), buf.m_130136_(64),
			buf.m_130242_(), buf.readBoolean());
	}

	public static void handle(CityLevyDispatchPacket pkt, Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> {
			ServerPlayer sp = ctx.get().getSender();
			if (sp == null) return;
			ServerLevel level = sp.m_284548_();
			KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
			// With no active biome source the city list cannot be built, so the packet is dropped
			// without a message.
			if (bs == null) return;
			KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(
				bs.getSeedOffset(), bs.getIslandScale());

			CitySites.City origin = null, target = null;
			// There is no early break, so one pass can match both names. If the two names are
			// equal, origin and target are the same city.
			for (CitySites.City c : CitySites.named(level.m_7328_(), tdf)) {
				if (c.name().equals(pkt.originCity)) origin = c;
				if (c.name().equals(pkt.targetCity))  target = c;
			}
			if (origin == null || target == null) return;

			UUID leader = PlayerFactionData.get(level).leaderOf(sp.m_20148_());
			UUID holder = CityOwnership.playerHolderOf(level, origin);
			// An origin with no player holder gives a null holder, and equals(null) is false, so
			// the request is refused.
			if (!leader.equals(holder)) {
				sp.m_5661_(Component.m_237115_("alvidor.msg.levy.not_yours")
					.m_130940_(ChatFormatting.RED), true);
				return;
			}

			var d = FactionWarEngine.dispatchLevy(level, origin, target,
				pkt.troops, leader, pkt.capture);
			// The message shows troopsSent from the dispatch result, not the troop count the
			// client requested.
			if (d.result == FactionWarEngine.DispatchResult.OK)
				sp.m_5661_(Component.m_237110_("alvidor.msg.levy.sent",
					d.troopsSent, target.name()).m_130940_(ChatFormatting.GREEN), true);
			else {
				String reason = switch (d.result) {
					case NO_GUARD_AVAILABLE -> "alvidor.msg.levy.no_troops";
					case LEVY_ALREADY_OUT   -> "alvidor.msg.levy.already_out";
					case ALREADY_CONTESTED  -> "alvidor.msg.levy.busy";
					// Every other non-OK result reuses the not_yours message.
					default                 -> "alvidor.msg.levy.not_yours";
				};
				sp.m_5661_(Component.m_237115_(reason)
					.m_130940_(ChatFormatting.RED), true);
			}
		});
		ctx.get().setPacketHandled(true);
	}
}
