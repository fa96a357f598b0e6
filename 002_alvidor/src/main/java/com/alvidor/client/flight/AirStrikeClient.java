package com.alvidor.client.flight;

import com.alvidor.mount.CouchedLance;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

/** Air strike arm arc for a fall-flying entity: over ten ticks the main arm draws back,
 *  swings overhead, holds there, then returns to its pose. Outside a strike, a lowered
 *  lance is held up at the couch angle. */
public final class AirStrikeClient {
    private AirStrikeClient() {}

    /** entityId → levelTime the strike began; drives the draw→swing→hold→return arm arc. */
    private static final Map<Integer, Integer> START = new HashMap<>();

    /** Level time before which the local player can't strike again. */
    private static int localReady;

    /** Begin the strike arc for an entity. */
    public static void start(int entityId) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        // A second start for the same entity overwrites its begin time, so the arc restarts from
        // the wind-up.
        START.put(entityId, (int) level.m_46467_());
        // Past 256 entries the whole map is dropped, including strikes still in their ten ticks.
        if (START.size() > 256) START.clear();
    }

    /** Start the strike on the local player unless it is still cooling down.
     *  Returns whether it fired (so the caller can note it). */
    public static boolean local(LivingEntity me) {
        ClientLevel lvl = Minecraft.m_91087_().f_91073_;
        if (lvl == null) return false;
        int now = (int) lvl.m_46467_();
        // localReady starts at 0, so the first call fires whenever the level time is not negative.
        if (now < localReady && localReady - now <= 12) return false;       // 12-tick cooldown
        localReady = now + 12;
        start(me.m_19879_());
        return true;
    }

    /** Override the arm arc for a striking flier; otherwise hold a lowered lance up. */
    public static void pose(LivingEntity e, HumanoidModel<?> model) {
        if (!e.m_21255_()) return;
        ModelPart arm = e.m_5737_() == HumanoidArm.LEFT
                ? model.f_102812_ : model.f_102811_;
        float hx = e.m_5737_() == HumanoidArm.LEFT ? -1f : 1f;

        final float UP = -2.95f, DOWN = 0.55f;          // overhead, drawn back
        Integer start = START.get(e.m_19879_());
        float partial = Minecraft.m_91087_().m_91296_();
        // (elapsed ticks + partial) / 10, e.g. 3 ticks + 0.5 = 0.35, inside the swing. A missing
        // start gives -1, and a finished strike gives over 1; both take the branch below, and
        // finished entries stay in the map.
        float t = start == null ? -1f : ((e.m_9236_().m_46467_() - start) + partial) / 10f;  // 0..1 over the strike
        if (t < 0 || t > 1) {
            // not striking — a lowered lance is held up at the couch angle
            if (CouchedLance.lowered(e, false)) {
                arm.f_104203_ = -2.8f; arm.f_104204_ = 0f; arm.f_104205_ = -hx * 0.1f;
            }
            return;
        }
        // BASE is the angle the model already set for this frame, so wind-up and settle blend from
        // and back to that pose.
        final float BASE = arm.f_104203_;

        // draw back → swing overhead → hold → return to the pose
        float deg;
        // Phase limits in ticks: wind-up 0–3, swing 3–4.2, hold 4.2–7, settle 7–10. ease is a
        // smoothstep, e.g. ease(0.25) = 0.156.
        if (t < 0.30f) deg = lerp(BASE, DOWN, ease(t / 0.30f));             // the wind-up
        else if (t < 0.42f) deg = lerp(DOWN, UP, ease((t - 0.30f) / 0.12f)); // the swing
        else if (t < 0.70f) deg = UP;                                         // hold overhead
        else deg = lerp(UP, BASE, ease((t - 0.70f) / 0.30f));             // settle
        arm.f_104203_ = deg; arm.f_104204_ = 0f; arm.f_104205_ = -hx * 0.12f;
    }

    private static float ease(float t) { t = Mth.m_14036_(t, 0f, 1f); return t * t * (3f - 2f * t); }
    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }
}
