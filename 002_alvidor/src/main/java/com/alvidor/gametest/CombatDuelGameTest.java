package com.alvidor.gametest;

import com.alvidor.AlviDor;
import com.alvidor.combat.BodyRules;
import com.alvidor.combat.swing.BlockDefence;
import com.alvidor.command.KenshiCommand;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.lod.AiLodBudget;
import com.alvidor.factions.FactionId;
import com.alvidor.item.KenshiItems;
import com.alvidor.item.crossbow.KenshiCrossbow;
import com.alvidor.mob.combat.MeleeFightGoal;
import com.alvidor.mob.combat.TargetPickGoal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Поединки на арене: один на один, три на три и арбалетчик против бойца.
 *
 * <p>Бой должен состоять из замахов, а не из толкотни: пара, стоящая вплотную на ногах без удара
 * дольше {@link #PUSH_LIMIT} тиков, валит тест. Арбалетчик должен стрелять, развернувшись корпусом
 * к цели.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class CombatDuelGameTest {

	private static final String PLATFORM = "gametest_platform";
	/** Длина боя в тиках. */
	private static final int FIGHT_TICKS = 600;
	/** Сколько тиков подряд пара может стоять вплотную без удара. */
	private static final int PUSH_LIMIT = 20;
	/** Расстояние по горизонтали, ближе которого пара считается вжавшейся друг в друга. */
	private static final double OVERLAP = 0.6;

	/**
	 * The timeout of 700 ticks leaves 100 ticks of slack after the final check at tick 600.
	 */
	@GameTest(m_177046_ = PLATFORM, m_177042_ = FIGHT_TICKS + 100, m_177043_ = "combat_duel_1")
	public static void combatDuelOneOnOne(GameTestHelper h) {
		duel(h, new int[]{40}, new int[]{40});
	}

	@GameTest(m_177046_ = PLATFORM, m_177042_ = FIGHT_TICKS + 100, m_177043_ = "combat_duel_3")
	public static void combatDuelThreeOnThree(GameTestHelper h) {
		duel(h, new int[]{30, 40, 50}, new int[]{30, 40, 50});
	}

	/** Арена на прогон и общий клинок для бойцов. */
	private record Pen(ServerLevel level, BlockPos o, ItemStack blade) {
		static Pen build(GameTestHelper h) {
			AiLodBudget.testNearHold();
			BlockPos o = Arenas.aboveGround(h.m_177100_(), h.m_177449_(BlockPos.f_121853_), 13, 13);
			Arenas.arena(h.m_177100_(), o, 13, 0, true);
			return new Pen(h.m_177100_(), o, KenshiCommand.factionMeleeWeapon(
					FactionId.DUST_BANDITS, new Random(3L)));
		}

		/** Разбирает арену и снимает удержание AI-LOD, взятое в {@link #build}. */
		void clear() {
			Arenas.arena(level, o, 13, 0, false);
			AiLodBudget.testNearRelease();
		}
	}

	private static void duel(GameTestHelper h, int[] a, int[] b) {
		Pen pen = Pen.build(h);
		ServerLevel level = pen.level();
		BlockPos o = pen.o();
		ItemStack weapon = pen.blade();
		// The teams stand at offsets 3 and 9 on both axes, so they start about 8.5 blocks apart on
		// the diagonal.
		int far = 9;
		List<KenshiMobBase> all = new ArrayList<>(
				Arenas.team(level, o.m_7918_(3, 1, 3), a, FactionId.DUST_BANDITS, weapon, 2));
		all.addAll(Arenas.team(level, o.m_7918_(far, 1, far), b,
				FactionId.HOLY_NATION, weapon, 2));

		int n = all.size();
		// Only cells with i < j are used, so each pair is counted once.
		int[][] streak = new int[n][n];
		// Single-element arrays let the per-tick lambdas update shared counters.
		int[] worst = {0};
		int[] swings = {0};
		boolean[] busy = new boolean[n];
		String[] worstWho = {"-"};
		// One runnable is scheduled for each tick from 1 to FIGHT_TICKS. Streaks therefore count
		// real consecutive ticks.
		for (int t = 1; t <= FIGHT_TICKS; t++) {
			h.m_177306_(t, () -> {
				// Считаем начала замахов.
				var reg = com.alvidor.combat.swing.SwingRegistry.get(level);
				for (int i = 0; i < n; i++) {
					boolean now = reg.isBusy(all.get(i));
					// Only the change from idle to busy is counted, so a swing lasting several
					// ticks counts once.
					if (now && !busy[i]) swings[0]++;
					busy[i] = now;
				}
				for (int i = 0; i < n; i++) {
					for (int j = i + 1; j < n; j++) {
						KenshiMobBase x = all.get(i);
						KenshiMobBase y = all.get(j);
						// Оба живы и на ногах, стоят вплотную на одной высоте, и ни один не замахивается.
						boolean stuck = x.m_6084_() && y.m_6084_() && !x.isDown() && !y.isDown()
								&& Math.hypot(x.m_20185_() - y.m_20185_(), x.m_20189_() - y.m_20189_()) < OVERLAP
								&& Math.abs(x.m_20186_() - y.m_20186_()) < 1.0 && !busy[i] && !busy[j];
						// Any tick where the pair is not stuck resets the streak, so only unbroken
						// runs count toward the limit.
						streak[i][j] = stuck ? streak[i][j] + 1 : 0;
						if (streak[i][j] > worst[0]) {
							worst[0] = streak[i][j];
							worstWho[0] = x.m_7755_().getString() + "/" + y.m_7755_().getString();
						}
						// Пара перешла порог: один раз пишем, чем заняты оба.
						if (streak[i][j] == PUSH_LIMIT + 1) {
							AlviDor.LOGGER.warn("[duel] вжавшись {} тиков: {} ‖ {}",
									PUSH_LIMIT + 1, fight(x), fight(y));
						}
					}
				}
			});
		}
		// Срез состояния бойцов посреди боя.
		h.m_177306_(150, () -> {
			for (KenshiMobBase m : all) AlviDor.LOGGER.warn("[duel] {}", state(m));
		});

		h.m_177306_(FIGHT_TICKS, () -> {
			String report = String.format(
					"[duel] %d бойцов: замахов %d, дольше всех вжавшись без удара %d тиков (%s)",
					n, swings[0], worst[0], worstWho[0]);
			AlviDor.LOGGER.warn(report);
			// Последнее состояние ближнего боя у каждого бойца.
			for (KenshiMobBase m : all) AlviDor.LOGGER.warn("[duel-lag] {}",
					m.f_21345_.m_148105_().stream()
							.filter(g -> g.m_26015_() instanceof MeleeFightGoal)
							.map(g -> ((MeleeFightGoal) g.m_26015_()).debugState())
							.findFirst().orElse("-"));
			// Fighters and the arena are removed before the verdict, so they are cleared whether
			// the test passes or fails.
			for (KenshiMobBase m : all) m.m_146870_();
			pen.clear();
			// Замахов меньше, чем бойцов, — боя почти не было.
			if (swings[0] < n) { h.m_177284_("боя почти нет: " + report); return; }
			// A streak of exactly PUSH_LIMIT ticks still passes; the test fails from 21 ticks on.
			if (worst[0] > PUSH_LIMIT) {
				h.m_177284_("толкотня: " + report); return;
			}
			h.m_177412_();
		});
	}

	/** Имена классов выполняющихся целей поведения. */
	private static String running(KenshiMobBase m) {
		StringBuilder g = new StringBuilder();
		m.f_21345_.m_25386_().forEach(w -> g.append(w.m_26015_().getClass().getSimpleName()).append(' '));
		return g.toString();
	}

	/**
	 * Срез того, чем боец сейчас занят: где стоит, кого и на каком расстоянии держит целью, блок,
	 * оглушение, ноги, ползание, скорость, выполняющиеся цели и состояние ближнего боя.
	 */
	private static String fight(KenshiMobBase m) {
		String g = running(m);
		LivingEntity t = m.m_5448_();
		return String.format("%s %s у %.2f,%.2f,%.2f цель %s в %.2f, блок %s, оглушён %s, ноги %s, "
						+ "ползёт %s, скорость %.3f, головы %s %s",
				m.m_7755_().getString(), m.getFactionId(), m.m_20185_(), m.m_20186_(), m.m_20189_(),
				t == null ? "нет" : t.m_7755_().getString(),
				t == null ? -1f : m.m_20270_(t),
				m.m_21254_(), BlockDefence.isStunned(m),
				BodyRules.legs(m), m.isCrawling(), m.m_20184_().m_165924_(), g,
				m.f_21345_.m_25386_()
						.filter(w -> w.m_26015_() instanceof MeleeFightGoal)
						.map(w -> ((MeleeFightGoal) w.m_26015_()).debugState()).findFirst().orElse(""));
	}

	/** Выбор цели, выполняющиеся цели поведения и выбора цели, положение и LOD бойца. */
	private static String state(KenshiMobBase m) {
		StringBuilder g = new StringBuilder(running(m));
		m.f_21346_.m_25386_().forEach(w -> g.append("[")
				.append(w.m_26015_().getClass().getSimpleName()).append("] "));
		var pick = TargetPickGoal.of(m, m.f_21346_);
		return (pick == null ? "выбора цели нет" : pick.probe()) + " | " + String.format(
				"%s %s у %.1f,%.1f,%.1f цель %s, головы %s, noAi %s, lod %s",
				m.m_7755_().getString(), m.getFactionId(), m.m_20185_(), m.m_20186_(), m.m_20189_(),
				m.m_5448_() == null ? "нет" : m.m_5448_().m_7755_().getString(),
				g, m.m_21525_(), m.lodTier);
	}

	/** Арбалетчик должен стрелять, развернувшись корпусом к цели. */
	@GameTest(m_177046_ = PLATFORM, m_177042_ = FIGHT_TICKS + 100, m_177043_ = "combat_duel_xbow")
	public static void combatDuelCrossbowFacesTarget(GameTestHelper h) {
		Pen pen = Pen.build(h);
		ServerLevel level = pen.level();
		BlockPos o = pen.o();
		ItemStack blade = pen.blade();
		// The shooter sits at offset 2 and the runner at offset 10, about 11.3 blocks apart on the
		// diagonal.
		int far = 10;
		KenshiMobBase shooter = Arenas.team(level, o.m_7918_(2, 1, 2), new int[]{40},
				FactionId.HOLY_NATION, blade, 2).get(0);
		// Стрелку вместо клинка — арбалет.
		shooter.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(KenshiItems.CROSSBOWS.get(KenshiCrossbow.RANGER).get()));
		KenshiMobBase runner = Arenas.team(level, o.m_7918_(far, 1, far), new int[]{40},
				FactionId.DUST_BANDITS, blade, 2).get(0);

		Set<Integer> seen = new HashSet<>();
		float[] worst = {0f};
		int[] shots = {0};
		// The box reaches 17 blocks around the arena origin, so arrows in flight are still found.
		var box = new net.minecraft.world.phys.AABB(o).m_82400_(17);
		for (int t = 1; t <= FIGHT_TICKS; t++) {
			h.m_177306_(t, () -> {
				for (var arrow : level.m_6443_(
						net.minecraft.world.entity.projectile.AbstractArrow.class, box,
						e -> e.m_19749_() == shooter)) {
					// Arrows stay in the world for many ticks. Each one is measured only on the
					// first tick it is seen, close to when it was fired.
					if (!seen.add(arrow.m_19879_())) continue;
					shots[0]++;
					// Поворот корпуса, при котором стрелок смотрит на цель.
					float want = (float) (Mth.m_14136_(runner.m_20189_() - shooter.m_20189_(),
							runner.m_20185_() - shooter.m_20185_()) * (180.0 / Math.PI)) - 90f;
					// The runner's position is read on the tick the arrow is first seen, not at
					// the moment of release.
					worst[0] = Math.max(worst[0], Math.abs(Mth.m_14177_(want - shooter.f_20883_)));
				}
			});
		}
		h.m_177306_(150, () -> {
			AlviDor.LOGGER.warn("[duel-xbow] {}", state(shooter));
			AlviDor.LOGGER.warn("[duel-xbow] {}", state(runner));
		});
		h.m_177306_(FIGHT_TICKS, () -> {
			String report = String.format(
					"[duel-xbow] выстрелов %d, худший угол корпуса к цели при выстреле %.0f°", shots[0], worst[0]);
			AlviDor.LOGGER.warn(report);
			shooter.m_146870_();
			runner.m_146870_();
			// Убираем оставшиеся стрелы.
			for (var arrow : level.m_45976_(
					net.minecraft.world.entity.projectile.AbstractArrow.class, box)) arrow.m_146870_();
			pen.clear();
			// With no shots, worst stays at 0 and would pass the angle check, so the test has to
			// fail here separately.
			if (shots[0] == 0) { h.m_177284_("арбалетчик не выстрелил: " + report); return; }
			if (worst[0] > MAX_SHOT_ANGLE) {
				h.m_177284_("выстрел не лицом к цели: " + report); return;
			}
			h.m_177412_();
		});
	}

	/** Наибольший допустимый угол между корпусом стрелка и направлением на цель при выстреле. */
	private static final float MAX_SHOT_ANGLE = 30f;

}
