/*
 * Builds troops for campaigns from a city's population. bodies rolls a roster into a throwaway
 * Agent and creates a body for each member. fighter turns each live body into a Fighter snapshot
 * and removes the entity. levy and raid chain these steps and hand the fighters to Muster; raid
 * also attaches a cargo built by cargo.
 */
package com.alvidor.war;

import com.alvidor.alife.Bodies;
import com.alvidor.alife.Settlement;
import com.alvidor.alife.agent.Agent;
import com.alvidor.alife.agent.Member;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionId;
import com.alvidor.item.KenshiItems;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Сбор тел для походов и вагона по доктрине фракции.
 */
public final class Levy {

    private Levy() {}

    public static List<KenshiMobBase> bodies(ServerLevel level, CitySites.City city,
                                             FactionId fid, int n, Random rng) {
        // The short form always gathers bodies in relief style.
        return bodies(level, city, fid, n, rng, false);
    }

    /**
     * @param armyStyle true - тела собираются как армия ({@code Agent.Kind.ARMY}),
     *                  false - как подмога ({@code Agent.Kind.RELIEF}).
     */
    public static List<KenshiMobBase> bodies(ServerLevel level, CitySites.City city,
                                             FactionId fid, int n, Random rng, boolean armyStyle) {
        // The temporary agent is not added to any simulation here; it only gives Bodies.body an
        // agent to spawn from. A negative n is clamped to 0, which gives an empty list.
        Agent temp = new Agent(UUID.randomUUID(),
                armyStyle ? Agent.Kind.ARMY : Agent.Kind.RELIEF,
                CityOwnership.currentFaction(level, city), fid, Settlement.key(city),
                true, city.cx(), city.cz(), city.cx(), city.cz(),
                Bodies.rollPatrol(fid, Math.max(0, n), rng));
        List<KenshiMobBase> out = new ArrayList<>();
        // slot advances even when a body comes back null, so each body keeps its roster position.
        int slot = 0;
        for (Member mem : temp.roster.view()) {
            KenshiMobBase m = Bodies.body(level, temp, mem, slot++);
            if (m != null) out.add(m);
        }
        return out;
    }

    /** Переводит живое тело в Fighter со снимком и убирает сущность из мира. */
    public static Fighter fighter(KenshiMobBase m) {
        // The name and snapshot are taken before the entity is removed on the next line.
        Fighter f = new Fighter(m.m_20148_(), null, m.m_7755_().getString(), Bodies.snapshot(m));
        m.m_146870_();
        return f;
    }

    public static Cargo cargo(FactionId fid, int troops) {
        Cargo c = new Cargo();
        if (WarDoctrine.of(fid).style() != WarDoctrine.Style.SIEGE) return c;
        // machines is troops/8 clamped to 1..3, so 5 troops give 1, 20 give 2 and 40 give 3. The
        // train gets one catapult stack of that size, one 64-shot stack per machine, and four more
        // stacks of 64.
        int machines = Math.max(1, Math.min(3, troops / 8));
        c.train().add(new ItemStack(KenshiItems.CATAPULT.get(), machines));
        for (int i = 0; i < machines; i++) {
            c.train().add(new ItemStack(KenshiItems.ONAGER_SHOT.get(), 64));
        }
        for (int i = 0; i < 4; i++) c.train().add(new ItemStack(Items.f_42594_, 64));
        return c;
    }

    /**
     * Набор армии из города для похода под началом игрока-лидера.
     */
    public static Muster.Result levy(ServerLevel level, UUID leader, CitySites.City origin,
                                     Campaign.Target target, int troops, boolean capture) {
        // The seed mixes the origin's hash, the target name's hash and a level value. levy
        // multiplies by 17 and raid by 31, so the same inputs roll different rosters.
        Random rng = new Random(origin.hashCode() * 17L ^ target.name().hashCode() ^ level.m_46467_());
        List<Fighter> army = new ArrayList<>();
        for (KenshiMobBase m : bodies(level, origin, origin.faction().toFactionId(), troops, rng, true)) {
            army.add(fighter(m));
        }
        // levy passes no cargo and uses the origin city's own faction, whereas raid takes the
        // faction from its caller.
        return Muster.dispatchLevy(level, leader, origin, target,
                capture ? Campaign.Intent.CAPTURE : Campaign.Intent.LOOT, army);
    }

    public static Muster.Result raid(ServerLevel level, CitySites.City origin, FactionId fid,
                                     Campaign.Target target, int troops, boolean capture) {
        Random rng = new Random(origin.hashCode() * 31L ^ target.name().hashCode() ^ level.m_46467_());
        List<Fighter> army = new ArrayList<>();
        for (KenshiMobBase m : bodies(level, origin, fid, troops, rng, true)) {
            army.add(fighter(m));
        }
        return Muster.dispatchNpc(level, fid, Campaign.Kind.RAID,
                new Campaign.Origin(origin.name(), origin.cx(), origin.flatY(), origin.cz()),
                target, capture ? Campaign.Intent.CAPTURE : Campaign.Intent.LOOT,
                Campaign.Stance.RESOLUTE, army, cargo(fid, army.size()));
    }
}
