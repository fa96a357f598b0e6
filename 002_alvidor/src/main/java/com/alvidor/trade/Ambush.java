/*
 * Rolls and plays out road ambushes on the shipment a caravan campaign carries. check runs once
 * per leg: it scores the guard with guardPowerOf and turns danger and power into a chance through
 * AmbushModel. On a hit it calls resolve, which fights the guard against a rolled raider patrol in
 * a PaperBattle, writes deaths and surviving bodies back to the fighters, and strips cargo through
 * takeShare. Loot goes to the raiding city where one is set, insured player losses are refunded,
 * and a wiped caravan is closed out by lose.
 */
package com.alvidor.trade;

import com.alvidor.alife.Bodies;
import com.alvidor.alife.WorldSim;
import com.alvidor.alife.agent.Agent;
import com.alvidor.alife.econ.Stockpile;
import com.alvidor.city.TradePricing;
import com.alvidor.diag.EventJournal;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.polity.Polity;
import com.alvidor.polity.PolityRef;
import com.alvidor.war.Campaign;
import com.alvidor.war.Campaigns;
import com.alvidor.war.Fighter;
import com.alvidor.war.Fold;
import com.alvidor.war.Intel;
import com.alvidor.war.WarDoctrine;
import com.alvidor.war.paper.PaperBattle;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class Ambush {
    private Ambush() {}

    /**
     * dead and startPeople count only guards that had a body in the fight; lostShare is the
     * fraction taken from each stack and from the kats; enemiesDown counts raiders down or dead at
     * the end.
     */
    public record Result(boolean won, int dead, int startPeople, double lostShare, int lostValue,
                         int enemies, int enemiesDown, double seconds) {}

    /**
     * Returns true only when the ambush wiped the caravan and it was lost; every other path,
     * including a fight with survivors, returns false.
     */
    public static boolean check(ServerLevel level, Campaign c, int leg) {
        Shipment s = c.haul;
        // legsChecked holds one bit per leg, so each leg rolls at most once; the bit is set before
        // the enabled and danger tests, so a leg skipped for those reasons is not rolled later
        // either.
        if (s == null || (s.legsChecked & (1 << leg)) != 0) return false;
        s.legsChecked |= 1 << leg;
        if (!TradeConfig.ambushEnabled() || s.danger <= 0) return false;
        double power = guardPowerOf(level, c);
        // Example: danger 0.6, power 4 and threshold 4 give protection 0.5, so the chance is 0.3
        // unless the cap is lower.
        double chance = AmbushModel.chance(s.danger, power, TradeConfig.threshold(), TradeConfig.chanceCap());
        // Seeded from the shipment id, the leg and the sent value, so the same shipment and leg
        // always draw the same ambush roll.
        Random rng = new Random(s.id.getMostSignificantBits()
                ^ (leg * 0x9E3779B97F4A7C15L) ^ s.sent);
        if (rng.nextDouble() >= chance) return false;

        var raiders = s.raiders != null && !s.raiders.isEmpty()
                ? FactionId.fromString(s.raiders) : FactionId.DUST_BANDITS;
        Result r = resolve(level, c, raiders, s.danger, rng);
        s.ambushes++;
        s.note = c.alive() == 0 ? "ambush_wiped" : (r.won() ? "ambush_won" : "ambush_lost");

        EventJournal.write("trade", String.format(
                "засада на обоз %s (%s): %s, пало %d из %d, потеряно %d%% груза",
                s.id.toString().substring(0, 8), leg == 0 ? "туда" : "обратно",
                r.won() ? "отбились" : "разгром", r.dead(), r.startPeople(),
                (int) Math.round(r.lostShare() * 100)));

        // A null owner skips the lookup, and the message goes out only when the lookup yields a
        // player.
        ServerPlayer sp = c.owner == null ? null
                : level.m_7654_().m_6846_().m_11259_(c.owner);
        if (sp != null) {
            sp.m_5661_(Component.m_237110_("alvidor.trade.msg." + s.note,
                    s.toName, r.dead(), (int) Math.round(r.lostShare() * 100)), false);
        }
        // On a wipe resolve has already taken the whole cargo; lose still clears the hold, marks
        // the shipment lost and releases the squads.
        if (c.alive() == 0) {
            lose(level, c);
            return true;
        }
        return false;
    }

    /**
     * Each fighter adds a skill-based power between 0.5 and 2.0, and one without a phantom body
     * counts as 1.0. Example: a skill sum of 90 gives 0.5 + 90/180 = 1.0.
     */
    public static double guardPowerOf(ServerLevel level, Campaign c) {
        double sum = 0;
        for (Fighter f : c.roster()) {
            KenshiMobBase m = Fold.phantom(level, f.body());
            if (m == null) { sum += 1.0; continue; }
            sum += AmbushModel.fighterPower(Intel.power(m));
            m.m_146870_();
        }
        return sum;
    }

    /**
     * Fights the caravan's guard against a rolled raider patrol on an open
     * field. Guards that fall die through Campaigns.fallen; the standing ones
     * keep their new body state. The lost cargo share is taken from the hold.
     */
    public static Result resolve(ServerLevel level, Campaign c, FactionId raiders, double danger,
            Random rng) {
        Shipment s = c.haul;
        double x = c.x, z = c.z;
        // Two plus danger times five, rounded, kept within 2 to 7; danger 0.6 gives 5 raiders.
        int n = AmbushModel.ambushers(danger);
        Agent theirs = new Agent(UUID.randomUUID(), Agent.Kind.PATROL,
                WorldFaction.of(raiders), raiders, "", false, x, z, x, z,
                Bodies.rollPatrol(raiders, n, rng));

        List<KenshiMobBase> raiderBodies = new ArrayList<>();
        // Bodies that fail to spawn are dropped, so fewer raiders than rolled may fight.
        for (int i = 0; i < theirs.roster.view().size(); i++) {
            KenshiMobBase m = Bodies.body(level, theirs, theirs.roster.view().get(i), i);
            if (m != null) raiderBodies.add(m);
        }
        List<KenshiMobBase> guardBodies = new ArrayList<>();
        Map<KenshiMobBase, Fighter> who = new IdentityHashMap<>();
        for (Fighter f : c.roster()) {
            KenshiMobBase m = Fold.phantom(level, f.body());
            if (m == null) continue;
            guardBodies.add(m); who.put(m, f);
        }
        // Only guards with a body count as starting people, not the whole roster.
        int start = guardBodies.size();

        PaperBattle pb = PaperBattle.ofBodies(level, PaperBattle.Scene.field(20.0),
                guardBodies, raiderBodies, 0.5, WarDoctrine.breakAt(raiders), x, level.m_5736_(), z);
        pb.step(300.0);
        PaperBattle.Result r = pb.result();
        boolean won;
        // Without a decisive winner, the side keeping the larger standing fraction wins; a tie, or
        // guards who started with nobody, counts as a loss.
        if (r.winner() >= 0) won = r.winner() == 0;
        else {
            double sa = r.start()[0] == 0 ? 0 : r.standing()[0] / (double) r.start()[0];
            double sb = r.start()[1] == 0 ? 0 : r.standing()[1] / (double) r.start()[1];
            won = sa > sb;
        }
        int dead = 0;
        for (KenshiMobBase m : pb.bodies(0)) {
            boolean down = m.getLimbs().isDead();
            Fighter f = who.get(m);
            if (f == null) continue;
            if (down) {
                // Campaigns.fallen runs here, before the share below reads c.alive().
                Campaigns.fallen(level, c, f.id, "засада");
                dead++;
            } else {
                f.body(Bodies.snapshot(m));
            }
        }
        // Even a win spills crates; a rout loses all of it.
        double share = c.alive() == 0 ? 1.0
                : won ? AmbushModel.cargoLossWon(dead, start, TradeConfig.cargoLossCap()) : 1.0;
        // Example: with a cap of 0.5, one of four guards dead gives 0.5 * 1/4 * 2 = 0.25 of the
        // cargo, and two dead already reach the cap.
        int value = takeShare(level, s, share);
        s.lostValue += value;
        if (value > 0 && s.insured) payInsurance(level, s, value);
        return new Result(won, dead, start, share, value, raiderBodies.size(),
                r.down()[1] + r.dead()[1], r.seconds());
    }

    /** Takes the given share of the hold and the kats. Untagged goods go to the
     *  raiding city's stockpile and kats to its books, if there is one; the rest
     *  is gone. Returns the value of what was lost. */
    private static int takeShare(ServerLevel level, Shipment s, double share) {
        if (share <= 0) return 0;
        long value = 0;
        CitySites.City loot = s.raidCity.isEmpty() ? null : WorldSim.cityByKey(level, s.raidCity);
        Stockpile lootStock = loot == null ? null : WorldSim.get(level).settlement(loot).stock;
        for (Iterator<ItemStack> it = s.hold.iterator(); it.hasNext(); ) {
            ItemStack st = it.next();
            // A full share takes whole stacks; otherwise counts round half up, so 10 items at 0.25
            // lose 3.
            int lost = share >= 1 ? st.m_41613_() : (int) Math.round(st.m_41613_() * share);
            if (lost <= 0) continue;
            if (lootStock != null && st.m_41783_() == null) {
                String id = BuiltInRegistries.f_257033_
                        .m_7981_(st.m_41720_()).toString();
                lootStock.add(id, lost);
            }
            // Value is summed as a long and clamped to int on return, so a very large hold cannot
            // wrap around.
            value += (long) TradePricing.sellPriceOf(st) * lost;
            st.m_41774_(lost);
            if (st.m_41619_()) it.remove();
        }
        int katsLost = share >= 1 ? s.kats : (int) Math.round(s.kats * share);
        s.kats -= katsLost;
        value += katsLost;
        if (katsLost > 0) {
            int got = loot == null ? 0 : Ledger.deposit(level, s.raidCity, katsLost, Ledger.Source.PLUNDER);
            // Whatever the raid city's books do not take, or all of it when there is no raid city,
            // is recorded as burned.
            if (katsLost > got) Ledger.noteBurn(level, Ledger.Source.PLUNDER, katsLost - got);
        }
        return (int) Math.min(Integer.MAX_VALUE, value);
    }

    /** A shipment lost outright: same unwind as a total loss. */
    public static void lose(ServerLevel level, Campaign c) {
        Shipment s = c.haul;
        if (s == null) return;
        takeShare(level, s, 1.0);
        s.hold.clear();
        s.state = Shipment.State.LOST;
        ShipmentBook.get(level).put(s);
        Campaigns.releaseSquads(level, c);
    }

    /** Pays a player-owned origin's treasury for insured losses, up to the
     *  insured value still left on the shipment. */
    private static void payInsurance(ServerLevel level, Shipment s, int lostValue) {
        PolityRef me = Polity.fromStoreKey(level, s.from);
        if (!me.isPlayer()) return;
        // Never pays more than the shipment was insured for.
        int pay = Math.min(lostValue, s.insuredValue);
        if (pay <= 0) return;
        PlayerFactionData.get(level).depositTreasury(me.player(), pay);
        Ledger.noteMint(level, Ledger.Source.INSURANCE, pay);
        // insuredValue shrinks with each payout, so repeated ambushes share one cover: insured 100
        // with losses of 60 then 70 pays 60 then 40.
        s.insuredValue -= pay;
    }
}
