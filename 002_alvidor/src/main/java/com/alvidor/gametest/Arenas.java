package com.alvidor.gametest;

import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.lod.AiLodBudget;
import com.alvidor.factions.FactionId;
import com.alvidor.skills.KenshiSkill;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Shared helpers for battle tests: building arenas, spawning teams, cleaning up.
 */
final class Arenas {
	static final int DUEL = 13;
	static final int RIM = 3;

	private Arenas() {}

	/**
	 * Builds a floored square with a rim and, if {@code gap > 0}, a dividing wall
	 * across the middle with an opening of {@code gap} blocks; with {@code build}
	 * false the same volume is cleared to air.
	 */
	static void arena(ServerLevel level, BlockPos o, int size, int gap, boolean build) {
		// Worked numbers for size 13, gap 3: mid is 6 and g0 is 5, so the opening spans x 5..7 and
		// is centred.
		int mid = size / 2;
		int g0 = (size - gap) / 2;
		// Runs from -1 to size so the one-block rim ring outside the size×size square is covered
		// too.
		for (int x = -1; x <= size; x++) {
			for (int z = -1; z <= size; z++) {
				boolean rim = x == -1 || z == -1 || x == size || z == size;
				// With gap 0 this is always false, so no dividing wall is built.
				boolean wall = gap > 0 && z == mid && (x < g0 || x >= g0 + gap);
				// The floor layer is also set to air when clearing, so a cleared arena leaves no
				// blocks behind.
				level.m_7731_(o.m_7918_(x, 0, z), build ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_(), 2);
				for (int y = 1; y <= 3; y++) {
					level.m_7731_(o.m_7918_(x, y, z),
							!build ? Blocks.f_50016_.m_49966_()
									: rim ? Blocks.f_50058_.m_49966_()
											: wall ? Blocks.f_50222_.m_49966_()
													: Blocks.f_50016_.m_49966_(), 2);
				}
			}
		}
	}

	/**
	 * Three blocks above the highest surface sampled every four blocks over the
	 * area from the corner out to {@code dx}/{@code dz}.
	 */
	static BlockPos aboveGround(ServerLevel level, BlockPos c, int dx, int dz) {
		int top = c.m_123342_();
		// Starts at -1 to include the rim. Stepping by 4 means columns between samples are never
		// checked. Starting from the corner's own y means the result is never below c.y + 3.
		for (int x = -1; x <= dx; x += 4) {
			for (int z = -1; z <= dz; z += 4) {
				top = Math.max(top, level.m_6924_(Heightmap.Types.WORLD_SURFACE, c.m_123341_() + x, c.m_123343_() + z));
			}
		}
		return new BlockPos(c.m_123341_(), top + 3, c.m_123343_());
	}

	/** Spawns one mob per skill level on the given faction, in rows, each holding a copy of the weapon. */
	static List<KenshiMobBase> team(ServerLevel level, BlockPos at, int[] skills, FactionId faction, ItemStack weapon, int row) {
		List<KenshiMobBase> out = new ArrayList<>();
		for (int i = 0; i < skills.length; i++) {
			KenshiMobBase m = KenshiEntities.HUMAN.get().m_20615_(level);
			// Lays the team out in rows of `row`; with row 4, mob 5 lands at (1, 0, 1). A row of 0
			// throws on the division.
			BlockPos p = at.m_7918_(i % row, 0, i / row);
			m.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, 0f, 0f);
			m.m_6518_(level, level.m_6436_(p), MobSpawnType.COMMAND, null, null);
			level.m_7967_(m);
			m.setFactionId(faction);
			// Every skill gets the same level, skills[i].
			for (KenshiSkill sk : KenshiSkill.values()) m.setSkillLevel(sk, skills[i]);
			// Runs after spawn setup, so only the weapon below and the armour from
			// ensureMinimalArmor remain.
			for (EquipmentSlot s : EquipmentSlot.values()) m.m_8061_(s, ItemStack.f_41583_);
			// Each mob gets its own copy, so the mobs never share one stack.
			m.m_8061_(EquipmentSlot.MAINHAND, weapon.m_41777_());
			m.ensureMinimalArmor();
			m.m_21530_();
			out.add(m);
		}
		return out;
	}

	/** Removes every fighter, clears the arenas and releases the AI LOD test budget. */
	static void clear(ServerLevel level, List<List<KenshiMobBase>> sideA, List<List<KenshiMobBase>> sideB, List<BlockPos> arenas, IntUnaryOperator size, IntUnaryOperator gap) {
		// sideA and sideB need at least arenas.size() entries. Arena j uses index j in both lists.
		// size and gap must return the values used to build arena j, or part of it stays standing.
		for (int j = 0; j < arenas.size(); j++) {
			for (KenshiMobBase m : sideA.get(j)) m.m_146870_();
			for (KenshiMobBase m : sideB.get(j)) m.m_146870_();
			Arenas.arena(level, arenas.get(j), size.applyAsInt(j), gap.applyAsInt(j), false);
		}
		// Released once, only after every arena has been cleared.
		AiLodBudget.testNearRelease();
	}

	/** Alive and not down. */
	static int standing(List<KenshiMobBase> side) {
		int n = 0;
		for (KenshiMobBase m : side) if (m.m_6084_() && !m.isDown()) n++;
		return n;
	}
}
