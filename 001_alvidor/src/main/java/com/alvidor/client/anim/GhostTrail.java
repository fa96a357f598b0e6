/*
 * Keeps, for each entity id, a short queue of copies of its pose and placement, the oldest first.
 * Each tick drops copies older than LIFETIME and, while active, adds one at an interval that
 * shrinks with speed. of() hands the renderer a copy of the queue. Both maps are static and keyed
 * only by id, so clear() is needed to drop every entity's trail at once.
 */
package com.alvidor.client.anim;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

public final class GhostTrail {
    public static final class Ghost {

        public final double x, y, z;

        public final float bodyRot, headRot, headPitch;

        public final AnimPose pose = new AnimPose();

        public final float born;

        Ghost(LivingEntity e, AnimPose src, float born) {
            this.x = e.m_20185_();
            this.y = e.m_20186_();
            this.z = e.m_20189_();
            this.bodyRot = e.f_20883_;
            this.headRot = e.f_20885_;
            this.headPitch = e.m_146909_();
            // The pose is copied, so later edits to the live pose don't change a ghost already
            // spawned.
            this.pose.copyFrom(src);
            this.born = born;
        }
    }

    public static final float LIFETIME = 0.9F;

    private static final int MAX_PER_ENTITY = 4;

    private static final float SPAWN_SLOW = 0.28F;
    private static final float SPAWN_FAST = 0.08F;

    private static final float SPEED_FOR_MAX = 14.0F;
    private static final Map<Integer, Deque<Ghost>> TRAILS = new HashMap<>();

    private static final Map<Integer, Float> LAST_SPAWN = new HashMap<>();

    private GhostTrail() {
    }

    public static void clear() {
        TRAILS.clear();
        LAST_SPAWN.clear();
    }

    public static void tick(LivingEntity e, AnimPose pose, float speed, float now, boolean active) {
        int id = e.m_19879_();
        Deque<Ghost> q = TRAILS.get(id);
        if (q != null) {
            // Ghosts are appended in time order, so expiring from the front stops at the first one
            // still alive.
            while (!q.isEmpty() && now - q.peekFirst().born > LIFETIME)
                q.pollFirst();
            if (q.isEmpty())
                TRAILS.remove(id);
        }
        // Expiry still runs when inactive, so the trail fades out rather than freezing.
        if (!active)
            return;
        float t = Math.min(1F, Math.max(0F, speed / SPEED_FOR_MAX));
        // The interval goes from 0.28 at speed 0 to 0.08 at speed 14 or more; speed 7 gives t 0.5
        // and an interval of 0.18.
        float interval = SPAWN_SLOW + (SPAWN_FAST - SPAWN_SLOW) * t;
        Float last = LAST_SPAWN.get(id);
        if (last != null && now - last < interval)
            return;
        // LAST_SPAWN survives the expiry of a trail, so the first ghost after a pause still waits
        // out the interval from the last spawn.
        LAST_SPAWN.put(id, now);
        Deque<Ghost> dq = TRAILS.computeIfAbsent(id, k -> new ArrayDeque<>());
        // At four ghosts, the oldest is dropped to make room, whatever its age.
        if (dq.size() >= MAX_PER_ENTITY)
            dq.pollFirst();
        dq.addLast(new Ghost(e, pose, now));
    }

    public static List<Ghost> of(LivingEntity e) {
        Deque<Ghost> q = TRAILS.get(e.m_19879_());
        // It returns a new list, so the caller can iterate over it while tick changes the queue.
        return q == null || q.isEmpty() ? List.of() : new ArrayList<>(q);
    }
}
