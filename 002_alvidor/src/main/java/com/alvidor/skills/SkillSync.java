/*
 * Sends skill state from the server to one player's client: a single skill, every skill, or every
 * skill right after wiping them.
 */
package com.alvidor.skills;

import com.alvidor.network.KenshiPackets;
import com.alvidor.network.SkillUpdatePacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/** Server-to-client skill sync helpers. */
public final class SkillSync {
	private SkillSync() {}

	public static void one(ServerPlayer sp, KenshiSkill skill) {
		KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
				new SkillUpdatePacket(skill, Skills.get(sp, skill), Skills.getXpFraction(sp, skill), false));
	}

	public static void all(ServerPlayer sp) {
		for (KenshiSkill skill : KenshiSkill.values()) one(sp, skill);
	}

	public static void wipe(ServerPlayer sp) {
		// The wipe runs before the resend so the client receives the cleared values.
		Skills.wipe(sp);
		all(sp);
	}
}
