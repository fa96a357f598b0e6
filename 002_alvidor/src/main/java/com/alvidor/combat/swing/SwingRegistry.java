package com.alvidor.combat.swing;

import com.alvidor.combat.BodyRules;
import com.alvidor.combat.Stamina;
import com.alvidor.diag.BattleTally;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.network.AttackPhasePacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.sound.KenshiVoice;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PacketDistributor;

/**
 * Per-level record of the attack moves currently being played, keyed by the attacker's entity id;
 * advanced by {@link SwingEvents#onLevelTick} each server tick. Players can also hold a swing in a
 * CHARGE state until it is released, redirected or cancelled.
 */
public final class SwingRegistry {
    // Weak per level so an unloaded level can be GC'd along with its swing state.
    private static final WeakHashMap<Level, SwingRegistry> INSTANCES =
            new WeakHashMap<>();
    /** The per-level instance — created on first use. */
    public static SwingRegistry get(Level level) {
        // The keys are weak, so each level instance gets exactly one registry, which goes away
        // with the level.
        return INSTANCES.computeIfAbsent(level, l -> new SwingRegistry());
    }

    public static final boolean REQUIRE_AIM = true;
    /** Players' swings are not filtered by which side of the target they hit. */
    public static final boolean PLAYER_NO_SIDE_FILTER = true;

    private SwingRegistry() {}

    /**
     * Keys are entity ids. At most one swing exists per attacker, which start enforces through
     * isBusy.
     */
    private final Map<Integer, ActiveSwing> active = new HashMap<>();
    final LagComp lag = new LagComp();
    /** Chance that a mob yells when it starts a swing. */
    private static final float YELL_CHANCE = 0.3F;
    /** Ticks before a busy swing ends within which a new press is queued; also how long a queued press lives. */
    private static final int QUEUE_TICKS = 10;

    /** The move currently being performed (or charging) by this entity, ticks elapsed written to {@code tickOut[0]}. Null if idle. */
    @Nullable
    public AttackMove activeMove(LivingEntity e, float[] tickOut) {
        ActiveSwing s = active.get(e.m_19879_());
        if (s == null) return null;
        tickOut[0] = s.tick();
        return s.move();
    }

    /** True while {@code e} has an active swing. */
    public boolean isBusy(LivingEntity e) {
        return active.containsKey(e.m_19879_());
    }

    /** True while {@code e} is mid-swing in the CHARGE phase (paused, awaiting release/redirect). */
    public boolean isCharging(LivingEntity e) {
        ActiveSwing s = active.get(e.m_19879_());
        return s != null && s.charging();
    }

    /** Ticks until {@code e}'s active swing reaches its damage frame, or -1 when nothing is in flight. */
    public int ticksUntilHit(LivingEntity e) {
        ActiveSwing s = active.get(e.m_19879_());
        return s == null ? -1 : s.ticksUntilHit();
    }

    /** Cancel any active swing. No broadcast. */
    public void cancel(LivingEntity e) {
        ActiveSwing s = active.get(e.m_19879_());
        if (s != null) s.cancel();
    }

    /** Cancel a swing that hasn't struck yet and tell the entity and its trackers (phase 2). */
    public void interrupt(LivingEntity e) {
        ActiveSwing s = active.get(e.m_19879_());
        // Once a swing has struck, it is committed and interrupt does nothing.
        if (s == null || !s.beforeStrike()) return;
        s.cancel();
        // cancel() alone sends nothing. Here the attacker's own client and its trackers get phase
        // 2.
        KenshiPackets.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> e),
                new AttackPhasePacket(e.m_19879_(), (byte) 2, ""));
    }

    /** Incoming-strike direction for a blocker: the running swing's move direction; null if no swing. */
    @Nullable
    public AttackDir incomingDir(LivingEntity e) {
        ActiveSwing s = active.get(e.m_19879_());
        return s == null ? null : s.move().dir;
    }

    /**
     * Try to start an attack move from the attacker's current held weapon. Looks up the move for the weapon + direction, drains stamina,
     * picks the victim (player ray-pick or the given intended mob), and registers the active swing. Returns the chosen move, or null if the swing can't start
     * (already swinging, stunned, undrawn weapon, no move defined, or too winded).
     */
    @Nullable
    public AttackMove start(LivingEntity attacker, @Nullable LivingEntity intended, AttackDir dir) {
        return start(attacker, intended, 1.0f, dir);
    }

    /** Same, with {@code bonusMult} passed on to the swing. */
    @Nullable
    public AttackMove start(LivingEntity attacker, @Nullable LivingEntity intended, float bonusMult, AttackDir dir) {
        if (!(attacker.m_9236_() instanceof ServerLevel)) return null;
        // There is one swing per attacker. A second start while busy is refused, not queued; only
        // startCharge queues.
        if (isBusy(attacker) || !attacker.m_6084_()) return null;         // no chained swing — you wait
        if (BlockDefence.isStunned(attacker)) return null;
        // A swing can't start unless the weapon is drawn.
        if (!WeaponDraw.ready(attacker)) return null;
        if (!canSwing(attacker)) return null;
        if (!BodyRules.canUseSwingCombat(attacker)) return null;
        // Too winded to swing → no swing.
        if (! Stamina.canSwing(attacker, attacker.m_21205_())) return null;
        // Held weapon + requested dir → the usable dir, then its move; null means no swing.
        AttackDir usable = AttackMoves.usableDir(attacker, attacker.m_21205_(), dir);
        AttackMove move = usable == null ? null
            : AttackMoves.moveFor(attacker, attacker.m_21205_(), usable);
        if (move == null) return null;
        // Stamina is paid only AFTER every start gate passed.
        Stamina.spendSwing(attacker, attacker.m_21205_());
        // The aim is picked after stamina is paid. A null aim still starts the swing, and for mobs
        // it becomes side "-".
        LivingEntity aim = intended != null ? intended
                : SwingTargeting.rayPick(attacker, WeaponLength.reach(attacker, attacker.m_21205_()));
        // Players hit everyone (no side filter); mobs carry the side of their aimed target.
        boolean noFilter = attacker instanceof Player;
        String side = sideOf(attacker, aim);
        // Mobs pick a random attack variant per swing start.
        if (attacker instanceof KenshiMobBase km)
            km.setAttackVariant((byte) km.m_217043_().m_188503_(5));
        boolean shout = !(attacker instanceof Player);
        if (shout) attacker.m_6674_(InteractionHand.MAIN_HAND);
        // Mobs sometimes yell when starting a swing.
        if (shout) {
            float r = attacker.m_217043_().m_188501_();
            if (r < YELL_CHANCE) {
                SoundEvent yell = KenshiVoice.of(attacker, KenshiVoice.Kind.ATTACK);
                if (yell != null) attacker.m_5496_(yell, 1.0f, attacker.m_6100_());
            }
        }
        // Mob swing start is broadcast to trackers with the move's clip (phase 3).
        if (shout) broadcastPhase(attacker, (byte) 3, move.clip);
        if (SwingDebug.on()) {
            SwingDebug.origin(attacker.m_146892_());
            // with no intended target, draw the look ray out to the move's reach
            if (intended == null)
                SwingDebug.seg(
                    attacker.m_146892_(),
                    attacker.m_146892_().m_82549_(attacker.m_20154_().m_82490_(move.reach)), (byte) 4);
        }
        boolean charge = attacker instanceof Player && !noFilter;
        ActiveSwing swing = new ActiveSwing(attacker, move, side, bonusMult, charge);
        BattleTally.swing(attacker);
        swing.setHitEveryone(noFilter);
        swing.aimAt(aim);
        // This never overwrites an existing swing, because isBusy already refused a busy attacker.
        active.put(attacker.m_19879_(), swing);
        return move;
    }

    /** The side key of {@code aim} for a mob attacker; "-" when there's no aimed target, null for players. */
    @Nullable
    private static String sideOf(LivingEntity attacker, @Nullable LivingEntity aim) {
        // Players skip the side test entirely (they hit everyone).
        if (attacker instanceof Player) return null;
        return aim != null ? SwingTargeting.sideKey(aim) : SwingTargeting.NO_SIDE;
    }

    // --- Directional (charged attack) input — server-authoritative. Press starts and holds the
    // charge, redirect changes direction early in the windup, release swings, cancel bails.
    // --------------------------------------------------------------------------------------------

    /** A press that arrived while the previous swing was close to its end; bounded by QUEUE_TICKS
     *  so a stale queue can't fire a move long after. */
    private static final class Queued {
        AttackDir dir;
        boolean released;   // release came in while queued
        long at;
    }
    /**
     * There is at most one queued press per player; a newer press replaces the older.
     */
    private final Map<Integer, Queued> queued = new HashMap<>();
    /** Ticks into a charging swing during which it can still be redirected. */
    public static final int REDIRECT_TICKS = 3;

    /** Press (server). Starts a charging swing, or queues the input when the current swing is within QUEUE_TICKS of its end. */
    public void startCharge(ServerPlayer p, AttackDir dir) {
        ActiveSwing busy = active.get(p.m_19879_());
        // A press is queued only against a non-charging swing with at most QUEUE_TICKS left. For
        // example, totalTicks 30 at tick 22 leaves 8, so the press is queued. At tick 15, 15
        // remain, so the press falls through to start, which refuses because the player is busy.
        if (busy != null && !busy.charging()
                && busy.move().totalTicks - busy.tick() <= QUEUE_TICKS) {
            Queued q = new Queued(); q.dir = dir; q.at = p.m_9236_().m_46467_();
            queued.put(p.m_19879_(), q);
            return;
        }
        AttackMove move = start(p, null, 1.0f, dir);          // enforces every start gate (busy, drawn, …)
        if (move == null) return;                          // couldn't start → nothing to broadcast/hold
        ActiveSwing s = active.get(p.m_19879_());
        // start builds the swing uncharged, so the hold is set here, after start has registered
        // it.
        if (s != null) s.setCharging(true);                // hold the swing until release
        broadcastPhase(p, (byte) 0, move.clip);
    }

    /** Redirects a charging swing in its first REDIRECT_TICKS ticks, or re-aims a queued press. */
    public void redirect(ServerPlayer p, AttackDir dir) {
        Queued q = queued.get(p.m_19879_());
        if (q != null) { q.dir = dir; return; }             // re-aims the queued strike
        ActiveSwing s = active.get(p.m_19879_());
        if (s == null || !s.charging()) return;
        // A redirect is allowed only while tick is at most REDIRECT_TICKS (ticks 0 to 3) and only
        // to a different direction.
        if (s.tick() > SwingRegistry.REDIRECT_TICKS || s.move().dir == dir) return;
        // Stamina is not spent again and the start checks are not rerun; only a missing move stops
        // the redirect.
        AttackMove move = AttackMoves.moveFor(p, p.m_21205_(), dir);
        if (move == null) return;
        ActiveSwing swing = new ActiveSwing(p, move, null, 1.0f, false);
        swing.setHitEveryone(true);                        // players are not side-filtered
        swing.setCharging(true);
        swing.continueFrom(s);                             // carry state over from the replaced swing
        // The new swing replaces the old one under the same key, so the old swing is simply
        // dropped.
        active.put(p.m_19879_(), swing);
        broadcastPhase(p, (byte) 0, move.clip);
    }

    /** Release (server): lets the charging swing run, aimed at whatever the player looks at now.
     *  A release while the press is still queued is remembered and applied when it starts. */
    public void release(ServerPlayer p) {
        Queued q = queued.get(p.m_19879_());
        // The flag is applied by startQueued right after the queued press starts.
        if (q != null) { q.released = true; return; }       // released before the queued swing started
        ActiveSwing s = active.get(p.m_19879_());
        if (s == null || !s.charging()) return;             // nothing charging: nothing happens
        LivingEntity aim = SwingTargeting.rayPick(p, WeaponLength.reach(p, p.m_21205_()));
        // sideOf returns null for players, so the released swing carries no side.
        s.release(p, sideOf(p, aim));
        s.aimAt(aim);
        // Phase 1 also goes to the player's own client, unlike the phases sent by broadcastPhase.
        KenshiPackets.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> p),
            new AttackPhasePacket(p.m_19879_(), (byte) 1, ""));
    }

    /** Cancel (server). Drops a queued press, or bails out of a swing before it strikes. */
    public void cancelCharge(ServerPlayer p) {
        if (queued.remove(p.m_19879_()) != null) return;    // player changed their mind
        ActiveSwing s = active.get(p.m_19879_());
        if (s == null || !s.beforeStrike()) return;    // past the strike: committed
        // The swing is removed outright, without cancel(). It never reaches finished, so it cannot
        // be claimed late.
        active.remove(p.m_19879_());
        broadcastPhase(p, (byte) 2, "");
    }

    private static void broadcastPhase(LivingEntity e, byte phase, String clip) {
        // TRACKING_ENTITY leaves out the entity itself, so the acting player's own client does not
        // receive phases 0 and 3 from here.
        KenshiPackets.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> e),
            // append the per-weapon swing speed so tracking clients play the clip at the server's pace
            new AttackPhasePacket(e.m_19879_(), phase, clip, AttackMoves.swingSpeed(e, e.m_21205_())));
    }

    /** Body-level swing gate, delegated to {@link BodyRules#canSwing}. */
    private static boolean canSwing(LivingEntity e) {
        return BodyRules.canSwing(e);
    }

    // --------------------------------------------------------------------------------------------
    //  CLAIM — a player's hit claim against a victim, checked by the player's active swing.
    // --------------------------------------------------------------------------------------------

    /** Checks a player's claim to have hit {@code victim} against the player's active swing, or the
     *  recently finished one when none is active. False when there is no such swing. */
    public boolean claim(ServerPlayer p, LivingEntity victim, int window, double viewTick) {
        ActiveSwing s = active.get(p.m_19879_());
        // A claim that arrives after the swing retired is checked against the kept swing until
        // FINISHED_KEEP_TICKS have passed.
        if (s == null) s = finished.get(p.m_19879_());   // a just-finished swing can still be claimed
        return s != null && p.m_9236_() instanceof ServerLevel sl && s.claim(sl, p, victim, window, viewTick);
    }

    private void startQueued(ServerLevel level, long now) {
        Iterator<Map.Entry<Integer, Queued>> it = queued.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Queued> en = it.next();
            Queued q = en.getValue();
            // The press keeps waiting while its owner is still swinging and it is no older than
            // QUEUE_TICKS. For example, a press queued at tick 100 is dropped at tick 111 even if
            // the owner is still busy.
            if (active.containsKey(en.getKey()) && now - q.at <= QUEUE_TICKS) continue;
            it.remove();                                    // fires now, or expired — stale never fires
            // An expired press whose owner is still busy is dropped, as is a press whose id no
            // longer resolves to a ServerPlayer.
            if (active.containsKey(en.getKey())
                    || !(level.m_6815_(en.getKey()) instanceof ServerPlayer p)) continue;
            // The entry was removed first because release checks queued before anything else and
            // would only set the flag again. startCharge reruns every start check, so it may still
            // refuse the press.
            startCharge(p, q.dir);
            if (q.released) release(p);                    // release came in while queued
        }
    }

    /** Keep a FINISHED player swing this many ticks so late claims still find it. */
    private static final int FINISHED_KEEP_TICKS = 12;
    /** Completed player swings, retained for {@link #FINISHED_KEEP_TICKS} after {@link ActiveSwing#advance}
     *  returned false. Keyed by attacker id; {@link #claim} checks {@link #active} first, then this. */
    private final Map<Integer, ActiveSwing> finished = new HashMap<>();
    /** Tick each {@link #finished} entry completed — for expiry (map has no timestamp). */
    private final Map<Integer, Long> finishedAt = new HashMap<>();

    /**
     * Advance all active swings for {@code level}, retire the finished ones, start queued presses
     * whose previous swing has ended (or drop them once expired), then flush debug output.
     * Called from {@link SwingEvents#onLevelTick} for every ServerLevel.
     */
    public void tick(ServerLevel level) {
        long now = level.m_46467_();
        // drop retained swings past their grace window
        if (!finishedAt.isEmpty())
            finishedAt.entrySet().removeIf(en -> {
                boolean old = now - en.getValue() > FINISHED_KEEP_TICKS;
                if (old) finished.remove(en.getKey());
                return old;
            });
        Iterator<Map.Entry<Integer, ActiveSwing>> it = active.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, ActiveSwing> e = it.next();
            if (e.getValue().advance(level)) continue;                  // still running
            // Finished this tick: keep players' swings around for late claims.
            if (level.m_6815_(e.getKey()) instanceof ServerPlayer) {
                finished.put(e.getKey(), e.getValue());
                finishedAt.put(e.getKey(), now);
            }
            if (SwingDebug.on()
                && level.m_6815_(e.getKey()) instanceof LivingEntity le)
                SwingDebug.note(le, e.getValue().debugSummary());
            // The swing is removed through the iterator because the map is being iterated.
            it.remove();
        }
        // Start the inputs that queued behind a busy swing; stale ones expire instead of firing.
        if (!queued.isEmpty()) startQueued(level, now);
        SwingDebug.flush(level);
    }
}
