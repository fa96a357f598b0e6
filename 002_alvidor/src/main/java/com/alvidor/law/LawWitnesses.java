package com.alvidor.law;

import com.alvidor.alife.Settlement;
import com.alvidor.combat.BodyRules;
import com.alvidor.crime.CrimeData;
import com.alvidor.crime.CrimeHandler;
import com.alvidor.crime.KenshiEffects;
import com.alvidor.crime.LawAuthority;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.polity.Polity;
import com.alvidor.polity.PolityRef;
import com.alvidor.talk.TalkEvent;
import com.alvidor.territory.Territories;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

public final class LawWitnesses {

	private LawWitnesses() {
	}

	public static final int RANGE = 24;

	/**
	 * Horizontal reach of the witness scan around each player; its vertical reach is 16.
	 */
	private static final double SCAN = 48.0;

	/**
	 * Maximum distance between a witness and the subject he judges.
	 */
	private static final double SUBJECTS = 24.0;

	/**
	 * Sight checks allowed per player per tick.
	 */
	private static final int LOS_BUDGET = 24;

	/** the law key of the land a subject was last seen standing on */
	private static final String LAND_TAG = "KenshiLawLand";

	/**
	 * A list of compound entries with Crime, Auth, PlaceKey, PlaceName and T (game time).
	 */
	private static final String TAG = "KenshiViolations";

	/**
	 * 300 ticks is 15 seconds at 20 ticks per second.
	 */
	public static final int DEBUFF_TICKS = 300;

	/**
	 * Seven in-game days at 24000 ticks each.
	 */
	private static final long WEEK_TICKS = 168000L;

	/**
	 * Maximum remembered deeds per player.
	 */
	private static final int BUFFER_CAP = 32;

	/**
	 * Mobs cannot witness while imprisoned. Any other entity can witness only if it is a server
	 * player.
	 */
	public static boolean canWitness(LivingEntity e) {
		if (!e.m_6084_() || e.m_5833_() || e.m_5803_() || BodyRules.isDown(e)) return false;
		if (e instanceof KenshiMobBase m) return !m.isImprisoned();
		return e instanceof net.minecraft.server.level.ServerPlayer;
	}

	/** an NPC who can witness, with the polity behind him resolved once per scan */
	private record Eye(KenshiMobBase mob, PolityRef judge) {
	}

	/**
	 * One server tick's worth of lookups, shared by every player's scan.
	 * <p>Land per chunk column, and whether a polity watches or guards entry to a place, are cached
	 * so that overlapping scans do not resolve them again. Built once per level tick.</p>
	 */
	private static final class Pass {

		final ServerLevel level;

		final long now;

		final LawCodes codes;

		private final Map<Long, Land> land = new HashMap<>();

		private final Map<String, Boolean> watches = new HashMap<>();

		private final Map<String, Boolean> entry = new HashMap<>();

		Pass(ServerLevel level) {
			this.level = level;
			this.now = level.m_46467_();
			this.codes = LawCodes.get(level);
		}

		/**
		 * Block x and z shifted by 4 give the 16-block chunk, e.g. x = -1 gives chunk -1. The
		 * first entity's exact position decides the land for the whole column this tick.
		 */
		Land landOf(LivingEntity e) {
			/* one answer serves the whole chunk column */
			long column = net.minecraft.world.level.ChunkPos.m_45589_(
					e.m_146903_() >> 4, e.m_146907_() >> 4);
			return land.computeIfAbsent(column, k ->
					Land.at(level, e.m_146903_(), e.m_146907_()));
		}

		/** does this polity enforce any state statute at this place */
		boolean watches(PolityRef judge, String placeKey) {
			return watches.computeIfAbsent(judge.key() + "|" + placeKey, k ->
					codes.hasStateStatutes(level, judge, placeKey, now));
		}

		/** is entering this place a deed under this polity's law */
		boolean guardsEntry(PolityRef judge, String placeKey) {
			return entry.computeIfAbsent(judge.key() + "|" + placeKey, k ->
					LawCourt.hasDeed(level, judge.law(), placeKey, Deed.ENTER_LAND));
		}
	}

	/** the land a position stands on, resolved to the place the law names it by */
	private record Land(LawAuthority law, String key, String name, @Nullable CitySites.City city) {

		static final Land NONE = new Land(LawAuthority.NONE, "", "", null);

		/**
		 * A settlement beacon's owner takes precedence over a city at the same spot.
		 */
		static Land at(ServerLevel level, int x, int z) {
			UUID owner = Territories.beaconOwnerAt(level, x, z);
			if (owner != null) {
				LawAuthority law = LawAuthority.atSettlement(level, owner);
				return new Land(law, "settlement:" + owner,
						law.displayName(level).getString(), null);
			}
			CitySites.City city = Territories.cityAt(level, x, z);
			if (city == null) return NONE;
			return new Land(LawAuthority.atCity(level, city), Settlement.key(city), city.name(), city);
		}
	}

	/** Server tick. */
	public static void tick(ServerLevel level) {
		// Subjects are only gathered around players, so with none there is nothing to do.
		if (level.m_6907_().isEmpty()) return;
		Pass pass = new Pass(level);
		/* a subject near several players is judged only once per tick */
		Set<UUID> observed = new HashSet<>();
		for (var player : level.m_6907_()) {
			if (player.m_5833_() || player.m_7500_()) continue;
			List<KenshiMobBase> near = level.m_6443_(KenshiMobBase.class,
					player.m_20191_().m_82377_(SCAN, 16, SCAN),
					LivingEntity::m_6084_);
			List<Eye> eyes = new ArrayList<>();
			for (KenshiMobBase m : near) {
				if (!canWitness(m)) continue;
				PolityRef judge = Polity.of(m);
				if (!judge.isNone()) eyes.add(new Eye(m, judge));
			}
			// Each player gets a fresh budget, shared by his own judging, recall of old deeds and
			// the NPCs judged around him.
			int[] budget = {LOS_BUDGET};
			if (observed.add(player.m_20148_())) observe(pass, player, eyes, budget);
			/* a player marked as lawbreaker may be recognised for earlier deeds */
			if (player.m_21023_(KenshiEffects.LAWBREAKER.get()))
				caughtLater(level, player, eyes, budget);
			// NPCs within SUBJECTS of this player are judged as subjects too. Witnesses and
			// subjects come from the same scan.
			for (KenshiMobBase npc : near) {
				if (budget[0] <= 0) break;
				if (npc.isImprisoned()) continue;
				// Squared distances avoid a square root: 24 * 24 = 576.
				if (npc.m_20280_(player) > SUBJECTS * SUBJECTS) continue;
				if (!observed.add(npc.m_20148_())) continue;
				observe(pass, npc, eyes, budget);
			}
		}
	}

	/**
	 * Judges one subject right away against every witness around it, outside the regular tick scan.
	 */
	public static void observeNow(ServerLevel level, LivingEntity subject) {
		// This uses a fresh Pass, a full budget and a vertical reach of 12 instead of 16, and
		// shares nothing with the tick scan.
		List<Eye> eyes = new ArrayList<>();
		for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class,
				subject.m_20191_().m_82377_(SUBJECTS, 12, SUBJECTS),
				o -> o != subject && canWitness(o))) {
			PolityRef judge = Polity.of(m);
			if (!judge.isNone()) eyes.add(new Eye(m, judge));
		}
		observe(new Pass(level), subject, eyes, new int[] {LOS_BUDGET});
	}

	/**
	 * One subject, every eye that could see it: each witness judges against his own polity's law.
	 */
	private static void observe(Pass pass, LivingEntity subject, List<Eye> eyes, int[] budget) {
		ServerLevel level = pass.level;
		Land land = pass.landOf(subject);

		/* entering a new law's land is announced to players */
		boolean entered = !land.law().key().equals(subject.getPersistentData().m_128461_(LAND_TAG));
		// The tag is rewritten before any witness judges, so entry is tried only on the tick the
		// subject crosses in. If nobody sees it then, it is not charged later.
		if (entered) {
			subject.getPersistentData().m_128359_(LAND_TAG, land.law().key());
			if (subject instanceof net.minecraft.server.level.ServerPlayer sp) announce(pass, sp, land);
		}
		/* each polity judges the subject at most once per scan */
		Set<PolityRef> asked = null;
		for (Eye observer : eyes) {
			if (budget[0] <= 0) return;
			KenshiMobBase mob = observer.mob();
			// A witness never judges himself.
			if (mob == subject || mob.m_20280_(subject) > SUBJECTS * SUBJECTS) continue;

			PolityRef judge = observer.judge();
			if (asked != null && asked.contains(judge)) continue;

			/* on the judge's own land the land's place is used, elsewhere the judge's faction */
			boolean own = land.law().equals(judge.law());
			String placeKey = own ? land.key() : "faction:" + judge.key();
			// Trespass is tried only on the judge's own land, and only on the tick of entering.
			boolean trespass = entered && own && pass.guardsEntry(judge, placeKey);
			List<Statute> breaches = null;
			if (pass.watches(judge, placeKey)) {
				for (Statute st : pass.codes.enforcedAt(level, judge, placeKey, pass.now)) {
					if (!st.active(pass.now) || !st.hasState()) continue;
					if (!LawCourt.applies(level, st, judge, subject, own)) continue;
					/* no other party at witness time */
					if (!LawSubject.matches(level, st, subject, null, judge)) continue;
					if (breaches == null) breaches = new ArrayList<>(2);
					breaches.add(st);
				}
			}
			// A polity with nothing to try here is settled for this subject without using budget
			// or a sight check.
			if (!trespass && breaches == null) {
				if (asked == null) asked = new HashSet<>();
				asked.add(judge);
				continue;
			}
			// The budget is spent before the sight test, so a blocked view still costs a check. A
			// witness who cannot see does not mark his polity as asked, so another eye of the same
			// polity may still try.
			budget[0]--;
			if (!mob.m_142582_(subject)) continue;
			if (asked == null) asked = new HashSet<>();
			asked.add(judge);

			LawAuthority authority = judge.law();
			String placeName = own ? land.name() : authority.displayName(level).getString();
			boolean raise = trespass && LawCourt.onDeed(level, subject, land.key(), land.name(), authority,
					Deed.ENTER_LAND);
			if (breaches != null) {
				for (Statute st : breaches)
					raise |= LawCourt.sentence(level, st, judge, subject, placeKey, placeName, null, mob);
			}
			boolean wanted = raise && CrimeData.get(level).isWantedBy(subject.m_20148_(), authority);
			// City guards are called only on the judge's own land.
			if (wanted) raise(level, mob, subject, own ? land.city() : null);
		}
	}

	/**
	 * Tells a player entering a land how many of its laws are in force, with a link to read them.
	 * Nothing is said where no law is active.
	 */
	private static void announce(Pass pass, net.minecraft.server.level.ServerPlayer sp, Land land) {
		PolityRef ruler = PolityRef.of(land.law());
		if (ruler.isNone()) return;
		// Every active statute is counted here, not only state ones.
		long enacted = 0;
		for (Statute st : pass.codes.enforcedAt(pass.level, ruler, land.key(), pass.now))
			if (st.active(pass.now)) enacted++;
		if (enacted == 0) return;
		sp.m_213846_(Component.m_237110_("alvidor.law.enter", land.law().displayName(pass.level), enacted)
				.m_130946_(" ")
				.m_7220_(Component.m_237115_("alvidor.law.read").m_130938_(s ->
						s.m_131162_(true).m_131142_(
								new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/laws")))));
	}

	/**
	 * Outside a city, a witness who is not a guard does nothing.
	 */
	private static void raise(ServerLevel level, KenshiMobBase witness, LivingEntity offender,
							  @Nullable CitySites.City city) {
		/* in a city its guards are alerted; elsewhere a guard witness attacks the offender himself */
		if (city != null) CrimeHandler.alertGuards(level, city, offender);
		else if (witness.brain().role() == BehaviorRole.GUARD) witness.m_6710_(offender);
	}

	/**
	 * A deed done at a position: every living witness in range whose law holds it as a deed and who
	 * can see the offender tries it, once per law.
	 *
	 * @return whether the offender became wanted by any of those laws
	 */
	public static boolean report(ServerLevel level, LivingEntity offender, net.minecraft.core.BlockPos at, Deed deed) {
		if (offender instanceof net.minecraft.server.level.ServerPlayer sp && (sp.m_7500_() || sp.m_5833_()))
			return false;
		// Land comes from where the deed was done, not from where the offender stands.
		Land land = Land.at(level, at.m_123341_(), at.m_123343_());
		Set<LawAuthority> asked = new HashSet<>();
		/* whether a law holds this deed is looked up once per law */
		Map<LawAuthority, Boolean> willHear = new HashMap<>(4);
		boolean accepted = false;
		for (LivingEntity ear : around(level, offender)) {
			PolityRef judge = Polity.of(ear);
			if (judge.isNone()) continue;
			LawAuthority heard = judge.law();
			/* two witnesses under the same law are one witness as far as the case goes */
			if (asked.contains(heard)) continue;
			/* on the witness's own land the land's place is used, elsewhere his faction */
			boolean onLand = land.law().equals(heard);
			String placeKey = onLand ? land.key() : "faction:" + judge.key();
			if (!willHear.computeIfAbsent(heard, h -> LawCourt.hasDeed(level, h, placeKey, deed))) continue;
			if (!canWitness(ear) || !ear.m_142582_(offender)) continue;
			asked.add(heard);
			String placeName = onLand ? land.name() : heard.displayName(level).getString();
			if (!LawCourt.onDeed(level, offender, placeKey, placeName, heard, deed)) continue;
			if (!CrimeData.get(level).isWantedBy(offender.m_20148_(), heard)) continue;
			accepted = true;
			// A witness who is not a mob can only alert guards, and only for a city on his own
			// land's law.
			if (ear instanceof KenshiMobBase m)
				raise(level, m, offender, onLand ? land.city() : null);
			else if (onLand && land.city() != null)
				CrimeHandler.alertGuards(level, land.city(), offender);
		}
		return accepted;
	}

	private static List<LivingEntity> around(ServerLevel level, LivingEntity offender) {
		AABB box = offender.m_20191_().m_82377_(SUBJECTS, 12, SUBJECTS);
		/* use the spatial index when it is available */
		List<LivingEntity> out = new ArrayList<>();
		boolean indexed = com.alvidor.mob.Near.living(level,
				offender.m_20185_(), offender.m_20189_(), SUBJECTS, offender, heard -> {
					if (heard.m_20191_().m_82381_(box) && heard.m_20280_(offender) <= SUBJECTS * SUBJECTS)
						out.add(heard);
					return true;
				});
		if (indexed) return out;
		/* fallback: the same box and distance over the level's entity list */
		for (LivingEntity e : level.m_6443_(LivingEntity.class, box,
				o -> o != offender))
			if (e.m_20280_(offender) <= SUBJECTS * SUBJECTS) out.add(e);
		return out;
	}

	/**
	 * Remember a deed done in a city under its law, to be called upon when a witness of that law sees
	 * the player later.
	 */
	public static void later(ServerPlayer sp, CitySites.City city, Deed deed) {
		if (!(sp.m_9236_() instanceof ServerLevel level)) return;
		later(sp, Settlement.key(city), city.name(), LawAuthority.atCity(level, city), deed, DEBUFF_TICKS);
	}

	/**
	 * The generic form, with the law and debuff length explicit.
	 * <p>The list is capped and the oldest entries are dropped. The same deed under the same law
	 * within a short time is not stored again, except murder.</p>
	 *
	 * @param placeKey   the place the deed was done in - what its statutes bind to
	 * @param placeName  the display name a player reads
	 */
	public static void later(ServerPlayer sp, String placeKey, String placeName, LawAuthority authority, Deed deed,
							 int debuffTicks) {
		if (sp.m_7500_() || sp.m_5833_() || authority.isNone()) return;
		if (!(sp.m_9236_() instanceof ServerLevel level)) return;
		// Nothing is remembered for a deed no law holds.
		if (!LawCourt.hasDeed(level, authority, placeKey, deed)) return; /* no law holds it to this */
		long now = level.m_46467_();
		/* 10: compound tag type */
		var buf = sp.getPersistentData().m_128437_(TAG, 10);
		/* murder is never redundant; anything else recent enough for this law is already remembered */
		if (deed != Deed.MURDER) {
			// Newest entries first. A repeat within 200 ticks (10 seconds) under the same law only
			// renews the mark.
			for (int i = buf.size() - 1; i >= 0; i--) {
				CompoundTag e = buf.m_128728_(i);
				if (e.m_128461_("Crime").equals(deed.name())
						&& e.m_128461_("Auth").equals(authority.key())
						&& now - e.m_128454_("T") < 200) { /* already entered; only renew the mark */
					mark(sp, debuffTicks);
					return;
				}
			}
		}
		CompoundTag e = new CompoundTag();
		e.m_128359_("Crime", deed.name());
		e.m_128359_("Auth", authority.key());
		e.m_128359_("PlaceKey", placeKey);
		e.m_128359_("PlaceName", placeName);
		e.m_128356_("T", now);
		// Entries are appended, so trimming from index 0 drops the oldest. The 33rd entry pushes
		// out the first.
		buf.add(e);
		while (buf.size() > BUFFER_CAP) buf.remove(0);
		// The list is put back under TAG after each change.
		sp.getPersistentData().m_128365_(TAG, buf);
		mark(sp, debuffTicks);
	}

	private static void mark(ServerPlayer sp, int ticks) {
		/* a fresh mark never shortens an old one */
		var cur = sp.m_21124_(KenshiEffects.LAWBREAKER.get());
		// The longer of the remaining and new durations is kept.
		int dur = cur == null ? ticks : Math.max(cur.m_19557_(), ticks);
		/* not ambient, no particles, icon shown */
		sp.m_7292_(new MobEffectInstance(KenshiEffects.LAWBREAKER.get(), dur, 0, false, false, true));
	}

	/** An NPC who sees the marked player tries the deeds remembered under his own law. */
	private static void caughtLater(ServerLevel level, ServerPlayer sp, List<Eye> eyes, int[] budget) {
		var buf = sp.getPersistentData().m_128437_(TAG, 10);
		/* the mark only stays while there is something to recall */
		if (buf.isEmpty()) {
			sp.m_21195_(KenshiEffects.LAWBREAKER.get());
			return;
		}
		Set<String> owed = new HashSet<>();
		for (int i = 0; i < buf.size(); i++) owed.add(buf.m_128728_(i).m_128461_("Auth"));
		for (Eye observer : eyes) {
			if (budget[0] <= 0) return;
			KenshiMobBase mob = observer.mob();
			if (mob.m_20280_(sp) > SUBJECTS * SUBJECTS) continue;
			PolityRef judge = observer.judge();
			LawAuthority law = judge.law();
			if (!owed.contains(law.key())) continue;
			budget[0]--;
			if (!mob.m_142582_(sp)) continue;
			// All of this law's entries are taken out of the buffer, sentenced or not. Null means
			// none was sentenced, and the law is dropped from owed so its other eyes skip the
			// player.
			Deed worst = applyLater(level, sp, law);
			if (worst == null) {
				owed.remove(law.key());
				continue;
			}
			// A city is used only when the mob has a guard home. Otherwise he attacks the player
			// himself.
			CitySites.City city = mob.brain().guardHome() == null || mob.brain().guardHome().isEmpty()
					? null : CrimeHandler.cityOf(level, mob);
			talkCaught(level, mob, sp, worst, city);
			if (city != null) CrimeHandler.alertGuards(level, city, sp);
			else mob.m_6710_(sp);
			// At most one witness catches the player per tick.
			return; /* one catch per tick */
		}
	}

	/**
	 * Deeds not listed here rank lowest, at 0.
	 */
	private static int severity(Deed d) {
		return switch (d) {
			case MURDER -> 3;
			case ASSAULT_GUARD -> 2;
			case ASSAULT -> 1;
			default -> 0;
		};
	}

	/**
	 * Try every stored deed of this one law and rewrite the buffer down to the other laws' entries.
	 *
	 * @return the most severe deed that was sentenced, or null
	 */
	@Nullable
	private static Deed applyLater(ServerLevel level, ServerPlayer sp, LawAuthority law) {
		long now = level.m_46467_();
		var buf = sp.getPersistentData().m_128437_(TAG, 10);
		var rest = new ListTag();
		Deed worst = null;
		int scored = 0;
		for (int i = 0; i < buf.size(); i++) {
			CompoundTag e = buf.m_128728_(i);
			Deed d = Deed.parse(e.m_128461_("Crime"));
			// An entry whose deed does not parse is dropped from the buffer for good.
			if (d == null) continue;
			if (!LawAuthority.parse(e.m_128461_("Auth")).equals(law)) {
				rest.add(e); /* not this law's entry - keep for whoever's it is */
				continue;
			}
			/* murder never ages out; other deeds are dropped after a week */
			if (d != Deed.MURDER && now - e.m_128454_("T") > WEEK_TICKS) continue;
			if (!LawCourt.onDeed(level, sp, e.m_128461_("PlaceKey"), e.m_128461_("PlaceName"), law, d)) continue;
			// Strict comparison keeps the earlier of two equally severe deeds.
			if (worst == null || severity(d) > severity(worst)) worst = d;
			scored++;
		}
		sp.getPersistentData().m_128365_(TAG, rest);
		/* drop the mark once nothing is left to recall */
		if (rest.isEmpty()) sp.m_21195_(KenshiEffects.LAWBREAKER.get());
		// The count is of deeds actually sentenced.
		if (scored > 0)
			sp.m_5661_(Component.m_237110_("alvidor.msg.lawbreaker.spotted", scored,
					law.displayName(level)).m_130940_(net.minecraft.ChatFormatting.RED), true);
		return worst;
	}

	/**
	 * The catching NPC speaks, nearby idle bystanders react until one of them does, and a caught
	 * thief in a city becomes a rumour.
	 */
	private static void talkCaught(ServerLevel level, KenshiMobBase npc, ServerPlayer sp,
								   Deed worst, @Nullable CitySites.City city) {
		TalkEvent ev = worst.theft() ? TalkEvent.WITNESS_THIEF_OR_LOCKPICK : TalkEvent.WITNESS_GENERIC_ASSAULT;
		var ctx = new com.alvidor.talk.TalkContext(level, ev, npc, sp)
				.watcher(sp)
				.intent(city != null ? com.alvidor.talk.TalkLibrary.Intent.ALARM
						: com.alvidor.talk.TalkLibrary.Intent.ATTACK);
		// A guard always arrests, whatever intent was set above.
		if (npc.brain().role() == com.alvidor.entity.npc.BehaviorRole.GUARD)
			ctx.intent(com.alvidor.talk.TalkLibrary.Intent.ARREST);
		com.alvidor.talk.TalkDirector.fire(ctx);
		// Only idle, unowned bystanders within 12 blocks react, and the first one who speaks ends
		// it.
		for (KenshiMobBase bystander : level.m_6443_(KenshiMobBase.class,
				npc.m_20191_().m_82377_(12, 4, 12),
				o -> o != npc && o.m_6084_() && !o.isDown()
						&& o.getOwnerUUID().isEmpty() && o.m_5448_() == null)) {
			if (com.alvidor.talk.TalkDirector.fire(new com.alvidor.talk.TalkContext(
					level, TalkEvent.LOCAL_INCIDENT, bystander, npc).watcher(sp))) break;
		}
		// A rumour is posted only for theft inside a city.
		if (worst.theft() && city != null)
			com.alvidor.talk.TalkRumors.post(level, com.alvidor.talk.TalkRumors.Kind.THIEF_CAUGHT,
					npc.getFactionId(), com.alvidor.factions.FactionId.PLAYER, city.name(),
					sp.m_36316_().getName(), sp.m_146903_(), sp.m_146907_());
	}
}
