/*
 * Stages short group scenes for idle citizens. A scene of kind CIRCLE, STROLL or WATCH holds a
 * spot, a member list and an end time, and the same object is stored in every member's Memory.
 * tryStage builds one around a mob from eligible neighbours, while stage pairs two given mobs with
 * kind and timing derived from their ids. PlaceSceneGoal reads the shared object each tick, and
 * end() sets over, which stops the scene for all members at once. Memory.nextTry spaces attempts
 * with a retry delay after each check and a longer cooldown after each scene.
 */
package com.alvidor.entity.npc.citizen;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.lod.AiLodBudget;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.territory.Territories;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class PlaceScene {

    /**
     * Off unless the JVM runs with -Dalvidor.placeScene=true.
     */
    public static final boolean ON = Boolean.getBoolean("alvidor.placeScene");

    /**
     * A level lookup with this radius around the mob must return non-null before a scene is
     * staged.
     */
    private static final double WATCH_RADIUS = 72.0;
    private static final double GATHER_RADIUS = 10.0;
    /**
     * tryStage asks for 2 plus a draw bounded by MAX_MEMBERS - 1 members for CIRCLE and WATCH;
     * STROLL always asks for 2.
     */
    private static final int MAX_MEMBERS = 4;

    private static final int RETRY_TICKS = 400;
    private static final int RETRY_SPREAD = 400;
    private static final int COOLDOWN_TICKS = 2400;
    private static final int COOLDOWN_SPREAD = 1200;

    private static final int DURATION_TICKS = 300;
    private static final int DURATION_SPREAD = 300;

    enum Kind { CIRCLE, STROLL, WATCH }

    final Kind kind;
    final Vec3 spot;
    final List<KenshiMobBase> members;
    final long until;
    /**
     * Shared by all members, since each holds this same object, so one end() stops the scene for
     * everyone.
     */
    boolean over;

    private PlaceScene(Kind kind, Vec3 spot, List<KenshiMobBase> members, long until) {
        this.kind = kind;
        this.spot = spot;
        this.members = members;
        this.until = until;
    }

    public static final class Memory {
        PlaceScene current;
        long nextTry;
        Kind lastKind;

        public String describe() {
            return current == null ? "нет"
                    : current.kind.name() + ", участников " + current.members.size();
        }
    }

    /**
     * Checked per member: the scene must not be ended, now must be before until, and this member
     * must be free. Others may still pass.
     */
    boolean running(KenshiMobBase mob, long now) {
        return !over && now < until && free(mob);
    }

    private static boolean free(KenshiMobBase m) {
        return m.m_6084_() && m.m_5448_() == null && !m.isDown() && !m.isAlarmed()
                && !m.isInDialog() && !m.brain().onTheMarch();
    }

    /**
     * A candidate must be a citizen and free, with no current scene, at or past nextTry, and must
     * pass both AiLodBudget checks.
     */
    private static boolean eligible(KenshiMobBase m, long now) {
        return m.brain().role() == BehaviorRole.CITIZEN && free(m)
                && m.placeScene.current == null
                && now >= m.placeScene.nextTry
                && AiLodBudget.idleTownsfolk(m) && AiLodBudget.hasNoTask(m)
                && m.m_20096_() && !m.m_5803_() && !m.hasRepairTask();
    }

    static boolean tryStage(ServerLevel level, KenshiMobBase mob) {
        long now = level.m_46467_();
        PlaceScene.Memory memory = mob.placeScene;
        if (now < memory.nextTry) return false;

        // eligible runs before nextTry moves, because it also requires now >= nextTry. After that,
        // even a failed attempt waits 400 plus a draw bounded by 400 ticks.
        boolean ready = eligible(mob, now);
        memory.nextTry = now + RETRY_TICKS + mob.m_217043_().m_188503_(RETRY_SPREAD);
        if (!day(level) || !ready) return false;
        if (level.m_45930_(mob, WATCH_RADIUS) == null) return false;

        BlockPos home = BlockPos.m_122022_(mob.brain().guardPost());
        CitySites.City place = Territories.cityAt(level, home.m_123341_(), home.m_123343_());
        // Only places whose town() is false can host a scene.
        if (place == null || place.town()) return false;

        AABB around = mob.m_20191_().m_82400_(GATHER_RADIUS);
        List<KenshiMobBase> near = new ArrayList<>(
                level.m_6443_(KenshiMobBase.class, around,
                        other -> other != mob && eligible(other, now)));
        if (near.isEmpty()) return false;
        // Seeded from the mob's random source so the chosen neighbours vary between attempts.
        Collections.shuffle(near, new Random(mob.m_217043_().m_188505_()));

        Kind kind = pickKind(mob, memory.lastKind);
        int want = (kind == Kind.STROLL) ? 2 : 2 + mob.m_217043_().m_188503_(MAX_MEMBERS - 1);
        List<KenshiMobBase> cast = new ArrayList<>(want);
        cast.add(mob);
        for (KenshiMobBase m : near) {
            if (cast.size() >= want) break;
            cast.add(m);
        }
        // STROLL heads for a random street sample; the other kinds gather at the cast's average
        // position.
        Vec3 spot = (kind == Kind.STROLL) ? strollSpot(level, mob, place) : centre(cast);
        if (spot == null) return false;

        begin(kind, spot, cast, now + DURATION_TICKS + mob.m_217043_().m_188503_(DURATION_SPREAD),
                COOLDOWN_TICKS + mob.m_217043_().m_188503_(COOLDOWN_SPREAD));
        return true;
    }

    /**
     * Every member gets the same scene, the same lastKind and nextTry = until + cooldown, so none
     * is eligible again until the cooldown after the end time.
     */
    private static void begin(Kind kind, Vec3 spot, List<KenshiMobBase> cast, long until, int cooldown) {
        PlaceScene scene = new PlaceScene(kind, spot, cast, until);
        for (KenshiMobBase m : cast) {
            m.placeScene.current = scene;
            m.placeScene.lastKind = kind;
            m.placeScene.nextTry = until + cooldown;
        }
    }

    public static boolean ready(KenshiMobBase m, long now) {
        return eligible(m, now);
    }

    /**
     * Does not check eligibility. Even ids-XOR gives CIRCLE, odd gives WATCH, flipped if it
     * repeats a's last kind; STROLL is never chosen. For example, ids 5 and 3 give mix 6, CIRCLE,
     * a duration of 306 ticks and a cooldown of 2406.
     */
    public static boolean stage(KenshiMobBase a, KenshiMobBase b, long now) {
        if (a.placeScene.current != null || b.placeScene.current != null) return false;
        int mix = Math.abs(a.m_19879_() ^ b.m_19879_());
        Kind kind = ((mix & 1) == 0) ? Kind.CIRCLE : Kind.WATCH;
        if (kind == a.placeScene.lastKind) kind = (kind == Kind.CIRCLE) ? Kind.WATCH : Kind.CIRCLE;
        List<KenshiMobBase> cast = new ArrayList<>(List.of(a, b));
        begin(kind, centre(cast), cast, now + DURATION_TICKS + mix % DURATION_SPREAD,
                COOLDOWN_TICKS + mix % COOLDOWN_SPREAD);
        return true;
    }

    /**
     * Day is time modulo 24000 below 13000 or at least 23000.
     */
    private static boolean day(ServerLevel level) {
        long t = level.m_46468_() % 24000L;
        return t < 13000L || t >= 23000L;
    }

    /**
     * A repeat of the last kind steps to the next kind in declaration order, so WATCH wraps to
     * CIRCLE.
     */
    private static Kind pickKind(KenshiMobBase mob, Kind last) {
        Kind[] all = Kind.values();
        Kind k = all[mob.m_217043_().m_188503_(all.length)];
        return (k == last) ? all[(k.ordinal() + 1) % all.length] : k;
    }

    private static Vec3 centre(List<KenshiMobBase> cast) {
        double x = 0, y = 0, z = 0;
        for (KenshiMobBase m : cast) { x += m.m_20185_(); y += m.m_20186_(); z += m.m_20189_(); }
        return new Vec3(x / cast.size(), y / cast.size(), z / cast.size());
    }

    private static Vec3 strollSpot(ServerLevel level, KenshiMobBase mob, CitySites.City place) {
        List<int[]> streets = CityPlan.of(place, level.m_7328_()).streetSamples;
        if (streets.isEmpty()) return null;
        int[] s = streets.get(mob.m_217043_().m_188503_(streets.size()));
        return new Vec3(s[0] + 0.5, mob.m_20186_(), s[1] + 0.5);
    }

    /**
     * Members sit evenly on a 1.5-block circle by list index. With 4 members, index 1 sits at
     * angle pi/2, offset (0, 1.5) in x and z. A non-member gets index 0.
     */
    Vec3 slot(KenshiMobBase mob) {
        int i = Math.max(0, members.indexOf(mob));
        double a = 2.0 * Math.PI * i / members.size();
        return spot.m_82520_(Math.cos(a) * 1.5, 0.0, Math.sin(a) * 1.5);
    }

    void end() { over = true; }
}
