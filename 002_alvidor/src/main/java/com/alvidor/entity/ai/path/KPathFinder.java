package com.alvidor.entity.ai.path;

import com.alvidor.AlviDor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BinaryHeap;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.Target;

/**
 * Дочерний класс {@link PathFinder} со своим A*.
 *
 * <p>Что дописали против ванилы:
 * <ul>
 *   <li>цель-снап: нестоячая точка заменяется на ближайшую стоячую;</li>
 *   <li>цель не достигнута — отдаём частичный путь к цели, до которой
 *       подобрались ближе всех, а не {@code null};</li>
 *   <li>частичный путь обрезается перед падением/спуском и перед
 *       глубоким перепадом ниже высоты цели.</li>
 * </ul>
 */
public final class KPathFinder extends PathFinder
{
	/** Размер буфера соседей. */
	public static final int MAX_NEIGHBORS = 64;

	/**
	 * Shared scratch buffers reused by every search, so one finder must not run two searches at
	 * the same time.
	 */
	private final Node[] neighbors = new Node[MAX_NEIGHBORS];
	private final BinaryHeap openSet = new BinaryHeap();
	private final KenshiNodeEvaluator eval;
	private final int maxVisitedNodes;

	/** Сколько нод раскрыл последний поиск. */
	public int lastVisited;

	/** Как поиск закончился — для отладчика пути.
	 *  REACHED / NO_GOAL / BUDGET (не хватило узлов, дали частичный) /
	 *  EXHAUSTED (открытый список опустел) */
	public enum Outcome { REACHED, NO_GOAL, BUDGET, EXHAUSTED }
	public Outcome lastOutcome = Outcome.REACHED;

	private static final int SNAP = 2;
	private static final int DROP = 5;
	/**
	 * System properties are read once, when the class loads. Changing them later has no effect.
	 */
	private static final boolean NO_SNAP = Boolean.getBoolean("alvidor.noGoalSnap");

	public KPathFinder(final KenshiNodeEvaluator eval, final int maxVisitedNodes)
	{
		super(eval, maxVisitedNodes);
		this.eval = eval;
		this.maxVisitedNodes = maxVisitedNodes;
	}

	@Nullable
	@Override
	public Path m_77427_(final PathNavigationRegion region, final Mob mob,
						 final Set<BlockPos> targets, final float maxRange, final int reachRange,
						 final float searchDepthMultiplier)
	{
		// Cleared before the evaluator is prepared, so nothing from an earlier search is left in
		// the queue. search() clears it again before seeding it.
		openSet.m_77081_();
		this.eval.m_6028_(region, mob);
		try
		{
			final Node start = this.eval.m_7171_();
			if (start == null)
				return null;

			// цель-снап: каждая цель привязывается к стоячей клетке,
			// маппинг хранит исходную позицию
			final Map<Target, BlockPos> goals = new HashMap<>();
			for (BlockPos p : targets)
			{
				// The map key is the snapped cell. The value is the caller's original position,
				// and that becomes the Path's target. If two originals produce an equal key, the
				// later one replaces the earlier.
				final BlockPos g = this.snapGoal(p);
				if (g != null)
					goals.put(this.eval.m_7568_(g.m_123341_(), g.m_123342_(), g.m_123343_()), p);
			}
			if (goals.isEmpty())
			{
				this.lastVisited = 0;
				this.lastOutcome = Outcome.NO_GOAL;
				// Logs only the first requested target, and at most 40 times per process.
				if (NO_GOAL_LOG && NO_GOAL_LOGGED.getAndIncrement() < 40)
					logNoGoal(region, mob, targets.iterator().next());
				return null;
			}

			return this.search(start, goals, maxRange, reachRange, searchDepthMultiplier);
		}
		finally
		{
			// Runs on every exit, including the early nulls and exceptions, so the evaluator is
			// always released.
			this.eval.m_6802_();
		}
	}

	private static final boolean NO_GOAL_LOG = Boolean.getBoolean("alvidor.pathNoGoalLog");
	private static final AtomicInteger NO_GOAL_LOGGED = new AtomicInteger();

	/**
	 * Логирует блоки колонны вокруг цели, к которой не нашлась стоячая клетка.
	 */
	private void logNoGoal(final PathNavigationRegion region, final Mob mob, final BlockPos p)
	{
		final StringBuilder sb = new StringBuilder();
		for (int dy = -2; dy <= 2; dy++)
		{
			final BlockState st =
				region.m_8055_(p.m_7918_(0, dy, 0));
			sb.append(dy).append('=')
			  .append(BuiltInRegistries.f_256975_
				  .m_7981_(st.m_60734_()).m_135815_())
			  .append(' ');
		}
		AlviDor.LOGGER.warn(
			"[A*] цель не стоячая {} у {} ({}×{}): {} тип {}", p.m_123344_(),
			mob.m_6095_().m_147048_(), mob.m_20205_(), mob.m_20206_(), sb,
			this.eval.debugType(p.m_123341_(), p.m_123342_(), p.m_123343_()));
	}

	/**
	 * Ближайшая стоячая позиция в окрестности ±2 по X/Z и от -2 до +1
	 * по Y, иначе стоячая клетка ниже по колонне на 3..5 блоков, иначе
	 * null.
	 */
	@Nullable
	private BlockPos snapGoal(final BlockPos p)
	{
		// Already standable, or snapping disabled: the position is used unchanged.
		if (NO_SNAP || this.eval.standableGoal(p.m_123341_(), p.m_123342_(), p.m_123343_()))
			return p;
		BlockPos best = null;
		int bestD = Integer.MAX_VALUE;
		// смещение по вертикали весит вдвое больше горизонтального
		for (int dy = -2; dy <= 1; dy++)
			for (int dx = -2; dx <= 2; dx++)
				for (int dz = -2; dz <= 2; dz++)
				{
					// A vertical step weighs double. (1,0,0) gives 1, dy=-1 gives 2, and (2,2,0)
					// gives 8. Strict < keeps the first candidate found on ties, and dy runs
					// upward, so lower cells win ties. d == 0 is the point itself, which was
					// already rejected.
					final int d = dx * dx + dz * dz + dy * dy * 2;
					if (d != 0 && d < bestD && this.eval.standableGoal(
							p.m_123341_() + dx, p.m_123342_() + dy, p.m_123343_() + dz))
					{
						bestD = d;
						best = p.m_7918_(dx, dy, dz);
					}
				}
		if (best != null)
			return best;
		// рядом опоры нет — ищем её ниже по колонне (3..5 блоков)
		for (int dy = -3; dy >= -5; dy--)
			if (this.eval.standableGoal(p.m_123341_(), p.m_123342_() + dy, p.m_123343_()))
				return p.m_7918_(0, dy, 0);
		return null;
	}

	@Nullable
	private Path search(final Node start, final Map<Target, BlockPos> goals,
						final float maxRange, final int reachRange, final float mult)
	{
		final Set<Target> targets = goals.keySet();
		start.f_77275_ = 0.0F;
		start.f_77276_ = bestH(start, targets);
		start.f_77277_ = start.f_77276_;
		this.openSet.m_77081_();
		this.openSet.m_77084_(start);

		final List<Target> reached = new ArrayList<>(targets.size());
		// Truncated. For example, 200 nodes × 1.5 gives 300. Because of the pre-increment below,
		// at most limit-1 nodes are expanded.
		final int limit = (int) (this.maxVisitedNodes * mult);
		int visited = 0;

		while (!this.openSet.m_77092_() && ++visited < limit)
		{
			final Node cur = this.openSet.m_77091_();
			cur.f_77279_ = true;

			// Every target within reachRange of this node is marked. The search stops at the first
			// node that reaches any target.
			for (Target t : targets)
				if (cur.m_77304_(t) <= reachRange)
				{
					t.m_77509_();
					reached.add(t);
				}
			if (!reached.isEmpty())
				break;

			// Nodes at straight-line distance maxRange or more from start are still closed and
			// goal-checked, but never expanded.
			if (cur.m_77293_(start) >= maxRange)
				continue;

			final int n = this.eval.m_6065_(this.neighbors, cur);
			for (int i = 0; i < n; i++)
			{
				final Node nb = this.neighbors[i];
				// edgeCost -1 = у ребра нет своей стоимости, берём длину шага
				final float step = cur.m_77293_(nb);
				final float edge = this.eval.edgeCost[i];
				final float cost = edge == -1.0F ? step + nb.f_77281_ : edge + nb.f_77281_;
				// walked adds up raw step lengths, separate from g. This lets maxRange cap the
				// distance travelled whatever the edge costs and penalties are.
				final float walked = cur.f_77280_ + step;
				final float g = cur.f_77275_ + cost;
				if (walked < maxRange && (!nb.m_77303_() || g < nb.f_77275_))
				{
					nb.f_77280_ = walked;
					nb.f_77278_ = cur;
					nb.f_77275_ = g;
					// запоминаем, каким ходом и с какой скоростью пришли в ноду
					if (nb instanceof KNode kn)
					{
						kn.move = this.eval.edgeMove[i];
						kn.speed = this.eval.edgeSpeed[i];
					}
					// эвристика с весом 1.5 тянет поиск к цели
					nb.f_77276_ = bestH(nb, targets) * 1.5F;
					// A node already queued is re-prioritised. A new node gets its f set before
					// insertion.
					if (nb.m_77303_())
						this.openSet.m_77086_(nb, nb.f_77275_ + nb.f_77276_);
					else
					{
						nb.f_77277_ = nb.f_77275_ + nb.f_77276_;
						this.openSet.m_77084_(nb);
					}
				}
			}
		}

		this.lastVisited = visited;
		// REACHED takes priority over BUDGET. EXHAUSTED means the queue emptied first.
		this.lastOutcome = !reached.isEmpty() ? Outcome.REACHED
			: visited >= limit ? Outcome.BUDGET : Outcome.EXHAUSTED;
		if (DEBUG)
		{
			final Node b = targets.iterator().next().m_77508_();
			AlviDor.LOGGER.warn(
				"[A*] старт {} {} {}: раскрыто {} из {}, дошли={}, дальность {}, ближе всех {} {} {}",
				start.f_77271_, start.f_77272_, start.f_77273_, visited, limit, !reached.isEmpty(), maxRange,
				b == null ? "-" : b.f_77271_, b == null ? "-" : b.f_77272_, b == null ? "-" : b.f_77273_);
		}

		Path best = null;
		if (!reached.isEmpty())
		{
			// из дошедших целей берём самый короткий путь
			for (Target t : reached)
			{
				final Path p = reconstruct(t.m_77508_(), goals.get(t), true);
				if (best == null || p.m_77398_() < best.m_77398_())
					best = p;
			}
		}
		else for (Target t : targets)
		{
			// With no target reached, each target's closest node is trimmed by safePrefix, and the
			// path nearest its target wins.
			final Path p = reconstruct(safePrefix(t.m_77508_(), goals.get(t).m_123342_()),
				goals.get(t), false);
			// ближе к цели, при равенстве короче по нодам
			if (best == null || p.m_77407_() < best.m_77407_()
				|| (p.m_77407_() == best.m_77407_() && p.m_77398_() < best.m_77398_()))
				best = p;
		}
		return best;
	}

	/**
	 * Обрезает частичный путь перед первым ходом вида 3 или 4, а если
	 * конец пути ниже цели — перед первым перепадом больше блока вниз,
	 * уходящим ниже высоты цели.
	 */
	private static Node safePrefix(final Node end, final int targetY)
	{
		// Built root-first. Index 0 is the start node and is never cut, so the result is always a
		// node on this chain.
		final List<Node> chain = new ArrayList<>();
		for (Node n = end; n != null; n = n.f_77278_)
			chain.add(0, n);
		for (int i = 1; i < chain.size(); i++)
		{
			if (chain.get(i) instanceof KNode k
				&& (Moves.kind(k.move) == 3 || Moves.kind(k.move) == 4))
				return chain.get(i - 1);

			// остаёмся на последней клетке перед глубоким спуском ниже цели
			if (end.f_77272_ < targetY - 1 && chain.get(i).f_77272_ < chain.get(i - 1).f_77272_ - 1
				&& chain.get(i).f_77272_ < targetY - 1)
				return chain.get(i - 1);
		}
		return end;
	}

	private static float bestH(final Node node, final Set<Target> targets)
	{
		// Float.MAX_VALUE if there are no targets. The only caller passes a non-empty set.
		float min = Float.MAX_VALUE;
		for (Target t : targets)
		{
			final float d = node.m_77293_(t);
			t.m_77503_(d, node);
			min = Math.min(d, min);
		}
		return min;
	}

	private static Path reconstruct(final Node end, final BlockPos target, final boolean reached)
	{
		final List<Node> list = new ArrayList<>();
		Node n = end;
		list.add(0, n);
		while (n.f_77278_ != null)
		{
			n = n.f_77278_;
			list.add(0, n);
		}
		return new Path(list, target, reached);
	}

	private static final boolean DEBUG = Boolean.getBoolean("alvidor.pathDebug");
}
