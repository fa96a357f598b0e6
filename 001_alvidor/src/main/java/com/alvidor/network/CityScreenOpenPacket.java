/*
 * Carries one city's dashboard snapshot from server to client, where handle passes it to
 * CityScreen.open on the client only. gather builds it on the server from PatrolSim's reserve and
 * cut-off state, the city's rule record, the garrison roster, ownership counts and the viewer's
 * tolerance. The MANAGE action of CityHoldingPacket calls gather with the sender's faction leader
 * as viewer. encode writes the fixed fields, then the count-prefixed roster strings, then the
 * native race, then count-prefixed daily term pairs, and ends with ruin. decode reads them back in
 * exactly that order.
 */
package com.alvidor.network;

import com.alvidor.city.CityData;
import com.alvidor.city.CityRaces;
import com.alvidor.city.CityRuleData;
import com.alvidor.city.CityRuleTicker;
import com.alvidor.city.GarrisonRoster;
import com.alvidor.city.Levy;
import com.alvidor.city.Ruin;
import com.alvidor.city.Rule;
import com.alvidor.city.Supply;
import com.alvidor.client.gui.CityScreen;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.FactionWarEngine;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S2C — city dashboard state.
 *  See {@link CityScreen} for the rendering side. */
public final class CityScreenOpenPacket {

	public final String cityName;
	public final int    garrison;
	public final int    guardMax;
	/**
	 * Computed in gather by Levy.available from guard and guardMax.
	 */
	public final int    available;
	/**
	 * Filled from sim.isCutOff(city) directly, not from the local cutOff that gather feeds to
	 * income and ruin.
	 */
	public final boolean cutOff;
	public final boolean levyOut;
	/**
	 * This value depends on the viewer. It is 100 when no CityData record is found at the city
	 * centre.
	 */
	public final int    tolerance;
	/**
	 * The name of the Rule.Tax constant, written and read with a limit of 16.
	 */
	public final String tax;
	/** Stored wealth in Kats. */
	public final int    treasury;
	public final int    income;
	/**
	 * gather always passes 0 here.
	 */
	public final int    wages;
	public final boolean wagesPaid;
    /**
     * Each entry has the form race:count, taken from the roster snapshot.
     */
    public final List<String> races;
	public final String nativeRace;
	/**
	 * Runs parallel to termDeltas. encode loops over termKeys' size and reads the delta at the
	 * same index, so both lists must be the same length.
	 */
	public final List<String> termKeys;
	public final List<Integer> termDeltas;
	public final int     ruin;

	public CityScreenOpenPacket(String cityName, int garrison, int guardMax,
		int available, boolean cutOff, boolean levyOut, int tolerance, String tax,
		int treasury, int income, int wages, boolean wagesPaid, List<String> races,
		String nativeRace, List<String> termKeys, List<Integer> termDeltas, int ruin) {
		this.cityName = cityName;
		this.garrison = garrison;
		this.guardMax = guardMax;
		this.available = available;
		this.cutOff = cutOff;
		this.levyOut = levyOut;
		this.tolerance = tolerance;
		this.tax = tax;
		this.treasury = treasury;
		this.income = income;
		this.wages = wages;
		this.wagesPaid = wagesPaid;
        this.races = races;
		this.nativeRace = nativeRace;
		this.termKeys = termKeys;
		this.termDeltas = termDeltas;
		this.ruin = ruin;
	}

	public static void encode(CityScreenOpenPacket pkt, FriendlyByteBuf buf) {
		buf.m_130072_(pkt.cityName, 64);
		buf.m_130130_(pkt.garrison);
		buf.m_130130_(pkt.guardMax);
		buf.m_130130_(pkt.available);
		buf.writeBoolean(pkt.cutOff);
		buf.writeBoolean(pkt.levyOut);
		buf.m_130130_(pkt.tolerance);
		buf.m_130072_(pkt.tax, 16);
		buf.m_130130_(pkt.treasury);
		buf.m_130130_(pkt.income);
		buf.m_130130_(pkt.wages);
		buf.writeBoolean(pkt.wagesPaid);
        // The garrison roster as "race:count" entries, then the city's own native race.
        buf.m_130130_(pkt.races.size());
        for (String r : pkt.races) buf.m_130072_(r, 48);
		buf.m_130072_(pkt.nativeRace, 32);
		// Daily-livability breakdown: per-term reason key + signed delta.
		buf.m_130130_(pkt.termKeys.size());
		for (int i = 0; i < pkt.termKeys.size(); i++) {
			buf.m_130072_(pkt.termKeys.get(i), 64);
			buf.m_130130_(pkt.termDeltas.get(i));
		}
		buf.m_130130_(pkt.ruin);
	}

	public static CityScreenOpenPacket decode(FriendlyByteBuf buf) {
		// Every read below must match encode's order and string limits, or each later field
		// decodes from the wrong bytes.
		String name = buf.m_130136_(64);
		int g = buf.m_130242_();
		int gm = buf.m_130242_();
		int av = buf.m_130242_();
		boolean cut = buf.readBoolean();
		boolean lv = buf.readBoolean();
		int tol = buf.m_130242_();
		String tx = buf.m_130136_(16);
		int tr = buf.m_130242_();
		int inc = buf.m_130242_();
		int w = buf.m_130242_();
		boolean wp = buf.readBoolean();
        int rn = buf.m_130242_();
        // Presized from the count just read.
        List<String> races = new ArrayList<>(rn);
        for (int i = 0; i < rn; i++) races.add(buf.m_130136_(48));
		String nativeRace = buf.m_130136_(32);
		int tn = buf.m_130242_();
		List<String> tk = new ArrayList<>(tn);
		List<Integer> td = new ArrayList<>(tn);
		for (int i = 0; i < tn; i++) {
			tk.add(buf.m_130136_(64));
			td.add(buf.m_130242_());
		}
		int ruin = buf.m_130242_();
		return new CityScreenOpenPacket(name, g, gm, av, cut, lv, tol, tx, tr, inc, w, wp, races, nativeRace, tk, td, ruin);
	}

	public static void handle(CityScreenOpenPacket pkt, Supplier<NetworkEvent.Context> ctx) {
		// The client-only runner keeps CityScreen from being touched on a dedicated server.
		ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
			() -> CityScreen.open(pkt)));
		ctx.get().setPacketHandled(true);
	}

	/** Server-side: builds the dashboard snapshot for {@code city}, with {@code viewer}'s tolerance. */
	public static CityScreenOpenPacket gather(ServerLevel level, CitySites.City city, UUID viewer) {
		PatrolSim sim = PatrolSim.get(level);
		PatrolSim.CityReserve reserve = sim.reserve(city);
		// The rule record is looked up by PatrolSim.key(city).
		CityRuleData.Rec rule = CityRuleData.get(level).of(PatrolSim.key(city));

        // The city's native race, from its faction.
		String nativeRace = CityRaces.forFaction(city.faction().toFactionId());
        // The garrison roster and its dominant race.
        GarrisonRoster roster = sim.garrisonRosterView(reserve, nativeRace);
        String garrisonRace = roster.dominant();
		boolean sameRace = CityRaces.sameFamily(garrisonRace, nativeRace);
		// The local cutOff is Supply.ruined over guard, patrol and the negated isCutOff. It feeds
		// ruined and dailyIncome, but it is not the packet's cutOff field.
		boolean cutOff = Supply.ruined(reserve.guard, reserve.patrol, !sim.isCutOff(city));
		// The city counts as ruined for the daily terms when either the supply result or
		// Ruin.ruined on the stored ruin value is true.
		boolean ruined = cutOff || Ruin.ruined(rule.ruin);
		// Overstretch penalty from how many cities this city's holder owns.
		UUID cityHolder = CityOwnership.playerHolderOf(level, city);
		// No player holder means an overstretch of 0. Otherwise Rule.overstretch turns the
		// holder's held-city count into the penalty.
		int overstretch = cityHolder == null ? 0
			: Rule.overstretch(CityOwnership.get(level).countHeldBy(cityHolder));
		// Daily terms with their reason keys, for the breakdown display.
		List<Rule.Term> terms = Rule.dailyTerms(reserve.guard, reserve.guardMax,
			rule.wagesPaid, sameRace, garrisonRace != null && !sameRace, rule.tax, ruined, overstretch);
		// The foreign-garrison flag passed to dailyTerms needs a non-null dominant race outside
		// the native family. Each term is split into these two parallel lists.
		List<String> termKeys = new ArrayList<>();
		List<Integer> termDeltas = new ArrayList<>();
		for (Rule.Term t : terms) { termKeys.add(t.reasonKey()); termDeltas.add(t.delta()); }
        List<String> races = new ArrayList<>();
        // Entries follow the iteration order of roster.snapshot(). Example: two guards of one race
        // become race:2.
        for (Map.Entry<String, Integer> e : roster.snapshot().entrySet())
            races.add(e.getKey() + ":" + e.getValue());

		// The viewer's tolerance in this city; 100 if there is no city record.
		Optional<Long> cityLong = CityData.get(level)
			.findCity(new BlockPos(city.cx(), city.flatY(), city.cz()));
		// Looked up at the city's centre position (cx, flatY, cz). With no record there, the
		// viewer's tolerance is 100.
		int tolerance = cityLong.isPresent()
			? CityData.get(level).getTolerance(cityLong.get(), viewer) : 100;

		// wages is sent as 0, and a null native race becomes an empty string, so encode never gets
		// a null string.
		return new CityScreenOpenPacket(
			city.name(), reserve.guard, reserve.guardMax,
			Levy.available(reserve.guard, reserve.guardMax),
			sim.isCutOff(city),
			FactionWarEngine.levyOut(level, sim, PatrolSim.key(city)),
			tolerance, rule.tax.name(),
			rule.treasury,
            CityRuleTicker.dailyIncome(city, rule, cutOff), 0, rule.wagesPaid,
            races, nativeRace == null ? "" : nativeRace, termKeys, termDeltas, rule.ruin);
	}
}
