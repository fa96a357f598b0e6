package com.alvidor.war;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.util.LoadedChunks;
import com.alvidor.war.paper.PaperBattle;
import com.alvidor.war.siege.Siege;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * When two campaigns meet on the road they fight: on paper while nobody is near, with
 * real bodies while a player watches. A side past its breakAt() is beaten.
 */
public final class Meet {

	/** A player within this radius makes the fight live. */
	static final double LIVE_RANGE = 96;
	/** Distance between the two squads when they are placed. */
	static final double GAP = 16;

	/** Live play is given up after this many ticks. */
	static final long LIVE_LIMIT = 4800;
	/** Any fight ends after this many ticks. */
	static final long LIMIT = 6000L;
	/** A broken side is wiped out when the winner is at least this many times as strong. */
	static final double WIPE_EDGE = 2;

	/** One live fight clash between campaigns. */
	public static final class Clash {
		public final UUID id;
		public final UUID a, b;
		public final double x, z;
		public final double dirX, dirZ;
		final long started;
		final int startA, startB;
		boolean live;
		boolean done;
		long liveSince = -1;
		/** Routing taken from this fight, set at the end or by timeout. A clash outlives
		 *  a saved-and-reloaded stage, so the stage reads its routing from here instead
		 *  of from anything it remembered itself. */
		@Nullable
		Stage nextA, nextB;
		String why = "";
		/** Loaded from disk - the paper battle is built from this once the level exists. */
		@Nullable
		CompoundTag paperSaved;
		/** The fight played on paper while it is not live. */
		@Nullable
		transient PaperBattle paper;

		Clash(UUID id, UUID a, UUID b, double x, double z, double dirX, double dirZ, long started,
				int startA, int startB) {
			this.id = id;
			this.a = a;
			this.b = b;
			this.x = x;
			this.z = z;
			this.dirX = dirX;
			this.dirZ = dirZ;
			this.started = started;
			this.startA = startA;
			this.startB = startB;
		}

		public boolean live() {
			return live;
		}

		/** The routing owed to that campaign once the fight is over - null while it stands. */
		@Nullable
		Stage next(UUID campaign) {
			// Any id other than a gets b's routing, so callers must pass one of the two campaigns.
			return campaign.equals(a) ? nextA : nextB;
		}

		CompoundTag save() {
			var t = new CompoundTag();
			t.m_128362_("id", id);
			t.m_128362_("a", a);
			t.m_128362_("b", b);
			t.m_128347_("x", x);
			t.m_128347_("z", z);
			t.m_128347_("dx", dirX);
			t.m_128347_("dz", dirZ);
			t.m_128356_("started", started);
			t.m_128405_("sa", startA);
			t.m_128405_("sb", startB);
			t.m_128379_("done", done);
			if (nextA != null) t.m_128359_("na", nextA.name());
			if (nextB != null) t.m_128359_("nb", nextB.name());
			t.m_128359_("why", why);
			// A deployed fight has no paper battle to save.
			var p = paper != null ? paper.save() : paperSaved;
			// A live clash saves no paper state; its fighters are folded back from the world
			// instead.
			if (p != null && !live) t.m_128365_("paper", p);
			return t;
		}

		static Clash load(CompoundTag t) {
			var k = new Clash(t.m_128342_("id"), t.m_128342_("a"), t.m_128342_("b"),
					t.m_128459_("x"), t.m_128459_("z"), t.m_128459_("dx"), t.m_128459_("dz"),
					t.m_128454_("started"), t.m_128451_("sa"), t.m_128451_("sb"));
			k.done = t.m_128471_("done");
			if (t.m_128441_("na")) k.nextA = Stage.valueOf(t.m_128461_("na"));
			if (t.m_128441_("nb")) k.nextB = Stage.valueOf(t.m_128461_("nb"));
			k.why = t.m_128461_("why");
			if (t.m_128441_("paper")) k.paperSaved = t.m_128469_("paper");
			return k;
		}
	}

	private Meet() {}

	/** Stage handler for MEET: waits for the clash to end and takes its routing. */
	static final class Stand implements StageHandler {
		@Override
		public long limit(ServerLevel level, Campaign c) {
			return 7200;
		}

		@Override
		public Step tick(ServerLevel level, Campaign c, long now, long dt) {
			var k = of(CampaignData.get(level), c.id);
			if (k == null) {
				// No clash found: a raid goes on, anything else turns home.
				return new Step(c.kind == Campaign.Kind.RAID ? Stages.next(c, Stage.MEET) : Stage.HOMEWARD,
						"встречи нет - дальше");
			}
			// A null step keeps the campaign waiting in MEET.
			if (!k.done) return null;
			var n = k.next(c.id);
			// A clash that ended with no routing for this side sends it to withdraw.
			return new Step(n == null ? Stage.WITHDRAW : n, k.why);
		}

		@Override
		public Step timeout(ServerLevel level, Campaign c, long now) {
			// foldAll writes the fight back as it stood before both sides withdraw.
			var data = CampaignData.get(level);
			var k = of(data, c.id);
			if (k != null) {
				// Bodies are folded before the clash is marked done so both rosters are whole when
				// they withdraw. Stand's limit of 7200 ticks is past LIMIT, so this runs only if
				// the clash did not end by itself.
				foldAll(level, k, data.byId(k.a), data.byId(k.b));
				k.done = true;
				k.nextA = k.nextB = Stage.WITHDRAW;
				k.why = "предел встречи";
			}
			return new Step(Stage.WITHDRAW, "вышел предел встречи");
		}
	}

	/** Starts a fight clash between two campaigns that came to the same place. */
	public static void start(ServerLevel level, Campaign a, Campaign b) {
		var data = CampaignData.get(level);
		double dx = b.x - a.x, dz = b.z - a.z;
		// The floor on the distance avoids dividing by zero when both campaigns stand on the same
		// spot; the direction is then zero.
		double d = Math.max(1e-6, Math.hypot(dx, dz));
		var k = new Clash(UUID.randomUUID(), a.id, b.id,
				(a.x + b.x) / 2.0, (a.z + b.z) / 2.0, dx / d, dz / d, level.m_46467_(),
				a.alive(), b.alive());
		data.clashes.put(k.id, k);
		Campaigns.advance(level, data, a, Stage.MEET, "перехвачен у " + (int) k.x + " " + (int) k.z);
		Campaigns.advance(level, data, b, Stage.MEET, "догнали поход " + WarLog.shortId(a));
		var sa = Campaigns.ownerOnline(level, a);
		var sb = Campaigns.ownerOnline(level, b);
		if (sa != null) sa.m_5661_(Component.m_237110_("alvidor.war.meet.intercepted", a.target.name()), false);
		if (sb != null) sb.m_5661_(Component.m_237110_("alvidor.war.meet.caught", b.target.name()), false);
	}

	/** Active fight clash for a campaign; stages read their own routing from it. */
	@Nullable
	public static Clash of(CampaignData data, UUID campaign) {
		for (var k : data.clashes.values())
			if (k.a.equals(campaign) || k.b.equals(campaign)) return k;
		return null;
	}

	/** Advances every fight clash; called from the campaign tick. */
	static void tick(ServerLevel level, CampaignData data) {
		if (data.clashes.isEmpty()) return;
		// Iterates over a copy because finished clashes are removed from the map inside the loop.
		for (var k : new ArrayList<>(data.clashes.values())) {
			var a = data.byId(k.a);
			var b = data.byId(k.b);
			if (k.done) {
				// The clash is over but a campaign still waits for its routing - keep it
				// until the stage has read it.
				if ((a != null && a.stage() == Stage.MEET) || (b != null && b.stage() == Stage.MEET)) continue;
				data.clashes.remove(k.id);
				continue;
			}
			// A failing clash must not stop the tick; each clash stands alone.
			try {
				if (a == null || b == null || a.alive() == 0 || b.alive() == 0) {
					// One side is gone or empty: fold what is out and settle both routings.
					foldAll(level, k, a, b);
					finishEmpty(k, a, b);
					continue;
				}
				step(level, data, k, a, b);
			} catch (Throwable t) {
				// A broken clash is folded and both sides withdraw.
				if (t instanceof VirtualMachineError vm) throw vm;
				WarLog.broken("встреча " + k.id + " упала", t);
				foldAll(level, k, a, b);
				k.done = true;
				k.nextA = k.nextB = Stage.WITHDRAW;
				k.why = "сбой встречи";
			}
		}
		data.m_77762_();
	}

	/** One fight tick for a fight both campaigns still stand in. */
	private static void step(ServerLevel level, CampaignData data, Clash k, Campaign a, Campaign b) {
		long now = level.m_46467_();
		boolean over = now - k.started >= LIMIT;
		boolean watched = watched(level, k);

		if (k.live) {
			int missing = refresh(k, a, now) + refresh(k, b, now);
			// Without a watcher, with bodies gone or past the live limit the fight goes back to paper.
			if (!watched || missing > 0 || now - k.liveSince >= LIVE_LIMIT) {
				foldAll(level, k, a, b);
				WarLog.note(a, "встреча свёрнута на бумагу: " + (!watched ? "игрок ушёл"
						: missing > 0 ? "тела выгрузились" : "предел живого боя"));
				return;
			}
			orders(k, a, b);
			int[] ua = standing(k, a), ub = standing(k, b);
			// Losses are measured against the count alive when the clash started, not against the
			// current roster.
			boolean brokeA = broken(a, k.startA, ua[0]), brokeB = broken(b, k.startB, ub[0]);
			if (brokeA || brokeB || over) {
				// The downed ids and the powers in ua and ub come from the live bodies, so they
				// are taken before foldAll folds those bodies away.
				var downA = downIds(k, a);
				var downB = downIds(k, b);
				foldAll(level, k, a, b);
				finish(level, k, a, b, brokeA, brokeB, downA, downB, ua[1], ub[1]);
			}
			return;
		}

		var pb = paper(level, k, a, b);
		// Deploying needs a watcher, time left before LIVE_LIMIT counted from the clash start, and
		// standable ground; if deploy refuses, the paper battle still steps this tick.
		if (watched && !over && now - k.started < LIVE_LIMIT && deploy(level, k, a, b, pb)) return;
		pb.step(1);
		if (pb.over() || over) {
			var r = pb.result();
			// Write the paper result back into the rosters before finishing.
			List<UUID> downA = new ArrayList<>(), downB = new ArrayList<>();
			absorb(level, pb, a, downA);
			absorb(level, pb, b, downB);
			// Both are dropped so the finished battle is neither stepped again nor saved.
			k.paper = null;
			k.paperSaved = null;
			// On paper a side also counts as beaten when nobody is left standing, even if the
			// battle did not report it broken.
			finish(level, k, a, b, r.broken()[0] || r.standing()[0] == 0, r.broken()[1] || r.standing()[1] == 0,
					downA, downB, power(level, a, downA), power(level, b, downB));
		}
	}

	/** Has the side fallen past its break. */
	private static boolean broken(Campaign c, int start, int up) {
		// A side that started with nobody standing counts as broken at once.
		if (start <= 0) return true;
		// The epsilon keeps a product that lands a hair above a whole number, such as
		// 3.0000000000000004, from rounding up to 4. Example: start 10 and breakAt() 0.3 give a
		// threshold of 3, so the side breaks once 3 or more are lost; losing everyone always
		// breaks.
		return up == 0 || start - up >= Math.ceil(c.breakAt() * start - 1e-9);
	}

	private static boolean watched(ServerLevel level, Clash k) {
		// Forces every clash to count as watched.
		if (testWatched) return true;
		// Distance is horizontal only; height is ignored.
		return level.m_6907_().stream().anyMatch(sp -> !sp.m_5833_()
				&& Math.hypot(sp.m_20185_() - k.x, sp.m_20189_() - k.z) <= LIVE_RANGE);
	}

	/** Test stand-in for a player inside LIVE_RANGE. */
	public static boolean testWatched;

	/** The paper battle of a clash, built from the rosters or the saved state once. */
	private static PaperBattle paper(ServerLevel level, Clash k, Campaign a, Campaign b) {
		if (k.paper != null) return k.paper;
		int y = LoadedChunks.surfaceOr(level, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(int) Math.floor(k.x), (int) Math.floor(k.z), level.m_5736_());
		if (k.paperSaved != null) {
			k.paper = PaperBattle.load(level, k.paperSaved, k.x, y, k.z);
		} else {
			List<CompoundTag> sa = new ArrayList<>();
			List<CompoundTag> sb = new ArrayList<>();
			for (var f : a.roster()) sa.add(f.body());
			for (var f : b.roster()) sb.add(f.body());
			k.paper = PaperBattle.of(level, PaperBattle.Scene.field(GAP), sa, sb, a.breakAt(), b.breakAt(),
					k.x, y, k.z);
		}
		// Cleared once the battle is built, so later calls reuse k.paper and never load again.
		k.paperSaved = null;
		return k.paper;
	}

	/** Pulls a paper battle's state back into the roster. */
	private static void absorb(ServerLevel level, PaperBattle pb, Campaign c, List<UUID> down) {
		// Snapshots of both sides, by UUID.
		var snaps = new HashMap<UUID, CompoundTag>();
		// Snapshots of both sides go into one map keyed by UUID; entries without a UUID are
		// skipped.
		for (int s = 0; s < 2; s++) for (var t : pb.snapshots(s)) if (t.m_128403_("UUID")) snaps.put(t.m_128342_("UUID"), t);
		// Dead fighters leave the roster; the rest take their paper body, downed ones are noted.
		for (var f : new ArrayList<>(c.roster())) {
			var st = pb.state(f.id);
			// Fighters the paper battle does not know keep their body unchanged.
			if (st == null) continue;
			if (st == PaperBattle.State.DEAD) { Campaigns.fallen(level, c, f.id, "пал во встрече"); continue; }
			var t = snaps.get(f.id);
			if (t != null) f.body(t);
			if (st == PaperBattle.State.DOWN) down.add(f.id);
		}
	}

	/**
	 * Unfolds both sides into the world as real bodies. Returns false while the ground
	 * around the meeting point is not standable.
	 */
	private static boolean deploy(ServerLevel level, Clash k, Campaign a, Campaign b, PaperBattle pb) {
		int cx = (int) k.x, cz = (int) k.z;
		int r = (int) GAP;
		// With GAP 16 this checks a 3 by 3 grid: offsets -16, 0 and 16 on each axis around the
		// meeting point.
		for (int dx = -r; dx <= r; dx += 16) for (int dz = -r; dz <= r; dz += 16) {
			if (!Siege.standable(level, cx + dx, cz + dz)) return false;
		}
		// Write the paper state back before placing the bodies.
		List<UUID> none = new ArrayList<>();
		absorb(level, pb, a, none);
		absorb(level, pb, b, none);
		k.paper = null;
		k.paperSaved = null;
		// Each side stands half the gap from the middle, facing the other.
		place(level, k, a, k.x - k.dirX * GAP / 2, k.z - k.dirZ * GAP / 2, k.dirX, k.dirZ);
		place(level, k, b, k.x + k.dirX * GAP / 2, k.z + k.dirZ * GAP / 2, -k.dirX, -k.dirZ);
		k.live = true;
		k.liveSince = level.m_46467_();
		WarLog.note(a, "встреча развёрнута телами: рядом игрок");
		return true;
	}

	/** Unfold a squad in rows of five around (x,z), facing (fx,fz). */
	private static void place(ServerLevel level, Clash k, Campaign c, double x, double z, double fx, double fz) {
		// Yaw 0 faces +z; facing +x gives atan2(-1, 0), which is -90 degrees.
		float yaw = (float) Math.toDegrees(Math.atan2(-fx, fz));
		int i = 0;
		for (var f : c.roster()) {
			// Five to a row, columns -2 to 2 centred on (x,z). Example: the eighth fighter (i = 7)
			// stands in row 1, column 0, one row behind the front.
			int row = i / 5, col = i % 5 - 2;
			i++;
			// Rows step back away from the foe and columns run across the facing, 1.5 blocks
			// apart.
			double px = x - fx * row * 1.5 - fz * col * 1.5;
			double pz = z - fz * row * 1.5 + fx * col * 1.5;
			int y = LoadedChunks.surfaceOr(level, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
					(int) Math.floor(px), (int) Math.floor(pz), level.m_5736_());
			var m = Fold.unfold(level, f, px, y, pz, yaw);
			// A fighter that fails to unfold stays undeployed; its slot in the rows is left empty.
			if (m == null) continue;
			m.setColumnBody();
			f.deployed(true);
			c.bodies.put(f.id, m);
			// Mark the body as part of this clash and its side.
			m.siege().clash(k.id);
			// Side 0 is campaign a, side 1 is campaign b.
			m.siege().side(c.id.equals(k.a) ? 0 : 1);
		}
	}

	/** Refreshes the side's siege state and counts deployed fighters whose bodies are gone. */
	private static int refresh(Clash k, Campaign c, long now) {
		Siege.refresh(c, now);
		int missing = 0;
		for (var f : c.roster()) {
			var m = f.deployed() ? c.bodies.get(f.id) : null;
			// A deployed fighter counts as missing when its body is absent, dead or removed.
			if (f.deployed() && (m == null || !m.m_6084_() || m.m_213877_())) missing++;
		}
		return missing;
	}

	/** Each side's bodies press the nearest foe; a downed body stands. */
	private static void orders(Clash k, Campaign a, Campaign b) {
		var ta = bodies(k, a);
		var tb = bodies(k, b);
		assign(ta, tb);
		assign(tb, ta);
	}

	private static void assign(List<KenshiMobBase> mine, List<KenshiMobBase> theirs) {
		for (var m : mine) {
			if (m.isDown()) continue;
			var t = m.m_5448_();
			// A body keeps its current target while that target is still a live, standing foe.
			if (t instanceof KenshiMobBase km && theirs.contains(km) && km.m_6084_() && !km.isDown()) continue;
			KenshiMobBase best = null;
			double bd = Double.MAX_VALUE;
			for (var e : theirs) {
				if (!e.m_6084_() || e.isDown()) continue;
				double d = e.m_20280_(m);
				if (d < bd) { bd = d; best = e; }
			}
			if (best != null) m.m_6710_(best);
		}
	}

	private static List<KenshiMobBase> bodies(Clash k, Campaign c) {
		List<KenshiMobBase> out = new ArrayList<>();
		for (var f : c.roster()) {
			var m = f.deployed() ? c.bodies.get(f.id) : null;
			if (m != null && m.m_6084_() && !m.m_213877_()) out.add(m);
		}
		return out;
	}

	/** {standing, power} of a side. */
	private static int[] standing(Clash k, Campaign c) {
		int up = 0, power = 0;
		for (var m : bodies(k, c)) {
			if (m.isDown()) continue;
			up++;
			power += Intel.power(m);
		}
		return new int[] {up, power};
	}

	/** Downed bodies of a side, by id. */
	private static List<UUID> downIds(Clash k, Campaign c) {
		List<UUID> out = new ArrayList<>();
		for (var m : bodies(k, c)) {
			if (m.isDown()) out.add(m.m_20148_());
		}
		return out;
	}

	/** Folds both sides back into their rosters; either campaign may be gone. */
	private static void foldAll(ServerLevel level, Clash k, @Nullable Campaign a, @Nullable Campaign b) {
		if (a != null) Siege.fold(level, a);
		if (b != null) Siege.fold(level, b);
		k.live = false;
	}

	/** Power of a side's fighters that are not down, measured on phantom bodies. */
	private static int power(ServerLevel level, Campaign c, List<UUID> down) {
		int p = 0;
		for (var f : c.roster()) {
			if (down.contains(f.id)) continue;
			var m = Fold.phantom(level, f.body());
			if (m == null) continue;
			p += Intel.power(m);
			// The phantom is only measured, then discarded.
			m.m_146870_();
		}
		return p;
	}

	/** Judges a beaten side, sets both routings and tells the owners. */
	private static void finish(ServerLevel level, Clash k, Campaign a, Campaign b, boolean brokeA, boolean brokeB,
			List<UUID> downA, List<UUID> downB, int powerA, int powerB) {
		// A wipe needs a lone broken side and a winner at least WIPE_EDGE times as strong.
		boolean wipeA = brokeA && !brokeB && powerB >= WIPE_EDGE * powerA;
		boolean wipeB = brokeB && !brokeA && powerA >= WIPE_EDGE * powerB;
		if (brokeA && !brokeB) judge(level, b, a, downA, wipeA);
		if (brokeB && !brokeA) judge(level, a, b, downB, wipeB);
		// It only counts as wiped when nobody is left standing.
		wipeA &= a.alive() == 0;
		wipeB &= b.alive() == 0;
		// On a win a goes on with its own route and b turns home; a broken side always withdraws,
		// and when both break both withdraw.
		k.nextA = brokeA ? Stage.WITHDRAW : Stages.next(a, Stage.MEET);
		k.nextB = brokeB ? Stage.WITHDRAW : Stage.HOMEWARD;
		k.why = brokeA && brokeB ? "обе стороны сломлены"
				: brokeA ? (wipeA ? "перехвачены и вырезаны" : "сломлены перехватом")
				: brokeB ? (wipeB ? "перехватчики вырезаны" : "перехватчики сломлены")
				: "никто не сломлен";
		k.done = true;
		WarLog.note(a, "встреча окончена: " + k.why + "; в строю " + a.alive() + " и " + b.alive());
		tell(level, a, brokeA, wipeA, b.target.name());
		tell(level, b, brokeB, wipeB, a.target.name());
	}

	/** The winner decides the fate of the loser's downed fighters, or of all of them on a wipe. */
	private static void judge(ServerLevel level, Campaign winner, Campaign loser, List<UUID> down, boolean wipe) {
		for (var f : new ArrayList<>(loser.roster())) {
			// Without a wipe only the fighters downed in the fight are judged.
			if (!wipe && !down.contains(f.id)) continue;
			Fate.apply(level, winner, loser, f, Fate.judge(level, winner, loser, f));
		}
	}

	/** One side is gone or empty: a standing attacker goes on, otherwise it withdraws; the other turns home. */
	private static void finishEmpty(Clash k, @Nullable Campaign a, @Nullable Campaign b) {
		k.done = true;
		// Only a still-standing a goes on; b always turns home.
		k.nextA = a != null && a.alive() != 0 ? Stages.next(a, Stage.MEET) : Stage.WITHDRAW;
		k.nextB = Stage.HOMEWARD;
		k.why = "одной из сторон нет";
	}

	/** Tells an online owner how the meeting went for his campaign. */
	private static void tell(ServerLevel level, Campaign c, boolean broke, boolean wiped, String where) {
		var sp = Campaigns.ownerOnline(level, c);
		if (sp == null) return;
		sp.m_5661_(Component.m_237110_(wiped ? "alvidor.war.meet.wiped"
				: broke ? "alvidor.war.meet.broke" : "alvidor.war.meet.held", c.alive(), where), false);
	}

	/** A deployed body died in the world: its fighter falls from the roster. */
	public static void died(ServerLevel level, KenshiMobBase mob) {
		var data = CampaignData.get(level);
		var c = data.holding(mob.m_20148_());
		if (c == null) return;
		var f = c.fighter(mob.m_20148_());
		// Only a deployed fighter falls here; it is marked undeployed before it is removed.
		if (f != null && f.deployed()) {
			f.deployed(false);
			Campaigns.fallen(level, c, f.id, "пал во встрече");
		}
	}
}
