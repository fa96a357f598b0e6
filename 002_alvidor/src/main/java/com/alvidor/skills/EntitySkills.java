/*
 * Reads skill levels for any living entity, grants XP through the entity's character, and pushes
 * one skill's level and XP fraction to a player's client.
 */
package com.alvidor.skills;

import com.alvidor.animal.KenshiAnimalEntity;
import com.alvidor.character.KenshiCharacter;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.SkillUpdatePacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.PacketDistributor;

/** Uniform skill access for any living entity — players and animals. */
public final class EntitySkills {

	private EntitySkills() {}

	public static int get(LivingEntity entity, KenshiSkill skill) {
		// Animals are checked first and read from their body; anything else goes through its
		// character, and an entity with neither reads as level 0.
		if (entity instanceof KenshiAnimalEntity animal) return animal.body().skill(skill);
		KenshiCharacter character = KenshiCharacter.of(entity);
		return character != null ? character.skill(skill) : 0;
	}

	/** Server-side XP grant; entities without a character get none. */
	public static boolean addXp(LivingEntity entity, KenshiSkill skill, float rawXp) {
		KenshiCharacter character = KenshiCharacter.of(entity);
		// Short-circuits to false when no character exists, so addXp is never reached for such
		// entities.
		return character != null && character.addXp(skill, rawXp);
	}

	/** Client-facing sync - players only. */
	public static void sync(ServerPlayer player, KenshiSkill skill) {
		KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
				new SkillUpdatePacket(skill, Skills.get(player, skill), Skills.getXpFraction(player, skill)));
	}
}
