package com.alvidor.production;

import com.alvidor.block.power.PowerBlock;
import com.alvidor.block.power.PowerBlockEntity;
import com.alvidor.block.power.PowerType;
import com.alvidor.block.power.PowerWind;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * The settlement power grids. Every loaded power block and every powered station registers here;
 * once a second (the {@code power-grid} service) the nodes are grouped by the beacon territory
 * they stand in, and each territory's grid is balanced: wind first, then the batteries, then the
 * generators burn fuel for the rest. Surplus wind charges the batteries. Lights come before
 * stations; stations share what is left. Nodes outside any territory get no power.
 */
public final class PowerNet {

    private PowerNet() {}

    /**
     * One grid's figures from the last balance, in power units (per second) and fuel units.
     * {@code batteryFlow} is positive while the batteries charge; {@code wind} is the mean wind
     * at the grid's turbines.
     */
    public record Stats(String name, float produced, float capacity, float demand, float delivered,
                        float stored, float storeCap, float batteryFlow, float fuel, float fuelBurn,
                        int generators, int winds, int batteries, int lights, int lightsLit,
                        int stations, int stationsWorking, float wind) {}

    /** Fuel units a generator burns per second at full load: one unit lasts 100 s (two game hours). */
    public static final float BURN_PER_SECOND = 0.01f;
    /** Seconds between balances: the service runs every 20 ticks. */
    private static final float DT = 1f;

    /** The registered nodes of one level. */
    private static final class Nodes {
        final Set<PowerBlockEntity> power = new LinkedHashSet<>();
        final Set<StationBlockEntity> stations = new LinkedHashSet<>();
        /** Owner → the last balance of that owner's grid. */
        Map<UUID, Stats> stats = Map.of();
    }

    /** Weakly keyed so an unloaded world's nodes go with it. */
    private static final Map<Level, Nodes> NODES = new WeakHashMap<>();

    private static Nodes nodes(Level level) {
        return NODES.computeIfAbsent(level, k -> new Nodes());
    }

    /** Registers a power block (server side; the client keeps no grid). */
    public static void add(PowerBlockEntity be) {
        Level level = be.m_58904_();
        if (level == null || level.m_5776_()) return;
        nodes(level).power.add(be);
    }

    public static void remove(PowerBlockEntity be) {
        Level level = be.m_58904_();
        Nodes n = level == null ? null : NODES.get(level);
        if (n != null) n.power.remove(be);
    }

    /** Registers a station; only stations that draw power ({@code type.power < 0}) join. */
    public static void add(StationBlockEntity be) {
        Level level = be.m_58904_();
        if (level == null || level.m_5776_() || be.type().power >= 0) return;
        nodes(level).stations.add(be);
    }

    public static void remove(StationBlockEntity be) {
        Level level = be.m_58904_();
        Nodes n = level == null ? null : NODES.get(level);
        if (n != null) n.stations.remove(be);
    }

    /** Forgets every grid (server stop). */
    public static void clearAll() {
        NODES.clear();
    }

    /** The grid of the territory at {@code pos}, or null outside a territory or with no loaded node there. */
    @Nullable
    public static Stats statsAt(ServerLevel level, BlockPos pos) {
        UUID owner = Territories.beaconOwnerAt(level, pos.m_123341_(), pos.m_123343_());
        if (owner == null) return null;
        Nodes n = NODES.get(level);
        return n == null ? null : n.stats.get(owner);
    }

    /** The grid the block is on. */
    @Nullable
    public static Stats statsOf(ServerLevel level, PowerBlockEntity be) {
        return statsAt(level, be.m_58899_());
    }

    /** The loaded fuel generators on the owner's grid (none without an owner). */
    public static List<PowerBlockEntity> generatorsOf(ServerLevel level, @Nullable UUID owner) {
        Nodes n = NODES.get(level);
        if (owner == null || n == null) return List.of();
        List<PowerBlockEntity> out = new ArrayList<>();
        for (PowerBlockEntity be : n.power) {
            if (be.m_58901_() || be.type().kind != PowerType.Kind.GENERATOR) continue;
            BlockPos p = be.m_58899_();
            if (owner.equals(Territories.beaconOwnerAt(level, p.m_123341_(), p.m_123343_()))) out.add(be);
        }
        return out;
    }

    /** Night by the day clock: lights only draw from dusk to dawn. */
    private static boolean dark(Level level) {
        long t = level.m_46468_() % 24000L;
        return t >= 13000L && t < 23000L;
    }

    /** The {@code power-grid} service: balances every grid of the level. */
    public static void tick(ServerLevel level) {
        Nodes n = NODES.get(level);
        if (n == null) return;
        n.power.removeIf(be -> be.m_58901_());
        n.stations.removeIf(be -> be.m_58901_());

        Map<UUID, Grid> grids = new LinkedHashMap<>();
        for (PowerBlockEntity be : n.power) {
            BlockPos p = be.m_58899_();
            UUID owner = Territories.beaconOwnerAt(level, p.m_123341_(), p.m_123343_());
            if (owner == null) { offGrid(level, be); continue; }
            grids.computeIfAbsent(owner, Grid::new).power.add(be);
        }
        for (StationBlockEntity st : n.stations) {
            BlockPos p = st.m_58899_();
            UUID owner = Territories.beaconOwnerAt(level, p.m_123341_(), p.m_123343_());
            if (owner == null) { st.setPowerSupply(0f); continue; }
            grids.computeIfAbsent(owner, Grid::new).stations.add(st);
        }
        Map<UUID, Stats> stats = new HashMap<>();
        TerritoryData td = TerritoryData.get(level);
        for (Grid g : grids.values()) {
            String name = td.cityNameOf(g.owner);
            stats.put(g.owner, g.balance(level, name == null ? "" : name));
        }
        n.stats = Collections.unmodifiableMap(stats);
    }

    /** A node outside every territory: no output, nothing lit. */
    private static void offGrid(Level level, PowerBlockEntity be) {
        be.output = 0f;
        if (be.type().kind == PowerType.Kind.BATTERY) {
            be.batteryMode = 0;
            be.syncIfChanged();
        }
        PowerBlock.setPowered(level, be.m_58899_(), be.m_58900_(), false);
    }

    /** One territory's nodes for one balance. */
    private static final class Grid {
        final UUID owner;
        final List<PowerBlockEntity> power = new ArrayList<>();
        final List<StationBlockEntity> stations = new ArrayList<>();

        Grid(UUID owner) {
            this.owner = owner;
        }

        Stats balance(Level level, String name) {
            float time = level.m_46467_();
            boolean dark = dark(level);
            List<PowerBlockEntity> gens = new ArrayList<>(), winds = new ArrayList<>(),
                    banks = new ArrayList<>(), lights = new ArrayList<>();
            for (PowerBlockEntity be : power) {
                switch (be.type().kind) {
                    case GENERATOR -> gens.add(be);
                    case WIND -> winds.add(be);
                    case BATTERY -> banks.add(be);
                    case LIGHT -> lights.add(be);
                }
            }

            // Demand: lights that are switched on after dark, and stations with work to do.
            float lightDemand = 0f, stationDemand = 0f;
            for (PowerBlockEntity l : lights)
                if (l.switchedOn() && dark) lightDemand += -l.type().power;
            for (StationBlockEntity st : stations)
                if (st.wantsPower()) stationDemand += -st.type().power;
            float demand = lightDemand + stationDemand;

            // Wind on offer at each turbine right now.
            float windAvail = 0f, windSum = 0f;
            float[] offer = new float[winds.size()];
            for (int i = 0; i < winds.size(); i++) {
                PowerBlockEntity w = winds.get(i);
                float here = w.windHere(time);
                windSum += here;
                offer[i] = w.type().power * w.type().windFactor(here);
                windAvail += offer[i];
            }
            float genCap = 0f;
            for (PowerBlockEntity g : gens) if (g.hasFuel()) genCap += g.type().power;
            float stored = 0f, storeCap = 0f;
            for (PowerBlockEntity b : banks) { stored += b.charge(); storeCap += b.type().capacity; }

            // Wind covers what it can; the banks give the rest up to their rate; the
            // generators burn for whatever is still missing.
            float windUsed = Math.min(windAvail, demand);
            float rest = demand - windUsed;
            float discharged = 0f;
            float[] bankFlow = new float[banks.size()];
            for (int i = 0; i < banks.size() && rest - discharged > 0f; i++) {
                PowerBlockEntity b = banks.get(i);
                float take = Math.min(rest - discharged, Math.min(b.charge(), b.type().power * DT));
                bankFlow[i] = take;
                discharged += take;
            }
            float genOut = Math.min(rest - discharged, genCap);
            float delivered = windUsed + discharged + genOut;

            // Wind left over goes into the banks that were not drained this second.
            float surplus = windAvail - windUsed;
            float charged = 0f;
            for (int i = 0; i < banks.size() && surplus - charged > 0f; i++) {
                if (bankFlow[i] > 0f) continue;
                PowerBlockEntity b = banks.get(i);
                float put = Math.min(surplus - charged,
                        Math.min(b.type().capacity - b.charge(), b.type().power * DT));
                if (put <= 0f) continue;
                bankFlow[i] = -put;
                charged += put;
            }

            // Turbines turn for the share of their offer that was used or stored.
            float windShare = windAvail <= 0f ? 0f : (windUsed + charged) / windAvail;
            for (int i = 0; i < winds.size(); i++) {
                PowerBlockEntity w = winds.get(i);
                w.output = offer[i] * windShare;
                PowerBlock.setPowered(level, w.m_58899_(), w.m_58900_(), w.output > 0f);
            }
            // Generators share the load evenly and burn fuel for it.
            float load = genCap <= 0f ? 0f : genOut / genCap;
            float fuel = 0f, fuelBurn = 0f;
            for (PowerBlockEntity g : gens) {
                boolean running = g.hasFuel() && load > 0f;
                g.output = running ? g.type().power * load : 0f;
                if (running) {
                    g.burnFuel(load * BURN_PER_SECOND * DT);
                    fuelBurn += load * BURN_PER_SECOND;
                }
                fuel += g.fuel();
                PowerBlock.setPowered(level, g.m_58899_(), g.m_58900_(), running);
            }
            // Banks: positive output while draining, negative while charging.
            float flow = 0f;
            for (int i = 0; i < banks.size(); i++) {
                PowerBlockEntity b = banks.get(i);
                b.output = bankFlow[i] / DT;
                b.batteryMode = (byte) (bankFlow[i] < 0f ? 1 : bankFlow[i] > 0f ? -1 : 0);
                b.setCharge(b.charge() - bankFlow[i]);
                flow -= bankFlow[i] / DT;
                b.syncIfChanged();
                PowerBlock.setPowered(level, b.m_58899_(), b.m_58900_(), bankFlow[i] != 0f);
            }

            // Lights come first; stations share what is left.
            boolean lightsOk = delivered + 0.01f >= lightDemand;
            float forStations = Math.max(0f, delivered - (lightsOk ? lightDemand : 0f));
            float stationFrac = stationDemand <= 0f ? 1f : Math.min(1f, forStations / stationDemand);
            int lit = 0;
            for (PowerBlockEntity l : lights) {
                boolean on = l.switchedOn() && dark && lightsOk;
                l.output = on ? l.type().power : 0f;
                if (on) lit++;
                PowerBlock.setPowered(level, l.m_58899_(), l.m_58900_(), on);
            }
            int working = 0;
            for (StationBlockEntity st : stations) {
                st.setPowerSupply(stationFrac);
                if (st.wantsPower() && stationFrac > 0f) working++;
            }

            float produced = windUsed + charged + genOut;
            float capacity = windAvail + genCap;
            float wind = winds.isEmpty()
                    ? PowerWind.at(level, time, PowerWind.Site.NEUTRAL) : windSum / winds.size();
            return new Stats(name, produced, capacity, demand, delivered, stored, storeCap, flow,
                    fuel, fuelBurn, gens.size(), winds.size(), banks.size(), lights.size(), lit,
                    stations.size(), working, wind);
        }
    }
}
