package com.alvidor.captivity;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MobLocomotion;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.util.Pace;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;

/** A freed slave follows their savior. Once well clear of the camp and close to the savior they
 *  give thanks ({@link SlaveEscape#thank}); if the savior stays out of reach too long they go off
 *  alone ({@link SlaveEscape#alone}). */
public final class SlaveFollowGoal extends Goal {
	private final KenshiMobBase mob;
	/** When the savior went out of reach; an escapee who stays without them too long gives up and
	 *  goes free alone. */
	private long lostSince = -1;
	private final Pace usePace = new Pace();
	private final Pace tickPace = new Pace();

	public SlaveFollowGoal(KenshiMobBase mob) {
		this.mob = mob;
		m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
	}

	@Override
	public boolean m_8036_() {
		// The start check is paced at 10.
		return usePace.due(mob, 10) && SlaveEscape.following(mob) && !mob.isDown();
	}

	@Override
	public boolean m_8045_() {
		return SlaveEscape.following(mob) && !mob.isDown();
	}

	@Override
	public void m_8037_() {
		if (!(mob.m_9236_() instanceof ServerLevel lvl)) return;
		if (!tickPace.due(mob, 10)) return;
		UUID who = SlaveEscape.savior(mob);
		ServerPlayer p = who == null ? null : lvl.m_7654_().m_6846_().m_11259_(who);
		// Near means alive, on this level and within 64 blocks; squared distances are compared.
		boolean near = p != null && p.m_6084_() && p.m_9236_() == lvl && p.m_20280_(mob) < 64 * 64;
		long now = lvl.m_46467_();
		// The first tick out of reach only starts the clock. Going alone needs more than
		// LOST_SAVIOR ticks, checked on paced ticks only.
		if (!near) {
			// Give them a while to come back, then go on alone.
			if (lostSince < 0) lostSince = now;
			else if (now - lostSince > SlaveEscape.LOST_SAVIOR) SlaveEscape.alone(lvl, mob);
			return;
		}
		// Any tick in reach resets the clock, so separate absences never add up.
		lostSince = -1;
		// Well clear of the camp and close to the savior: stop and thank them.
		if (SlaveEscape.beyondCamp(mob) > 48 && p.m_20280_(mob) < 12 * 12) {
			mob.m_21573_().m_26573_();
			mob.m_21563_().m_24960_(p, 30f, 30f);
			SlaveEscape.thank(lvl, mob, p);
			return;
		}
		// Keep facing the savior on the walk.
		mob.m_21563_().m_24960_(p, 30f, 30f);
		double d = p.m_20280_(mob);
		// d is squared: the slave stops within 3 blocks, and goes faster past 12 blocks or while
		// the savior sprints.
		if (d > 9) {
			MobLocomotion.move(mob, new MoveIntent(p.m_20182_(), Urgency.WORK, d > 12 * 12 || p.m_20142_() ? 1.30 : 1.0), this);
		} else {
			mob.m_21573_().m_26573_();
		}
	}

	@Override
	public void m_8041_() { lostSince = -1; }
}
