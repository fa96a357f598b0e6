package com.alvidor.entity.ai.sapper;

import com.alvidor.AlviDor;
import com.alvidor.KenshiLog;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.entity.AsyncNav;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.HuntMemory;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.territory.Territories;
import com.alvidor.util.LoadedChunks;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.slf4j.helpers.MessageFormatter;

/**
 * Сапёр: когда погоня за целью-игроком (или бойцом игрока) застревает — цель не приближается, а у
 * навигации нет полного пути, — моб заказывает в фоне план с подкопом, опорами и настилами и
 * исполняет его по шагам.
 *
 * <p>Включается только если моб — сапёр ({@link #isSapper}), годится сейчас ({@link #eligible}) и
 * {@link SapperClaims} отдал цель именно ему. Без плана новая попытка не раньше чем через
 * {@link #COOLDOWN_NO_PLAN} тиков.
 */
public class SapperGoal extends Goal {
	/** Столько тиков без приближения к цели — значит застрял. */
	private static final int STALL_TICKS = 60;
	/** Цель дальше этого по горизонтали или по вертикали не берётся. */
	private static final int MAX_H_DIST = 20;
	private static final int MAX_V_DIST = 12;
	/** Поля области планирования вокруг моба и цели. */
	private static final int BOX_MARGIN = 6;

	/** Пауза до следующей попытки, если плана нет или область не загружена. */
	private static final int COOLDOWN_NO_PLAN = 100;
	/** Пауза после окончания работы. */
	private static final int COOLDOWN_AFTER = 60;
	/** Сколько раз можно перепланировать; дальше цель бросается. */
	private static final int MAX_REPLANS = 4;

	/** Квадрат досягаемости от глаз до ломаемого блока. */
	private static final double REACH_SQ = 4.5 * 4.5;

	private final KenshiMobBase mob;
	private LivingEntity tracked;
	private double bestDist;
	private int lastGainTick;
	private int cooldownUntil;

	/** Фоновая задача планирования в {@link AsyncNav}; пока она идёт, моб стоит на месте. */
	private AsyncNav.Task pending;
	/** Результат фоновой задачи; null — пути нет. */
	private volatile SapperPlanner.Plan pendingResult;
	private LongOpenHashSet pendingProtected;

	/** Готовый план и состояние его исполнения. {@link #stepIdx} — шаг, {@link #breakIdx} — ломаемый
	 *  блок внутри шага. */
	private SapperPlanner.Plan plan;
	private LongOpenHashSet protectedChunks = new LongOpenHashSet();
	private int stepIdx;
	private int breakIdx;
	/** Тики копания текущего блока. */
	private int workTicks;
	/** Тики работы над текущим шагом; больше {@link #stepBudget} — план не сошёлся с миром. */
	private int stepTicks;
	/** Бюджет текущего шага, снятый в его первый тик, пока блоки шага ещё целы. */
	private int stepBudgetTicks;
	/** Сколько раз уже перепланировали. */
	private int replans;
	/** Поставил ли уже блок на текущем шаге. */
	private boolean placed;
	/** Блок, на котором сейчас показывается трещина; {@code null} — ничего не ломаем. */
	private BlockPos cracking;
	/** Состояние {@link SapperKit#draw}: что вернуть через {@link SapperKit#stow} при остановке, либо -1. */
	private int parked = -1;

	/** Доля сапёров среди умеющих копать, в процентах. */
	public static final int SAPPER_SHARE = 50;

	public SapperGoal(KenshiMobBase mob) {
		this.mob = mob;
		this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
	}

	/** Игрок-сторона — игрок не в creative/spectator или {@link KenshiMobBase} с владельцем. */
	private static boolean playerSide(LivingEntity t) {
		if (t instanceof Player p) return !p.m_7500_() && !p.m_5833_();
		return t instanceof KenshiMobBase k && k.getOwnerUUID().isPresent();
	}

	/**
	 * Сапёр ли моб: раса должна уметь копать, а доля {@link #SAPPER_SHARE} выбирается хешем UUID —
	 * для одного моба всегда одинаково.
	 */
	public static boolean isSapper(KenshiMobBase m) {
		if (!m.raceProfile().canDig()) return false;
		long h = m.m_20148_().getLeastSignificantBits() ^ m.m_20148_().getMostSignificantBits();
		// XOR of the UUID halves, multiplied and shifted right unsigned by 17, always gives a
		// non-negative number, so floorMod gives a bucket 0..99. Buckets 0..49 are sappers at
		// SAPPER_SHARE 50. The same UUID always lands in the same bucket.
		return Math.floorMod(h * -7046029254386353131L >>> 17, 100) < (long)SAPPER_SHARE;
	}

	/** Может ли моб сейчас взяться за подкоп. */
	private boolean eligible() {
		if (!(mob.m_9236_() instanceof ServerLevel)) return false;
		if (!isSapper(mob)) return false;
		if (mob.isDown() || mob.m_20159_() || mob.m_20069_() || mob.swimMode()) return false;
		// Не для мобов с владельцем и не для широких.
		if (mob.getOwnerUUID().isPresent() || mob.m_20205_() > 1.0F) return false;
		if (mob.siege().directed(mob.m_9236_().m_46467_())) return false;
		BehaviorRole r = this.mob.clientRole();
		return r != BehaviorRole.CITIZEN && r != BehaviorRole.TRADER
				&& r != BehaviorRole.SLAVE && r != BehaviorRole.RECRUIT
				&& r != BehaviorRole.ANIMAL;
	}

	@Override
	public boolean m_8036_() {
		int now = mob.f_19797_;
		if (now < cooldownUntil || !AsyncNav.enabled()) return false;

		LivingEntity t = mob.m_5448_();
		if (t == null || !t.m_6084_()) {
			tracked = null;
			return no("нет цели");
		}
		if (!playerSide(t)) {
			tracked = null;
			return no("цель не игрок и не его боец");
		}
		if (!mob.m_6779_(t)) {
			tracked = null;
			return no("цель нельзя атаковать");
		}

		if (!eligible()) {
			tracked = null;
			return no("не сапёр/не годится сейчас");
		}

		// План считается в фоне: забираем результат, когда он готов.
		if (pending != null) {
			if (!pending.isDone()) return false;
			pending = null;
			SapperPlanner.Plan p = pendingResult;
			// Цель сменилась, пока считали: план не годится.
			if (t != tracked) p = null;
			log("план: {}", p == null ? "нет пути даже с подкопом"
					: p.steps().size() + " шагов, ломать " + p.breaks() + ", опор " + p.places());
			if (p == null || p.steps().isEmpty()) {
				// Пути нет: не гонять тот же поиск каждый тик.
				cooldownUntil = now + COOLDOWN_NO_PLAN;
				// Restarting the stall timer means that after the cooldown the mob must again
				// stall for STALL_TICKS before planning.
				lastGainTick = now;
				SapperClaims.release(t.m_20148_(), mob.m_20148_());
				return false;
			}

			plan = p;
			protectedChunks = pendingProtected;
			// The result is taken only if this mob still holds the claim on the target. The claim
			// is renewed with the current game time.
			return SapperClaims.claim(t.m_20148_(), mob.m_20148_(), mob.m_9236_().m_46467_());
		}

		// Где цель по памяти, а не только на виду.
		BlockPos believed = HuntMemory.believedPos(mob, t);
		if (believed == null) return no("не видел, где цель");
		Vec3 bc = Vec3.m_82539_(believed);
		double dh = Math.sqrt(Mth.m_144952_(bc.f_82479_ - mob.m_20185_()) + Mth.m_144952_(bc.f_82481_ - mob.m_20189_()));
		double dist = Math.sqrt(mob.m_20238_(bc));

		// Новая цель — отсчёт застревания заново.
		if (t != tracked) {
			tracked = t;
			bestDist = dist;
			lastGainTick = now;
			return no("новая цель");
		}
		// Progress must beat the best distance by more than one block. From 10, a distance of 9.5
		// does not count but 8.9 does.
		if (dist < bestDist - 1.0) {
			bestDist = dist;
			lastGainTick = now;
			return no("приближается");
		}

		// На расстоянии удара копать незачем.
		double tdh = Math.sqrt(Mth.m_144952_(t.m_20185_() - mob.m_20185_()) + Mth.m_144952_(t.m_20189_() - mob.m_20189_()));
		// Within 1.8 blocks horizontally and 1.2 vertically counts as striking range.
		boolean inStrike = tdh <= 1.8 && Math.abs(t.m_20186_() - mob.m_20186_()) <= 1.2;
		if (inStrike) return no("на расстоянии удара");

		if (dh > MAX_H_DIST || Math.abs(bc.f_82480_ - mob.m_20186_()) > MAX_V_DIST)
			return no("цель слишком далеко");

		if (now - lastGainTick < STALL_TICKS) return no("ждёт: 3 с без прогресса ещё не прошло");

		// Навигация и так ведёт к цели — подкоп не нужен.
		Path path = mob.m_21573_().m_26570_();
		if (path != null && path.m_77403_() && !mob.m_21573_().m_26571_()
				&& path.m_77395_() != null && path.m_77395_().m_77288_().m_123333_(believed) <= 2)
			return no("у навигации полный путь к цели");

		// Копать можно только стоя на земле.
		if (!mob.m_20096_()) return no("не на земле");

		// Цель уже занята другим сапёром.
		if (!SapperClaims.claim(t.m_20148_(), mob.m_20148_(), mob.m_9236_().m_46467_())) {
			// The stall timer restarts, so this mob does not retry the claim every tick while
			// another one digs.
			lastGainTick = now;
			return no("к цели роет другой");
		}

		log("застрял в погоне за {} ({} блоков), заказываю план",
				t.m_7755_().getString(), (int) dist);
		submitPlan(believed);
		// Never starts on the tick the request is sent. The start happens later, when the finished
		// plan is picked up above.
		return false;
	}

	/** Записать причину отказа, не повторяя одну и ту же подряд. */
	private boolean no(String why) {
		if (!why.equals(lastNo)) { lastNo = why; log("не включаюсь: {}", why); }
		return false;
	}

	private String lastNo;

	private static final Set<Integer> WATCHED = ConcurrentHashMap.newKeySet();
	private static final Map<Integer, Deque<String>> NOTES = new ConcurrentHashMap<>();

	/** Взять моба под наблюдение: его решения копятся в {@link #notes}. */
	public static void watch(int mobId) { WATCHED.add(mobId); NOTES.put(mobId, new ArrayDeque<>()); }
	public static void unwatch(int mobId) { WATCHED.remove(mobId); NOTES.remove(mobId); }

	/** Последние записи наблюдаемого моба; пусто, если он не под наблюдением. */
	public static List<String> notes(int mobId) {
		Deque<String> d = NOTES.get(mobId);
		// The copy gives the caller a snapshot that later logging does not change.
		return d == null ? List.of() : new ArrayList<>(d);
	}

	public static void clearAll() { WATCHED.clear(); NOTES.clear(); }

	private static final int NOTES_LIMIT = 6;

	private void log(String fmt, Object... args) {
		boolean watched = WATCHED.contains(mob.m_19879_());
		if (watched) {
			// Под наблюдением — храним последние записи для notes().
			String line = MessageFormatter.arrayFormat(fmt, args).getMessage();
			Deque<String> d = NOTES.get(mob.m_19879_());
			// Only the last NOTES_LIMIT (6) lines are kept.
			if (d != null) { d.addLast(line); while (d.size() > NOTES_LIMIT) d.removeFirst(); }
		}
		// Watched mobs log even when verbose logging is off.
		if (!watched && !KenshiLog.isVerbose()) return;
		// The mob id and position fill the two leading placeholders.
		Object[] all = new Object[args.length + 2];
		all[0] = mob.m_19879_(); all[1] = mob.m_20183_().m_123344_();
		System.arraycopy(args, 0, all, 2, args.length);
		AlviDor.LOGGER.debug("[SAPPER] #{} @{} " + fmt, all);
	}

	/**
	 * Снять область вокруг моба и цели (с полями {@link #BOX_MARGIN}) и поставить поиск плана в фоновую
	 * очередь. Все чанки области должны быть загружены, иначе попытка откладывается.
	 */
	private void submitPlan(BlockPos goal) {
		ServerLevel level = (ServerLevel) mob.m_9236_();
		BlockPos start = mob.m_20183_();
		int sx = Math.min(start.m_123341_(), goal.m_123341_()) - BOX_MARGIN,
				sz = Math.min(start.m_123343_(), goal.m_123343_()) - BOX_MARGIN;
		// Example: start (0,64,0), goal (10,70,-5) gives min (-6,58,-11) and max (16,78,6). Y is
		// clamped to the world's build limits.
		BlockPos min = new BlockPos(sx, Math.max(level.m_141937_(),
						Math.min(start.m_123342_(), goal.m_123342_()) - BOX_MARGIN), sz);
		// Сверху ещё два блока запаса.
		BlockPos max = new BlockPos(Math.max(start.m_123341_(), goal.m_123341_()) + BOX_MARGIN,
				Math.min(level.m_151558_() - 1, Math.max(start.m_123342_(), goal.m_123342_()) + BOX_MARGIN + 2),
				Math.max(start.m_123343_(), goal.m_123343_()) + BOX_MARGIN);

		// Охраняемые территории снимаются здесь, с живого мира.
		LongOpenHashSet prot = new LongOpenHashSet();
		// The >> 4 floors negative coordinates too: x from -6 to 16 covers chunks -1..1.
		for (int cx = min.m_123341_() >> 4; cx <= max.m_123341_() >> 4; cx++)
			for (int cz = min.m_123343_() >> 4; cz <= max.m_123343_() >> 4; cz++) {
				// One unloaded chunk cancels the whole attempt and sets the no-plan cooldown. No
				// partial plan is built.
				if (!LoadedChunks.chunk(level, cx, cz)) {
					cooldownUntil = mob.f_19797_ + COOLDOWN_NO_PLAN;
					return;
				}
				// Protection is sampled once per chunk, at its centre block.
				if (Territories.mobProtected(level, (cx << 4) + 8, (cz << 4) + 8))
					prot.add(ChunkPos.m_45589_(cx, cz));
			}

		// The region and terrain snapshot are built here on the server thread, so the planner only
		// reads what this call hands over.
		PathNavigationRegion region = new PathNavigationRegion(level, min, max);
		WorldTerrain terrain = new WorldTerrain(region, min, max, FreshPlacements.snapshot(level, min, max), prot,
				KenshiBlocks.SAPPER_SCAFFOLD.get(),
				SapperKit.toolsForPlanning(mob));
		// Height is rounded up and at least 2: a height of 1.95 gives 2, and 2.4 gives 3.
		int height = Math.max(2, Mth.m_14167_(mob.m_20206_()));
		SapperPlanner planner = new SapperPlanner(terrain, start, goal, height);
		log("вход плана: от {} к {}, рост {}, область {}..{}, территорий {}",
				start.m_123344_(), goal.m_123344_(), height, min.m_123344_(), max.m_123344_(), prot.size());
		pendingResult = null;
		pendingProtected = prot;
		// The background task only writes pendingResult. Callers read it only after isDone(), and
		// it is cleared just above so a result from an earlier request is never picked up.
		pending = new AsyncNav.Task(() -> pendingResult = planner.plan());
		AsyncNav.enqueue(pending, true);
	}

	@Override
	public void m_8056_() {
		stepIdx = 0;
		breakIdx = 0;
		workTicks = 0;
		stepTicks = 0;
		replans = 0;
		placed = false;
		mob.m_21573_().m_26573_();
		// The lock is paired with the unlock when the goal stops.
		mob.locomotion.lock(this);
	}

	@Override
	public boolean m_183429_() { return true; }

	@Override
	public boolean m_8045_() {
		LivingEntity t = mob.m_5448_();
		if (t == null || !t.m_6084_() || t != tracked || mob.isDown() || mob.m_20159_()) return false;
		// MAX_REPLANS 4 allows four replans. The fifth one ends the goal.
		if (replans > MAX_REPLANS) return false;
		// Бьют в упор — бросаем подкоп.
		LivingEntity hitter = mob.m_21188_();
		if (hitter != null && mob.f_19797_ - mob.m_21213_() < 10
				&& mob.m_20280_(hitter) < 16.0) return false;
		// Плана нет и не ждём, или план исчерпан — выходим.
		if (plan == null && pending == null) return false;
		if (plan != null && stepIdx >= plan.steps().size()) return false;
		// Renewing the claim every tick keeps ownership of the target fresh while working.
		return SapperClaims.claim(t.m_20148_(), mob.m_20148_(), mob.m_9236_().m_46467_());
	}

	@Override
	public void m_8041_() {
		// Every lock taken at start is undone here. The cooldown and stall reset keep the goal
		// from restarting right away.
		mob.locomotion.unlock(this);
		clearCrack();
		SapperKit.stow(mob, parked);
		parked = -1;
		if (tracked != null) SapperClaims.release(tracked.m_20148_(), mob.m_20148_());
		if (pending != null) pending.cancelled = true;
		pending = null;
		plan = null;
		cooldownUntil = mob.f_19797_ + COOLDOWN_AFTER;
		lastGainTick = mob.f_19797_;
		// With no tracked target the best distance starts at the maximum, so the first reading
		// always counts.
		bestDist = tracked != null ? mob.m_20270_(tracked) : Double.MAX_VALUE;
	}

	@Override
	public void m_8037_() {
		ServerLevel level = (ServerLevel) mob.m_9236_();
		LivingEntity t = tracked;

		// Пока план считается, стоим на месте.
		if (pending != null) {
			holdStill();
			if (!pending.isDone()) return;
			pending = null;
			plan = pendingResult;
			protectedChunks = pendingProtected;
			// An empty result leaves both plan and pending null, so the next continue check ends
			// the goal.
			if (plan == null || plan.steps().isEmpty()) {
				plan = null;
				return;
			}
			stepIdx = 0;
			breakIdx = 0;
			workTicks = 0;
			stepTicks = 0;
			placed = false;
			return;
		}

		if (plan == null || stepIdx >= plan.steps().size()) { holdStill(); return; }

		// Раз в секунду: не ушла ли цель от точки, к которой строился план.
		if (mob.f_19797_ % 20 == 0) {
			BlockPos believed = HuntMemory.believedPos(mob, t);
			if (believed != null && believed.m_123333_(plan.goal()) > 2) {
				replan(t, "цель ушла");
				return;
			}
		}
		SapperPlanner.Step step = plan.steps().get(stepIdx);
		if (stepTicks == 0) stepBudgetTicks = stepBudget(level, step);
		stepTicks++;
		// A step running over its budget means the plan no longer matches the world.
		if (stepTicks > stepBudgetTicks) { replan(t, "шаг " + step.kind() + " просрочен"); return; }

		// 1) Сначала ломаем все блоки шага.
		while (breakIdx < step.breaks().size()) {
			BlockPos b = step.breaks().get(breakIdx);
			BlockState s = level.m_8055_(b);
			// Blocks already gone, with no fluid, are skipped within the same tick.
			if (s.m_60812_(level, b).m_83281_() && s.m_60819_().m_76178_()) {
				breakIdx++;
				continue;
			}
			// Reach is measured from the eyes to the block centre, 4.5 blocks.
			if (mob.m_146892_().m_82557_(Vec3.m_82512_(b)) > REACH_SQ) {
				replan(t, "не дотянуться до " + b.m_123344_());
				return;
			}
			// Живая проверка: мир мог измениться с момента снимка.
			if (!WorldTerrain.liveBreakable(level, b, protectedChunks, scaffold())) {
				replan(t, "нельзя ломать " + s.m_60734_());
				return;
			}
			// One dig tick per game tick. Movement waits until every block of the step is broken.
			dig(level, b, s);
			return;
		}

		// 2) Затем опора или настил и движение к концу шага.
		switch (step.kind()) {
			case BRIDGE -> {
				if (!placed) {
					holdStill();
					mob.m_21563_().m_24964_(Vec3.m_82512_(step.place()));
					if (!place(level, step.place())) { replan(t, "настил не встал"); return; }
					placed = true;
					return;
				}
				moveTo(step.to());
			}
			case PILLAR -> {
				BlockPos base = step.place();
				if (!placed) {
					// Прыгаем на месте опоры и ставим её под себя, когда поднялись выше.
					mob.m_21566_().m_6849_(base.m_123341_() + 0.5, base.m_123342_(), base.m_123343_() + 0.5, 0.6);
					if (mob.m_20096_()) mob.m_21569_().m_24901_();
					// The pillar block goes under the mob only once its feet are more than one
					// block above the base.
					if (mob.m_20186_() > base.m_123342_() + 1.0) {
						if (!place(level, base)) { replan(t, "опора не встала"); return; }
						placed = true;
					}
					return;
				}
				moveTo(step.to());
			}
			case FALL -> {
				mob.gapJumpUntil = mob.f_19797_ + 10;
				moveTo(step.to());
			}
			case ASCEND -> {
				moveTo(step.to());
				// Упёрся в уступ — подпрыгнуть.
				if (mob.m_20096_() && mob.f_19862_) mob.m_21569_().m_24901_();
			}
			default -> moveTo(step.to());
		}

		// The step counters reset only after arrival, which needs ground contact.
		if (arrived(step.to())) {
			stepIdx++;
			breakIdx = 0;
			workTicks = 0;
			stepTicks = 0;
			placed = false;
		}
	}

	/** Блок, из которого ставятся опоры и настилы. */
	private Block scaffold() { return KenshiBlocks.SAPPER_SCAFFOLD.get(); }

	/**
	 * Ломать блок по тикам: смотрит на него, показывает трещину и звук; при смене блока достаёт
	 * подходящий инструмент.
	 */
	private void dig(ServerLevel level, BlockPos b, BlockState s) {
		holdStill();
		mob.m_21563_().m_24964_(Vec3.m_82512_(b));
		// A new block restarts the dig count and draws a fitting tool. parked keeps what stow must
		// give back.
		if (!b.equals(cracking)) {
			clearCrack();
			cracking = b;
			workTicks = 0;
			parked = SapperKit.draw(mob, s, parked);
		}

		// The needed ticks are recomputed every tick with the tool now in hand.
		int need = WorldTerrain.digTicks(s, level, b, mob.m_21205_());
		workTicks++;
		// Swing and sound play on ticks 1, 7, 13 and so on.
		if (workTicks % 6 == 1) { // замах и звук раз в 6 тиков
			mob.m_6674_(InteractionHand.MAIN_HAND);
			SoundType sound = s.m_60827_();
			level.m_5594_(null, b, sound.m_56778_(), SoundSource.BLOCKS,
					sound.m_56773_() * 0.6F, sound.m_56774_() * 0.8F);
		}
		// Crack stage runs 0..9. Example: need 30, tick 15 gives stage 5.
		level.m_6801_(mob.m_19879_(), b, Math.min(9, workTicks * 10 / need));

		if (workTicks >= need) {
			clearCrack();
			level.m_46953_(b, true, mob);
			workTicks = 0;
			breakIdx++;
		}
	}

	/** Поставить опору; уже стоящий там твёрдый блок тоже годится. */
	private boolean place(ServerLevel level, BlockPos p) {
		BlockState now = level.m_8055_(p);
		// An occupied spot counts as placed only if its block has a collision shape.
		if (!now.m_60795_()) return !now.m_60812_(level, p).m_83281_();
		BlockState st = scaffold().m_49966_();
		// Placement is refused when something obstructs the spot.
		if (!level.m_45752_(st, p, CollisionContext.m_82749_())) return false;
		level.m_7731_(p, st, 3);
		SoundType sound = st.m_60827_();
		level.m_5594_(null, p, sound.m_56777_(), SoundSource.BLOCKS,
				sound.m_56773_(), sound.m_56774_());
		return true;
	}

	private void moveTo(BlockPos to) {
		mob.m_21573_().m_26573_();
		mob.m_21566_().m_6849_(to.m_123341_() + 0.5, to.m_123342_(), to.m_123343_() + 0.5, 1.0);
	}

	private void holdStill() {
		mob.m_21573_().m_26573_();
		mob.m_21566_().m_6849_(mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), 0.0);
	}

	private boolean arrived(BlockPos to) {
		double dx = mob.m_20185_() - (to.m_123341_() + 0.5);
		double dz = mob.m_20189_() - (to.m_123343_() + 0.5);
		// Arrived means within 0.35 horizontally and 0.6 vertically of the block, and standing on
		// ground.
		return dx * dx + dz * dz < 0.35 * 0.35
				&& Math.abs(mob.m_20186_() - to.m_123342_()) < 0.6
				&& mob.m_20096_();
	}

	/** Бюджет шага в тиках: 80 плюс время ломания всех его блоков текущим инструментом. */
	private int stepBudget(ServerLevel level, SapperPlanner.Step step) {
		// Example: two blocks taking 20 and 30 ticks give a budget of 80 + 20 + 30 = 130.
		int sum = 80;
		for (BlockPos b : step.breaks()) {
			sum += WorldTerrain.digTicks(level.m_8055_(b), level, b, mob.m_21205_());
		}
		return sum;
	}

	/** Пересчитать план по свежему миру от текущего положения цели; после {@link #MAX_REPLANS} — сдаться. */
	private void replan(LivingEntity t, String why) {
		log("перепланирую: {} (шаг {} из {}, попытка {})",
				why, stepIdx, plan == null ? 0 : plan.steps().size(), replans + 1);
		clearCrack();
		int used = replans;
		// The counter rises before the limit check, so the attempt that passes the limit submits
		// nothing.
		this.replans = used + 1;
		plan = null;
		if (this.replans > MAX_REPLANS) return;
		BlockPos believed = HuntMemory.believedPos(mob, t);
		// With no believed position nothing is submitted. Plan and pending are then both null,
		// which ends the goal.
		if (believed != null) submitPlan(believed);
	}

	/** Убрать трещину с блока, если она показывается. */
	private void clearCrack() {
		if (cracking != null && mob.m_9236_() instanceof ServerLevel sl) {
			// Stage -1 removes the crack for this mob id.
			sl.m_6801_(mob.m_19879_(), cracking, -1);
		}
		cracking = null;
	}
}
