package com.alvidor.client.layer;

import com.alvidor.client.camera.FirstPersonBody;
import com.alvidor.client.gfx.SunShadows;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Recent blade positions for the swing-trail ribbon, stored relative to the entity's
 * interpolated position so the history moves with the body. Positions are taken from
 * the pose stack at item draw time and de-projected with the inverse view matrix.
 */
public final class WeaponTrailCapture {
    private WeaponTrailCapture() {}

    /** One sampled moment: hilt and tip, relative to the entity's position. */
    public record Point(Vec3 hilt, Vec3 tip, float time) {}

    private static final float LIFETIME = 0.15f;
    private static final double MIN_STEP = 0.05; // drop samples that barely moved
    private static final int MAX_POINTS = 24;

    /**
     * Keyed by entity id. A deque stays in the map after its samples expire; only clear and a
     * camera-mode change empty the map.
     */
    private static final Map<Integer, Deque<Point>> TRAILS = new HashMap<>();
    // Reused so capture doesn't allocate a matrix per blade.
    private static final Matrix4f INV_VIEW = new Matrix4f();
    private static Vec3 camPos = Vec3.f_82478_;
    private static boolean viewReady;
    /** Samples farther than this (squared) from the entity are discarded. */
    private static final double MAX_REACH_SQ = 16.0;

    /** Counts frames started with {@link #beginFrame}. */
    private static int frame;
    private static CameraType lastCamera;

    /** Begin a frame: the view transform for de-projecting samples. */
    public static void beginFrame(Matrix4f view, Vec3 cam) {
        // Trails captured under another camera mode don't carry over.
        CameraType type = Minecraft.m_91087_().f_91066_.m_92176_();
        // lastCamera starts null, so the first frame always clears.
        if (type != lastCamera) { TRAILS.clear(); lastCamera = type; }
        // Must run before any capture. viewReady is set only afterwards.
        INV_VIEW.set(view).invert();
        camPos = cam;
        viewReady = true;
        frame++;
    }

    /** The frame counter. */
    public static int frame() { return frame; }

    /** Seconds, wrapped small for float precision. */
    public static float now() {
        // Every 100000 seconds the value drops back toward zero.
        return (float) ((System.nanoTime() % 100_000_000_000_000L) / 1.0e9);
    }

    /** The entity's position interpolated by the current partial tick. */
    public static Vec3 origin(Entity e) {
        float pt = Minecraft.m_91087_().m_91296_();
        return new Vec3(Mth.m_14139_(pt, e.f_19790_, e.m_20185_()),
                Mth.m_14139_(pt, e.f_19791_, e.m_20186_()),
                Mth.m_14139_(pt, e.f_19792_, e.m_20189_()));
    }

    /**
     * Record one blade line from the current pose. Skipped during the shadow pass and
     * for the body seen through its own eyes.
     */
    public static void capture(PoseStack ps,
                               LivingEntity entity, ItemStack stack) {
        // Captures before the first beginFrame, or after clear, are ignored.
        if (!viewReady) return;
        if (SunShadows.inShadowPass()
                || FirstPersonBody.ownEyes(entity)) return;
        Matrix4f m = ps.m_85850_().m_252922_();
        Vec3 o = origin(entity);
        float[] b = ItemGrip.bladeLine(entity, stack);
        // Stored relative to the interpolated origin, so the trail follows the body.
        Vec3 hilt = toWorld(m, b[0], b[1], b[2]).m_82546_(o);
        Vec3 tip = toWorld(m, b[3], b[4], b[5]).m_82546_(o);
        // 16 squared means 4 blocks from the origin.
        if (tip.m_82556_() > MAX_REACH_SQ || hilt.m_82556_() > MAX_REACH_SQ) return;
        // A NaN pose matrix must not put non-finite points into the trail.
        if (!Double.isFinite(tip.f_82479_ + tip.f_82480_ + tip.f_82481_ + hilt.f_82479_ + hilt.f_82480_ + hilt.f_82481_)) return;
        Deque<Point> d = TRAILS.computeIfAbsent(entity.m_19879_(), id -> new ArrayDeque<>());
        // Only tip movement counts: a tip within 0.05 (0.0025 squared) of the last sample adds
        // nothing, however far the hilt moved.
        if (!d.isEmpty() && d.peekLast().tip().m_82557_(tip) < MIN_STEP * MIN_STEP) return;
        // Beyond 24 samples, the oldest is dropped.
        d.addLast(new Point(hilt, tip, now()));
        while (d.size() > MAX_POINTS) d.removeFirst();
    }

    private static Vec3 toWorld(Matrix4f m, float x, float y, float z) {
        Vector4f v = new Vector4f(x, y, z, 1.0f);
        v.mul(m);      // item space -> view space
        INV_VIEW.transform(v); // view space -> camera-relative world
        return new Vec3(v.x() + camPos.f_82479_, v.y() + camPos.f_82480_, v.z() + camPos.f_82481_);
    }

    /** The live trail, oldest sample first, or null when there is nothing to draw.
     * Expired samples are removed here. */
    public static List<Point> pointsOf(int entityId) {
        Deque<Point> d = TRAILS.get(entityId);
        if (d == null) return null;
        float t = now();
        // Expiry happens only on read. A sample older than 0.15 s is gone.
        d.removeIf(p -> t - p.time() > LIFETIME);
        if (d.size() < 2) return null; // a ribbon needs two points
        return new ArrayList<>(d);
    }

    /** Ids of the entities that have a trail. */
    public static Iterable<Integer> tracked() {
        // A copy, so callers may iterate while trails are added or cleared.
        return new ArrayList<>(TRAILS.keySet());
    }

    /** A sample's fade: one at birth down to zero at the lifetime. */
    public static float fade(Point p) {
        // A sample 0.06 s old gives 1 - 0.06 / 0.15 = 0.6.
        return 1f - (now() - p.time()) / LIFETIME;
    }

    /** Drops all trails and waits for the next frame's view. */
    public static void clear() {
        TRAILS.clear();
        viewReady = false;
    }
}
