/*
 * Handles a client's ruling action on a city named by display name: either moving its tax to the
 * next setting or buying one garrison guard. handle rebuilds the named city list the same way the
 * levy packet does and takes the first name match. It then requires the city's player holder to
 * equal the sender's faction leader. After that, rule data is keyed by PatrolSim.key(city), not by
 * the name the client sent. A guard purchase checks the garrison cap before any Kats are taken.
 */
package com.alvidor.network;

import com.alvidor.city.CityRaces;
import com.alvidor.city.CityRuleData;
import com.alvidor.city.GarrisonPrice;
import com.alvidor.city.Rule;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.item.EconomyHelper;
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

/** C2S — a ruling action on a city, identified by name.
 *  Server validates the player leads the city's holder, then applies the action. */
public final class CityRulePacket {

	public enum Action {
		/** Advance the city's tax setting to the next level. */
		CYCLE_TAX,
		/** Pay the race-based garrison price to add one guard to the city's garrison. */
		BUY_GUARD
	}

	public final String cityName;
	public final Action action;

	public CityRulePacket(String cityName, Action action) {
		this.cityName = cityName;
		this.action = action;
	}

	public static void encode(CityRulePacket pkt, FriendlyByteBuf buf) {
		buf.m_130072_(pkt.cityName, 64);
		// The enum is written here and read back in decode by its class, so client and server need
		// the same Action constants.
		buf.m_130068_(pkt.action);
	}

	public static CityRulePacket decode(FriendlyByteBuf buf) {
		return new CityRulePacket(buf.m_130136_(64), buf.m_130066_(Action.class));
	}

	public static void handle(CityRulePacket pkt, Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> {
			ServerPlayer sp = ctx.get().getSender();
			if (sp == null) return;
			ServerLevel level = sp.m_284548_();
			KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
			if (bs == null) return;
			KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(
				bs.getSeedOffset(), bs.getIslandScale());

			// Find the city by name.
			CitySites.City city = null;
			for (CitySites.City c : CitySites.named(level.m_7328_(), tdf)) {
				// The loop stops at the first match, so a duplicate name resolves to whichever
				// city the list yields first.
				if (c.name().equals(pkt.cityName)) { city = c; break; }
			}
			if (city == null) return;

			// Authorization — must lead the city's CURRENT holder.
			UUID leader = PlayerFactionData.get(level).leaderOf(sp.m_20148_());
			UUID holder = CityOwnership.playerHolderOf(level, city);
			// A null holder fails this equals, so an unheld city is refused. The refusal reuses
			// the levy message key.
			if (!leader.equals(holder)) {
				sp.m_5661_(Component.m_237115_(
					"alvidor.msg.levy.not_yours")
					.m_130940_(ChatFormatting.RED), true);
				return;
			}

			String key = PatrolSim.key(city);
			CityRuleData data = CityRuleData.get(level);
			switch (pkt.action) {
				case CYCLE_TAX -> {
					// Reads the current tax and stores its next(); what comes after the last
					// setting is decided by Rule.Tax.next.
					Rule.Tax next = data.of(key).tax.next();
					data.setTax(key, next);
					sp.m_5661_(Component.m_237110_(
						"alvidor.msg.city.tax_set",
						Component.m_237115_(next.key()))
						.m_130940_(ChatFormatting.GREEN), true);
				}
				case BUY_GUARD -> {
					// The city's native race sets the guard price.
					String race = CityRaces.forFaction(city.faction().toFactionId());
					int price = GarrisonPrice.of(race);
					PatrolSim.CityReserve reserve = PatrolSim.get(level).reserve(city);
					// The cap is checked before payment, so a full garrison never costs Kats.
					// Example: guard 5 of guardMax 5 stops here.
					if (reserve.guard >= reserve.guardMax) {
						sp.m_5661_(Component.m_237115_(
							"alvidor.msg.city.garrison_full")
							.m_130940_(ChatFormatting.RED), true);
						// This return leaves the queued lambda, not just the switch.
						return;
					}
					// A price of 0 or less skips tryRemoveKats and takes the no_kats branch.
					// Example: guard 3 of 5 with the price paid seeds the garrison at 4 and
					// reports 4 of 5. The reserve was read before seeding, so the +1 builds on the
					// old count.
					if (price > 0 && EconomyHelper.tryRemoveKats(sp, price)) {
						PatrolSim.get(level).seedGarrison(key, reserve.guard + 1);
						sp.m_5661_(Component.m_237110_(
							"alvidor.msg.city.guard_hired",
							price, reserve.guard + 1, reserve.guardMax)
							.m_130940_(ChatFormatting.GREEN), true);
					} else {
						sp.m_5661_(Component.m_237110_(
							"alvidor.msg.city.no_kats", price)
							.m_130940_(ChatFormatting.RED), true);
					}
				}
			}
		});
		ctx.get().setPacketHandled(true);
	}
}
