package com.alvidor.captivity;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MobLocomotion;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.util.LoadedChunks;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps a slave held at a {@link SlaveCamp} milling about its cage during the
 * day: every so often it picks a random spot within {@link #YARD} blocks of the
 * cage and strolls there.
 */
public final class SlaveYardGoal extends Goal {
    /**
     * Targets land 6 blocks or less from the cage on each axis, a 13 x 13 square.
     */
    static final int YARD = 6;

    private final KenshiMobBase mob;
    /**
     * Starts at 0, so the first check runs at once: --pause gives -1, which is not > 0.
     */
    private int pause;
    private Vec3 to;

    public SlaveYardGoal(KenshiMobBase mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        // Only re-check every 100-299 ticks.
        if (--pause > 0 || !(mob.m_9236_() instanceof ServerLevel level)) return false;
        // nextInt(200) gives 0..199, so the next check comes after 100..299 calls.
        pause = 100 + mob.m_217043_().m_188503_(200);
        CaptiveBook.Rec r = CaptiveBook.get(level).of(mob.m_20148_());
        if (r == null || r.where != CaptiveBook.Where.CAMP || r.cage == null
                || !SlaveCamp.day(level)) return false;
        BlockPos c = r.cage;
        // nextInt(13) - 6 gives -6..6; a cage at x = 10 yields 4..16.
        int x = c.m_123341_() + mob.m_217043_().m_188503_(YARD * 2 + 1) - YARD;
        int z = c.m_123343_() + mob.m_217043_().m_188503_(YARD * 2 + 1) - YARD;
        // Runs before the height lookup so that lookup stays inside a loaded chunk. The arithmetic
        // shift floors negative coordinates, so -1 >> 4 = -1.
        if (!LoadedChunks.chunk(level, x >> 4, z >> 4)) return false;
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // With the cage at y = 64, a surface at 70 differs by 6 and falls back to 64.
        if (Math.abs(y - c.m_123342_()) > 4) y = c.m_123342_(); // surface far off: stay at cage height
        // The + 0.5 aims at the middle of the block, not its corner.
        to = new Vec3(x + 0.5, y, z + 0.5);
        return true;
    }

    @Override
    public void m_8056_() {
        MobLocomotion.move(mob, new MoveIntent(to, Urgency.IDLE, 0.7), this);
    }

    @Override
    public boolean m_8045_() {
        return to != null && !mob.m_21573_().m_26571_() && mob.m_20238_(to) > 2.0;
    }

    @Override
    public void m_8041_() {
        // Clearing the target makes the continue check fail until a new target is picked.
        to = null;
    }
}
