package com.alvidor.alife;

import com.alvidor.alife.agent.Agent;
import com.alvidor.alife.agent.Member;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.Mark;
import com.alvidor.entity.npc.BehaviorRole;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;

/**
 * Per-{@link Agent.Kind} trip policy: how the route is walked and which
 * callbacks run at each stage.
 *
 * <p>{@link #of} maps the kind to its policy; adding an Agent kind is one new
 * entry in {@link #TABLE}.</p>
 */
public final class TripKind {
    /** How the waypoint ring is walked. */
    public enum Route { CIRCUIT, SHUTTLE, WANDER }

    /** One stage of a trip. A kind that does nothing at a stage leaves it null. */
    @FunctionalInterface
    public interface Step { void run(ServerLevel level, WorldSim sim, Agent a, long now); }
    /** Whether this Agent hunts a given quarry. */
    @FunctionalInterface
    public interface Hunt { boolean hunts(ServerLevel level, Agent self, Agent quarry); }
    /** Consequence of a defeat. */
    @FunctionalInterface
    public interface Defeat { void apply(ServerLevel level, WorldSim sim, Agent a, Agent quarry); }
    /** Equips a body materializing for this kind. */
    @FunctionalInterface
    public interface Dress { void dress(ServerLevel level, Agent a, Member member, int slot, KenshiMobBase mob); }
    /** Called with the live units when they leave. */
    @FunctionalInterface
    public interface Leave { void leave(ServerLevel level, Agent a, List<KenshiMobBase> units); }
    /** Called when a unit dies. */
    @FunctionalInterface
    public interface BodyDeath { void died(Agent a, KenshiMobBase mob); }

    /** Pre-check for an Agent. */
    @FunctionalInterface public interface Check { boolean ok(ServerLevel level, WorldSim sim, Agent a); }

    public final Route route;
    /** Behaviour role of the live bodies. */
    public final BehaviorRole role;
    /** Mark worn by the leader; {@link Mark#NONE} by default. */
    public final Mark leaderMark;
    /** Whether this kind enters bases. */
    public final boolean entersBases;
    /** Whether this kind belongs to the patrol pool. */
    public final boolean patrolPool;
    /** Whether this kind freezes; set together with {@link #tollMult}. */
    public final boolean freezes;
    /** Toll multiplier set by {@code freezes(...)}; 0 otherwise. */
    public final double tollMult;
    /** Map kind used while outbound. */
    public final byte map;
    /** Map kind used while homeward; equal to {@link #map} unless set. */
    public final byte mapHome;
    /** Event key when the group is wiped. */
    @Nullable public final String wipedEvent;
    /** Fired on arrival. */
    @Nullable public final Step onArrive;
    /** Fired while at the destination. */
    @Nullable public final Step whileThere;
    /** Fired while on the route. */
    @Nullable public final Step onRoute;
    /** Fired on each step. */
    @Nullable public final Step onStep;
    /** Pre-check for this kind. */
    @Nullable public final Check precheck;
    /** Whether this Agent hunts another. */
    @Nullable public final Hunt hunts;
    /** Consequence of a defeat. */
    @Nullable public final Defeat onDefeat;
    /** Equips materializing bodies. */
    @Nullable public final Dress dress;
    /** Called with the live units when they leave. */
    @Nullable public final Leave leave;
    /** Called when a unit dies. */
    @Nullable public final BodyDeath bodyDeath;

    /**
     * Every Builder field is copied here. A new option needs a field, a builder setter and a copy
     * in this constructor, or it stays at the type default.
     */
    private TripKind(Builder b) {
        route = b.route; role = b.role; leaderMark = b.leaderMark;
        entersBases = b.entersBases; patrolPool = b.patrolPool;
        freezes = b.freezes; tollMult = b.tollMult; map = b.map;
        mapHome = b.mapHome; wipedEvent = b.wipedEvent;
        onArrive = b.onArrive; whileThere = b.whileThere;
        onRoute = b.onRoute; onStep = b.onStep;
        precheck = b.precheck; hunts = b.hunts; onDefeat = b.onDefeat;
        dress = b.dress; leave = b.leave; bodyDeath = b.bodyDeath;
    }

    /** Builder with defaults: nothing set, no callbacks, {@link Mark#NONE}. */
    private static final class Builder {
        /**
         * route, role and map are required by the Builder constructor. Everything else is optional
         * and keeps the defaults below.
         */
        private final Route route; private final BehaviorRole role; private final byte map;
        /**
         * Starts equal to map, so a kind that never calls mapHome uses the same map kind in both
         * directions.
         */
        private byte mapHome;
        private Mark leaderMark = Mark.NONE;
        private boolean entersBases, patrolPool, freezes; private double tollMult;
        private String wipedEvent; private Step onArrive, whileThere, onRoute, onStep;
        private Check precheck; private Hunt hunts; private Defeat onDefeat;
        private Dress dress;
        private Leave leave;
        private BodyDeath bodyDeath;
        Builder(Route route, BehaviorRole role, byte map) {
            this.route = route; this.role = role; this.map = map; mapHome = map;
        }
        Builder mapHome(byte m) { mapHome = m; return this; }
        Builder leaderMark(Mark m) { leaderMark = m; return this; }
        Builder entersBases() { entersBases = true; return this; }
        Builder patrolPool() { patrolPool = true; return this; }
        /**
         * This is the only setter for tollMult, so a kind that does not freeze always has tollMult
         * 0.
         */
        Builder freezes(double toll) { freezes = true; tollMult = toll; return this; }
        Builder wiped(String key) { wipedEvent = key; return this; }
        Builder arrive(Step s) { onArrive = s; return this; }
        Builder whileThere(Step s) { whileThere = s; return this; }
        Builder onRoute(Step s) { onRoute = s; return this; }
        Builder onStep(Step s) { onStep = s; return this; }
        Builder precheck(Check c) { precheck = c; return this; }
        Builder hunts(Hunt h) { hunts = h; return this; }
        Builder defeat(Defeat d) { onDefeat = d; return this; }
        Builder dress(Dress d) { dress = d; return this; }
        Builder leave(Leave l) { leave = l; return this; }
        Builder bodyDeath(BodyDeath d) { bodyDeath = d; return this; }
        TripKind build() { return new TripKind(this); }
    }

    /** The policy for each kind:
     *  <ul>
     *    <li><b>PATROL</b> circuits, is in the patrol pool, freezes, and hunts
     *        ({@link Encounters}).</li>
     *    <li><b>CARAVAN</b> shuttles, leads with a trader mark, and on defeat
     *        loses its cargo and goes home.</li>
     *    <li><b>DRIFTER</b> wanders, enters bases and freezes.</li>
     *  </ul> */
    private static final Map<Agent.Kind, TripKind> TABLE = new EnumMap<>(Agent.Kind.class);
    static {
        // PATROL sets no stage callbacks. onArrive, whileThere, onDefeat, dress, leave and
        // bodyDeath stay null, and callers must null-check them.
        TABLE.put(Agent.Kind.PATROL, new Builder(Route.CIRCUIT, BehaviorRole.PATROL, (byte) 0)
                .patrolPool().freezes(0.6).hunts(Encounters::patrolHunts).build());
        // CARAVAN does not freeze (tollMult 0) and is not in the patrol pool, even though its
        // bodies use the PATROL role.
        TABLE.put(Agent.Kind.CARAVAN, new Builder(Route.SHUTTLE, BehaviorRole.PATROL, (byte) 1)
                .leaderMark(Mark.TRADER).wiped("alvidor.event.caravan.wiped")
                .arrive((lvl, s, a, now) -> Caravans.arrive(lvl, s, a))
                .whileThere(Caravans::visiting)
                .defeat(Encounters::loseCargoGoHome)
                .dress(Caravans::dress)
                .leave((lvl, a, units) -> Caravans.unloadPack(a, units))
                .bodyDeath(Caravans::bodyDied)
                .build());
        // DRIFTER has no hunts or defeat callback and no wiped event.
        TABLE.put(Agent.Kind.DRIFTER, new Builder(Route.WANDER, BehaviorRole.WANDERER, (byte) 3)
                .entersBases().freezes(0.4)
                .arrive(Drifters::arrive)
                .whileThere(Drifters::visiting)
                .dress(Drifters::dress)
                .leave(Drifters::pocket)
                .build());
    }

    /**
     * EnumMap.get returns null for a kind without an entry, so a new Agent kind must be put in
     * TABLE before anything looks it up.
     */
    public static TripKind of(Agent.Kind kind) { return TABLE.get(kind); }
    /**
     * Reads a.kind directly, so a null agent throws.
     */
    public static TripKind of(Agent a) { return TABLE.get(a.kind); }

    /** {@link #mapHome} once {@code a} is homeward, {@link #map} otherwise. */
    public byte mapKind(Agent a) { return a.homeward ? mapHome : map; }
}
