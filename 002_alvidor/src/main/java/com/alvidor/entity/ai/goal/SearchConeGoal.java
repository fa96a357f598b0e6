/*
 * Runs while HiddenShot.active returns a search tag. It walks the mob to random points in a cone
 * described by the tag's x, y, z, yaw and reach, and glances around within the same cone. A new
 * point is picked on start, after LEG_TICKS, or once the mob is within 2 blocks; walk requests
 * repeat every 20 ticks and glances every 20 to 49.
 */
package com.alvidor.entity.ai.goal;

import com.alvidor.combat.stealth.HiddenShot;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.GoalTicks;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.util.LoadedChunks;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Обыскивает конус, заданный активным поиском {@link HiddenShot}:
 * ходит по случайным точкам в нём и озирается.
 */
public class SearchConeGoal extends Goal {

    private static final int LEG_TICKS = 160;

    private final KenshiMobBase mob;

    private CompoundTag search;
    private Vec3 point;

    private int leg;
    private int repath;
    private int glance;

    public SearchConeGoal(KenshiMobBase mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    private boolean busy() {
        return mob.isDown() || mob.m_20159_() || mob.m_5448_() != null
                || mob.getOwnerUUID().isPresent();
    }

    @Override
    public boolean m_8036_() {
        if (!GoalTicks.every(mob, 10) || busy()) {
            return false;
        }
        search = HiddenShot.active(mob);
        return search != null;
    }

    @Override
    public boolean m_8045_() {
        // Other busy reasons only pause the goal; only a set target also stops the search itself.
        if (busy()) {
            // Нашлась цель - поиск окончен.
            if (mob.m_5448_() != null) {
                HiddenShot.stop(mob);
            }
            return false;
        }
        search = HiddenShot.active(mob);
        return search != null;
    }

    @Override
    public void m_8056_() {
        // A null point forces pick() on the first tick.
        point = null;
        leg = 0;
    }

    @Override
    public void m_8041_() {
        point = null;
        mob.locomotion.hold();
    }

    @Override
    public void m_8037_() {
        // The distance is compared squared, so 4.0 means within 2 blocks. leg is decremented only
        // once a point exists.
        if (point == null || --leg <= 0 || mob.m_20182_().m_82557_(point) < 4.0) {
            pick();
        }
        if (--repath <= 0) {
            repath = 20;
            mob.locomotion.request(new MoveIntent(point, Urgency.PATROL, 1.0).withSteering(false));
        }
        if (--glance <= 0) {
            // The interval is 20 plus 0 to 29, so 20 to 49 ticks. The look point is 10 blocks out
            // at eye height, along a heading within ±35° of the search yaw.
            glance = 20 + mob.m_217043_().m_188503_(30);
            float yaw = (float) Math.toRadians(search.m_128457_("yaw")
                    + (mob.m_217043_().m_188501_() * 2f - 1f) * 35f);
            mob.m_21563_().m_24946_(mob.m_20185_() + Mth.m_14089_(yaw) * 10,
                    mob.m_20188_(), mob.m_20189_() + Mth.m_14031_(yaw) * 10);
        }
    }

    /** Случайная точка в конусе ±35°, на земле, если чанк загружен. */
    private void pick() {
        leg = LEG_TICKS;
        // Zeroing repath makes m_8037_ request the new point on the same tick.
        repath = 0;
        RandomSource r = mob.m_217043_();
        float yaw = (float) Math.toRadians(search.m_128457_("yaw")
                + (r.m_188501_() * 2f - 1f) * 35f);
        // The distance from the origin runs from 4 to reach: reach 20 gives 4 to 20, while reach 3
        // is raised to a span of 1, giving 4 to 5.
        float near = 4f + r.m_188501_() * Math.max(1f, search.m_128457_("reach") - 4f);
        double x = search.m_128459_("x") + Mth.m_14089_(yaw) * near;
        double z = search.m_128459_("z") + Mth.m_14031_(yaw) * near;
        double y = search.m_128459_("y");
        BlockPos at = BlockPos.m_274561_(x, y, z);
        // The heightmap is read only in a loaded chunk, found by shifting the block coordinates
        // right by 4; otherwise the tag's y is kept.
        if (LoadedChunks.chunk(mob.m_9236_(), at.m_123341_() >> 4, at.m_123343_() >> 4)) {
            y = mob.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    at.m_123341_(), at.m_123343_());
        }
        point = new Vec3(x, y, z);
    }
}
