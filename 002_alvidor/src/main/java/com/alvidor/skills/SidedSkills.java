package com.alvidor.skills;

import com.alvidor.client.ClientSkills;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/** Level lookup that works on BOTH sides: the server reads the entity's skills, the client uses the
 *  ClientSkills mirror. */
public final class SidedSkills {

	private SidedSkills() {}

	public static int level(LivingEntity e, KenshiSkill skill) {
		// The first branch reads the entity's skills directly. The other goes through
		// DistExecutor, so ClientSkills is only touched on the client distribution.
		if (!e.m_9236_().m_5776_()) return EntitySkills.get(e, skill);
		return DistExecutor.unsafeCallWhenOn(Dist.CLIENT, () -> () -> ClientSkills.levelOf(e, skill));
	}
}
