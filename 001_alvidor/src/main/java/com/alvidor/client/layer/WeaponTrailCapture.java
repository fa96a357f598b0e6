package com.alvidor.client.layer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Slash-trail sampler. Captures the weapon's hilt → tip segment in WORLD
 * space once per frame by transforming through the inverted view matrix;
 * the sword layer stamps a segment after it draws.
 */
public final class WeaponTrailCapture {
    private WeaponTrailCapture() {}

    /** Frames a slash point stays drawn — the fade length in frames. */
    private static final int LIFETIME = 6;
    // Hard cap on stored points per entity.
    private static final int MAX_POINTS = 24;

    /** A hilt→tip segment in world space plus the frame it was stamped. */
    public record Point(Vec3 hilt, Vec3 tip, int frame) {}

    /**
     * Keyed by entity id; only clear() removes entries, and pruning in pointsOf() can leave an
     * empty deque behind.
     */
    private static final Map<Integer, Deque<Point>> TRAILS = new HashMap<>();

    private static final Matrix4f INV_VIEW = new Matrix4f();
    private static Vec3 camPos = Vec3.f_82478_;
    private static boolean viewReady;
    private static int frame;

    /** Arm the sampler for this frame's view matrix and camera position. */
    public static void beginFrame(Matrix4f view, Vec3 cam) {
        // The inverse maps view space back to camera-relative world space; toWorld adds camPos to
        // make it absolute.
        INV_VIEW.set(view).invert();
        camPos = cam;
        viewReady = true;
        frame++;
    }

    /** This render's frame id. */
    public static int frame() { return frame; }

    /** Stamp this entity's current hilt→tip segment; call after the weapon model rendered. */
    public static void capture(PoseStack ps, LivingEntity entity) {
        // Nothing is stamped before the first beginFrame() or after clear().
        if (!viewReady) return;
        Matrix4f m = ps.m_85850_().m_252922_();
        Vec3 hilt = toWorld(m, 0.15f, 0.15f, 0.5f); // hilt end in item model space
        Vec3 tip  = toWorld(m, 0.95f, 0.95f, 0.5f); // tip end in item model space

        Deque<Point> d = TRAILS.computeIfAbsent(entity.m_19879_(), id -> new ArrayDeque<>());
        // A second render of the same entity in one frame is dropped so the trail is not doubled.
        if (!d.isEmpty() && d.peekLast().frame() == frame) return; // once per frame
        d.addLast(new Point(hilt, tip, frame));
        while (d.size() > MAX_POINTS) d.removeFirst(); // cheap cap; pointsOf() prunes by age
    }

    private static Vec3 toWorld(Matrix4f m, float x, float y, float z) {
        Vector4f v = new Vector4f(x, y, z, 1f);
        v.mul(m);
        INV_VIEW.transform(v);
        return new Vec3(v.x() + camPos.f_82479_, v.y() + camPos.f_82480_, v.z() + camPos.f_82481_);
    }

    /** Fresh (≤ LIFETIME frames old) hilt→tip points for an entity, oldest first; null if short. */
    public static List<Point> pointsOf(int entityId) {
        Deque<Point> d = TRAILS.get(entityId);
        if (d == null) return null;
        // Example: at frame 10 a point from frame 4 (age 6) stays and one from frame 3 (age 7)
        // goes.
        d.removeIf(p -> frame - p.frame() > LIFETIME); // prune by age
        return d.size() >= 2 ? new ArrayList<>(d) : null;
    }

    /** Snapshot of the entity ids with stored trail points. */
    public static Iterable<Integer> tracked() { return new ArrayList<>(TRAILS.keySet()); }

    /** 1 = fresh, 0 = about to vanish — a linear fade down the whole trail. */
    public static float fade(Point p) {
        // Age 0 gives 1, age 3 gives 0.5, age 6 gives 0; the result is not clamped, so points
        // older than LIFETIME would go negative.
        return 1f - (frame - p.frame()) / (float) LIFETIME;
    }

    /** Drops all trails and disarms the sampler until the next frame begins. */
    public static void clear() {
        TRAILS.clear();
        viewReady = false;
    }
}
