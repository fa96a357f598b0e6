package com.alvidor.client.event;

import com.alvidor.client.ClientStamina;
import com.alvidor.client.ClientTicks;
import com.alvidor.client.anim.KenshiAnimEngine;
import com.alvidor.client.camera.CombatLockOn;
import com.alvidor.client.flight.AirStrikeClient;
import com.alvidor.combat.BodyRules;
import com.alvidor.combat.Stamina;
import com.alvidor.combat.swing.AttackDir;
import com.alvidor.combat.swing.AttackMove;
import com.alvidor.combat.swing.AttackMoves;
import com.alvidor.combat.swing.BlockDefence;
import com.alvidor.mount.AirStrike;
import com.alvidor.network.AirStrikePacket;
import com.alvidor.network.AttackChargePacket;
import com.alvidor.network.KenshiPackets;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side gate that turns attack presses into hold-to-charge swings. All timers are tick
 * numbers compared with ClientTicks.now(). Any timer at or below now means that state is over.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientAttackGate {
    private ClientAttackGate() {}

    /**
     * Tick until which attack input is locked. lockFor only ever extends it, but a release sets it
     * outright to the rest of the move.
     */
    private static int lockedUntil;
    /** While > now a stun (knockdown) suppresses combat input. */
    private static int stunnedUntil;
    /** Until this tick the local player shows the armed combat pose. */
    private static int combatSwingUntil;
    /** Tick from which the next shield bash may fire. */
    private static int bashReady;

    /** While > now the sword-draw animation plays (input locked like a swing). */
    private static int drawUntil;

    /** A press landing at most this many ticks before the lock ends is
     *  buffered and fired on unlock; earlier presses are dropped. */
    private static final int BUFFER_TICKS = 6;

    /** Suppress attack input for {@code ticks} past now (extends any running
     *  stun). Ignored without a local player. */
    public static void stun(int ticks) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null) return;
        // Math.max keeps a shorter stun from cutting a longer one short. For example, with a stun
        // until tick 100, calling stun(5) at tick 90 leaves it at 100.
        stunnedUntil = Math.max(stunnedUntil, ClientTicks.now() + ticks);
    }

    /** Start a sword-draw: the draw animation plays for {@code ticks} and the
     *  player's input/attacks stay locked for that long, like a short swing. */
    public static void drawFor(int ticks) {
        // The draw end is overwritten, while the lock below is only extended, so a draw never
        // shortens a running swing lock.
        drawUntil = ClientTicks.now() + ticks;
        lockFor(ticks);
    }

    /** True while the sword-draw animation should play (overrides locomotion). */
    public static boolean isDrawing() { return ClientTicks.now() < drawUntil; }

    /** Extend the animation/input lock by {@code ticks} past now. */
    public static void lockFor(int ticks) {
        lockedUntil = Math.max(lockedUntil, ClientTicks.now() + ticks);
    }

    /** True while a stun/knockdown LOCK is active (input suppressed). */
    public static boolean isStunned() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // With no player this is false even if stunnedUntil lies ahead.
        return p != null && ClientTicks.now() < stunnedUntil;
    }

    /** Armed combat pose: always for other entities; for the local player only
     *  within the short window right after a swing starts or releases. */
    public static boolean isCombatSwing(LivingEntity e) {
        Minecraft mc = Minecraft.m_91087_();
        if (e != mc.f_91074_) return true;
        // The check is inclusive, so combatSwingUntil = now + 2 keeps the pose for this tick and
        // two more.
        return mc.f_91074_ != null && ClientTicks.now() <= combatSwingUntil;
    }

    // ---- Charge state (hold-to-charge): pressing attack starts a charge on the
    // move for the current aim; letting go of the key releases it, while a menu,
    // a guard or losing the weapon cancels it. The server is told of each step.

    private static int bufferedAt = -1;
    /**
     * bufferedAt holds the tick a locked press was buffered, or -1 when none is pending.
     */
    private static boolean charging;
    /** The move being charged (its dir/timing/anim drive everything). */
    @Nullable private static AttackMove chargeMove;
    /** Tick the charge began. */
    private static int chargeStart;

    /** Fire a press that landed during the window, if still valid. */
    private static void fireBuffered(Minecraft mc, LocalPlayer p, int now) {
        // A press is buffered only if the lock ends within BUFFER_TICKS (6). The 8-tick expiry
        // leaves 2 ticks of slack. If a stun extends the lock further, the press is dropped.
        if (now - bufferedAt > 8 || mc.f_91080_ != null || ClientBlockInput.isGuarding()
                || mc.f_91066_.f_92095_.m_90857_()) {
            bufferedAt = -1;
            return;
        }
        // Still locked: keep the buffer and retry next tick.
        if (now < lockedUntil || now < stunnedUntil) return;
        // From here the buffered press is used up once, even if the checks below stop the swing.
        bufferedAt = -1;
        if (!BodyRules.canUseSwingCombat(p)
                || !AttackMoves.canAttackWith(p, p.m_21205_())) return;
        // Stamina is checked again at fire time because the pool may have changed while the press
        // waited.
        float cost = Stamina.swingCost(p, p.m_21205_());
        if (ClientStamina.current() < cost) return;
        begin(p, now, cost);
    }

    /** Shared charge-start: resolve the move for the held aim, start the local
     *  swing pose, predict the stamina spend and send the server the charge.
     *  Returns silently (no state change) if the move can't resolve. */
    private static void begin(LocalPlayer p, int now, float cost) {
        AttackDir dir = AttackMoves.usableDir(p, p.m_21205_(),
                ClientAttackDirection.current());
        AttackMove move = dir == null ? null
                : KenshiAnimEngine.beginLocalAttack(p, dir);
        if (move == null) return;
        // Stamina is spent only once a move resolved, so a start that fails costs nothing.
        ClientStamina.predictSpend(cost);
        charging = true;
        chargeMove = move;
        chargeStart = now;
        combatSwingUntil = now + 2;
        CombatLockOn.noteCombat();
        // Charge packet codes sent from this class: 0 start, 1 release, 2 cancel, 4 redirect, 5
        // shield bash.
        KenshiPackets.CHANNEL.sendToServer(
                new AttackChargePacket((byte) 0, move.dir));
    }

    /** The server released the charge: end it locally, run the local hit-sync
     *  and lock input until the rest of the move has played out. */
    public static void serverReleased() {
        // A local release already cleared charging, so a server release arriving after it does
        // nothing.
        if (!charging || chargeMove == null) return;
        int now = ClientTicks.now();
        charging = false;
        if (Minecraft.m_91087_().f_91074_ != null) {
            ClientSwingHits.released(Minecraft.m_91087_().f_91074_,
                    chargeMove, now - chargeStart);
        }
        // Example with totalTicks 20 and holdTick 8: released after 5 ticks, the lock runs 15
        // more. Held 12, min(12, 8) = 8, so it runs 12 more. Holding past the hold tick never
        // shortens the rest.
        lockedUntil = now + chargeMove.totalTicks
                - Math.min(now - chargeStart, chargeMove.holdTick);
    }

    /** The server cancelled the charge: drop it and its pending local hits. */
    public static void serverCancelled() {
        charging = false;
        ClientSwingHits.cancelled();
        chargeMove = null;
    }

    /** Is a charge active right now (for callers that branch on it)? */
    public static boolean isCharging() { return charging; }

    /** The charged move's dir, or null if not charging. */
    @Nullable public static AttackDir chargeDir() {
        return charging && chargeMove != null ? chargeMove.dir : null;
    }

    /** Seconds held past the move's hold tick; 0 while still winding up or
     *  when not charging. */
    public static float heldSeconds() {
        if (!charging || chargeMove == null) return 0;
        int t = ClientTicks.now() - chargeStart - chargeMove.holdTick;
        // 20 ticks per second, so 30 ticks past the hold tick gives 1.5.
        return Math.max(0, t) / 20.0F;
    }

    @SubscribeEvent
    public static void onAttackKey(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isAttack()) return;
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null) return;

        // Looking at a block, the click stays vanilla (mining) when a block is
        // already being broken, the held item is a dual-use tool, the hand is
        // empty, or the held item can't attack.
        Minecraft mc = Minecraft.m_91087_();
        boolean lookingAtBlock = mc.f_91077_ != null
                && mc.f_91077_.m_6662_() == HitResult.Type.BLOCK;
        if (lookingAtBlock && mc.f_91072_ != null
                && mc.f_91072_.m_105296_()) return;
        if (lookingAtBlock && AttackMoves.isDualUseTool(p.m_21205_())) return;
        if (lookingAtBlock && p.m_21205_().m_41619_()) return; // fists: dig
        if (lookingAtBlock && !AttackMoves.canAttackWith(p, p.m_21205_())) {
            return;
        }

        // Raised shield + attack → shield bash, independent of the attack timers.
        // Always consume the key so no stray block-break/use fires off the shield.
        if (p.m_21254_()
                && BlockDefence.guardOf(p) == BlockDefence.Guard.SHIELD) {
            event.setSwingHand(false);
            event.setCanceled(true);
            int t = ClientTicks.now();
            if (t >= bashReady) { // consume the key, but throttle the bash itself
                // The bash fires at most once per 24 ticks. Presses in between are still
                // swallowed.
                bashReady = t + 24;
                KenshiAnimEngine.onShieldBash(p);
                KenshiPackets.CHANNEL.sendToServer(new AttackChargePacket((byte) 5));
            }
            return;
        }

        // Air strike: when one is possible, the attack fires it instead of a
        // melee swing.
        if (AirStrike.can(p)) {
            // The hand swing is kept but the vanilla attack is cancelled. The packet is sent only
            // when the local strike starts.
            event.setSwingHand(true);
            event.setCanceled(true);
            if (AirStrikeClient.local(p)) {
                KenshiPackets.CHANNEL.sendToServer(new AirStrikePacket());
            }
            return;
        }

        // Swing combat not possible right now: leave the key to vanilla.
        if (!BodyRules.canUseSwingCombat(p)) return;

        // Stamina gate: if the swing costs more than the pool, block the
        // attack entirely. Consume the key so it doesn't fall through to
        // Minecraft block-breaking.
        float cost = Stamina.swingCost(p, p.m_21205_());
        if (ClientStamina.current() < cost) {
            event.setSwingHand(false);
            event.setCanceled(true);
            return;
        }

        // Nothing attackable in hand: not a swing, leave the key to vanilla.
        if (!AttackMoves.canAttackWith(p, p.m_21205_())) return;
        // Held-to-charge: NEVER run the vanilla attack on the click — every
        // swing starts a charge.
        event.setSwingHand(false);
        event.setCanceled(true);
        // A press during a charge is swallowed; it never starts a second charge.
        if (charging) return;
        int now = ClientTicks.now();
        if (now < lockedUntil || now < stunnedUntil) {
            // Locked or stunned: swallow the press, and buffer it if the lock
            // ends within the buffer window; otherwise drop it.
            event.setSwingHand(false);
            event.setCanceled(true);
            int until = Math.max(lockedUntil, stunnedUntil);
            // Example: the lock ends at 110. A press at 105 (5 ≤ 6) is buffered; one at 102 (8) is
            // dropped. A newer buffered press replaces the older one.
            if (until - now <= BUFFER_TICKS) bufferedAt = now;
            return;
        }
        begin(p, now, cost);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        int now = ClientTicks.now();

        // Fire a buffered press as soon as the window opens.
        if (!charging && bufferedAt >= 0 && p != null) fireBuffered(mc, p, now);

        if (!charging) return;
        // A guard or the use key held ends the charge.
        boolean block = ClientBlockInput.isGuarding() || mc.f_91066_.f_92095_.m_90857_();

        // While the attack key is HELD, follow the player's aim: if it now
        // points to another usable swing, switch the charge to that move. Only
        // within the first few ticks of the charge.
        if (p != null && mc.f_91080_ == null && !block
                && chargeMove != null && AttackMoves.canAttackWith(p, p.m_21205_())) {
            if (mc.f_91066_.f_92096_.m_90857_()) {
                AttackDir want = ClientAttackDirection.current();
                // Redirects only within 3 ticks of the charge start. chargeStart is not reset, so
                // hold timing still counts from the first press.
                if (want != chargeMove.dir && now - chargeStart <= 3) {
                    AttackMove move = AttackMoves.moveFor(p, p.m_21205_(), want);
                    if (move != null) {
                        chargeMove = move;
                        KenshiAnimEngine.redirectAttack(p, move);
                        KenshiPackets.CHANNEL.sendToServer(
                                new AttackChargePacket((byte) 4, want));
                    }
                }
                return; // still charging
            }

            // Key let go: release the charge.
            charging = false;
            KenshiAnimEngine.releaseAttack(p);
            ClientSwingHits.released(p, chargeMove, now - chargeStart);
            KenshiPackets.CHANNEL.sendToServer(
                    new AttackChargePacket((byte) 1));
            // Lock input for the rest of the move; the part of the wind-up
            // already held counts toward it.
            lockedUntil = now + chargeMove.totalTicks
                    - Math.min(now - chargeStart, chargeMove.holdTick);
            combatSwingUntil = now + 2;
            return;
        }

        // Opened a menu / raised a guard / no attackable item / no player:
        // cancel the charge; no swing.
        charging = false;
        if (p != null) {
            KenshiAnimEngine.cancelAttack(p); // fade the wind-up pose off arms + body now
            KenshiPackets.CHANNEL.sendToServer(
                    new AttackChargePacket((byte) 2));
        }
        // A short 4-tick lock after a cancel, so the next press can't restart a charge on the same
        // tick.
        lockedUntil = now + 4;
    }
}
