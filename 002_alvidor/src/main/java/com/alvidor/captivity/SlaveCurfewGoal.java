package com.alvidor.captivity;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MobLocomotion;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.util.Pace;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/** Walks an enslaved camp worker back to their cage at night, pulls them back within the camp
 *  bounds by day, and drives a bolting slave away from the camp. */
public final class SlaveCurfewGoal extends Goal {
	private final KenshiMobBase mob;
	private int check;
	private final Pace movePace = new Pace();
	@Nullable private BlockPos to;
	/** The current run is a night curfew (ends at daybreak) rather than a pull back within bounds. */
	private boolean night;
	private boolean bolt;

	public SlaveCurfewGoal(KenshiMobBase mob) {
		this.mob = mob;
		m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
	}

	@Override
	public boolean m_8036_() {
		// The start check runs once every 20 ticks, with check counting down in between.
		if (--check > 0 || !(mob.m_9236_() instanceof ServerLevel lvl)) return false;
		check = 20;
		if (SlaveEscape.following(mob)) return false; // the escapee follows the savior instead
		CaptiveBook.Rec r = CaptiveBook.get(lvl).of(mob.m_20148_());
		// A slave with no record or no longer enslaved is handed to SlaveCamp.restore on every
		// check.
		if (r == null || !r.enslaved) { SlaveCamp.restore(lvl, mob, r); return false; }
		if (r.where != CaptiveBook.Where.CAMP || r.cage == null || mob.isDown()) return false;
		bolt = r.bolting;
		// A bolting slave ignores curfew and leash; this run starts only if an away point exists.
		if (bolt) { to = away(lvl, r); night = false; return to != null; }
		night = !SlaveCamp.day(lvl);
		if (night) { to = r.cage; return true; } // curfew: back to the cage at night
		if (SlaveCamp.beyond(lvl, r, mob.m_20183_()) > 0) { to = r.cage; return true; } // leash: pulled back
		return false;
	}

	@Override
	public boolean m_8045_() {
		if (to == null || mob.isDown() || !(mob.m_9236_() instanceof ServerLevel lvl)) return false;
		CaptiveBook.Rec r = CaptiveBook.get(lvl).of(mob.m_20148_());
		if (r == null || r.where != CaptiveBook.Where.CAMP) return false;
		// A bolting slave keeps running while still marked bolting.
		if (bolt) return r.bolting;
		// A night run ends at daybreak; a day run ends once back inside the bounds.
		return night ? !SlaveCamp.day(lvl) : SlaveCamp.beyond(lvl, r, mob.m_20183_()) > 0;
	}

	/** A point well beyond the camp bounds in the walk-off direction, so the runner keeps clear of
	 *  the camp. */
	@Nullable
	private BlockPos away(ServerLevel lvl, CaptiveBook.Rec r) {
		BlockPos a = SlaveCamp.anchor(lvl, r);
		if (a == null) return null;
		double dx = mob.m_20185_() - a.m_123341_(), dz = mob.m_20189_() - a.m_123343_();
		// The distance is floored at 1 so a slave standing on the anchor never divides by zero.
		double d = Math.max(1, Math.hypot(dx, dz));
		// Worked number: a camp radius of 40 gives a target 104 blocks from the anchor, on the
		// line from the anchor through the slave.
		double far = SlaveCamp.radius(lvl, r) + 48 + 16;
		return BlockPos.m_274561_(a.m_123341_() + dx / d * far, mob.m_20186_(), a.m_123343_() + dz / d * far);
	}

	@Override
	public void m_8037_() {
		if (to == null || !(mob.m_9236_() instanceof ServerLevel lvl)) return;
		Vec3 c = Vec3.m_82539_(to);
		// Within 2.2 blocks of the cage at night the slave is caged and the run ends; day leash
		// runs never cage.
		if (night && mob.m_20238_(c) < 2.2 * 2.2) {
			// Back at the cage: put them in.
			CaptiveBook.Rec r = CaptiveBook.get(lvl).of(mob.m_20148_());
			if (r != null) SlaveCamp.toCage(lvl, mob, r);
			to = null;
			return;
		}
		CaptiveBook.Rec rec = CaptiveBook.get(lvl).of(mob.m_20148_());
		// Read fresh each tick, so a bolt mark set mid-run changes urgency and speed at once.
		boolean bolt = rec != null && rec.bolting;
		if (!movePace.due(mob, 20)) return;
		// Runners move at 1.30 with combat urgency; night walks slow to 0.90 and day pulls use
		// 1.0.
		MobLocomotion.move(mob, new MoveIntent(c, bolt ? Urgency.COMBAT : Urgency.WORK, bolt ? 1.30 : (night ? 0.90 : 1.0)), this);
	}

	@Override
	public void m_8041_() {
		to = null;
		mob.m_21573_().m_26573_();
	}
}
