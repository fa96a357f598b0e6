package com.alvidor.client.ui;

import com.alvidor.client.ClientKoPoseTracker;
import com.alvidor.client.ui.hud.HudHold;
import com.alvidor.combat.limb.LimbHealthData;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

/**
 * HUD state with three layers:
 *  - CALM:   nothing going on.
 *  - COMBAT: recently hurt, attacking or blocking.
 *  - HEAVY:  down, playing dead, bleeding or low on blood.
 */
public final class Hud {
    /** Combat layer holds this long after the last combat event. */
    private static final long COMBAT_MS = 8_000;

    private Hud() {}

    public enum State { CALM, COMBAT, HEAVY }

    private static State state = State.CALM;
    private static long lastCombat;

    /** Opacity of each layer, eased toward its target in frame(). Display only;
     *  logic reads {@link #state}. */
    private static float calmA = 1f, combatA = 0f, heavyA = 0f;
    private static long lastFrame;

    private static LimbHealthData limbs;

    public static State state() { return state; }
    public static LimbHealthData limbs() { return limbs; }

    public static void limbs(LimbHealthData l) { limbs = l; }

    /** Marks a combat event now. */
    public static void combat() { lastCombat = System.currentTimeMillis(); }

    /** Called once per client tick to keep {@link #state} current. */
    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        Player p = mc.f_91074_;
        if (p == null) return;

        // Being hurt, attacking or blocking counts as combat.
        if (p.f_20913_ > 0 || p.f_20916_ > 0 || p.m_21254_()) combat();

        // Taken before state is recomputed, so the end of combat can be detected below.
        boolean prevCombat = state != State.CALM;
        boolean down = ClientKoPoseTracker.isDown(p.m_20148_())
                || ClientKoPoseTracker.isPlayingDead(p.m_20148_());
        boolean bleeding = limbs != null
                && (limbs.getTotalBleedRate() > 0 || limbs.getBlood() < limbs.getMaxBlood() * 0.5f);

        // HEAVY outranks COMBAT. Going from COMBAT through HEAVY to CALM still flushes, since
        // prevCombat covers any non-CALM state.
        if (down || bleeding) state = State.HEAVY;
        else if (System.currentTimeMillis() - lastCombat < COMBAT_MS) state = State.COMBAT;
        else state = State.CALM;

        // Notifications held back during the fight are shown once it ends.
        if (prevCombat && state == State.CALM) Notify.flushDeferred();
    }

    /**
     * Animate the layer opacities once per rendered frame toward their target.
     */
    public static void frame() {
        long now = System.currentTimeMillis();
        // Clamped, so a stalled frame jumps to the target instead of overshooting it.
        float dt = lastFrame == 0 ? 1f : Math.min(1f, (now - lastFrame) / 200f);
        lastFrame = now;
        calmA  += ((state == State.CALM   ? 1f : 0f) - calmA)  * dt;
        combatA += ((state == State.COMBAT ? 1f : 0f) - combatA) * dt;
        heavyA += ((state == State.HEAVY  ? 1f : 0f) - heavyA) * dt;
    }

    /** 0..1 opacity of each layer. */
    public static float calm()  { return calmA;  }
    public static float fight() { return combatA; }
    public static float heavy() { return heavyA; }
    public static void clear() {
        // Opacities are not reset; they ease back toward CALM over the following frames.
        state = State.CALM; lastCombat = 0; limbs = null;
        HudHold.clear();
    }
}
