package com.alvidor.captivity;

import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.character.KenshiCharacter;
import com.alvidor.combat.FirstAid;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.recruit.Recruits;
import com.alvidor.factions.FactionId;
import com.alvidor.talk.TalkDirector;
import com.alvidor.talk.TalkEvent;
import com.alvidor.talk.TalkPersonality;
import com.alvidor.work.WorkGraph;

import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Slave escapes.
 *
 *  <ol>
 *  <li>A player frees an enslaved NPC from a cage ({@link #offer}); some refuse and stay, the rest
 *      follow their savior.</li>
 *  <li>Once well clear of the camp and close to the savior, they give thanks and may join as a
 *      recruit ({@link #thank}).</li>
 *  <li>If the savior is lost for too long, they go free alone ({@link #alone}).</li>
 *  <li>A slave may also bolt on their own now and then ({@link #maybeBolt}).</li>
 *  </ol> */
public final class SlaveEscape {
	private SlaveEscape() {}

	/**
	 * Key in persistent data. Its mere presence marks an escapee as following.
	 */
	static final String TAG = "kenshiSavior";
	static final float JOIN_CHANCE = 0.2f;
	static final float BOLT_BASE = 0.004f, BOLT_ANGRY = 0.30f;
	/** Ticks without the savior nearby before an escapee gives up following. */
	static final long LOST_SAVIOR = 600;

	/** A player frees a caged NPC: if they are an enslaved one, they may refuse and stay, otherwise
	 *  they leave the cage and follow the savior. Returns true if the prisoner was handled here. */
	public static boolean offer(ServerPlayer savior, CageBlockEntity be, LivingEntity pris) {
		if (!(pris instanceof KenshiMobBase m) || !(be.m_58904_() instanceof ServerLevel lvl)) return false;
		CaptiveBook.Rec r = CaptiveBook.get(lvl).of(m.m_20148_());
		// Slaves the savior already holds are not handled here.
		if (r == null || !r.enslaved || Captivity.holds(savior, m.m_20148_())) return false;
		TalkEvent no = refusal(lvl, m, r);
		if (no != null) { TalkDirector.fire(no, m, savior); return true; } // refused: they stay slaves
		CompoundTag t = new CompoundTag();
		t.m_128362_("who", savior.m_20148_());
		BlockPos a = SlaveCamp.anchor(lvl, r); // remember where they were held, to judge "far" later
		// With no camp anchor, the cage position stands in, so "far" is then judged from the cage.
		t.m_128356_("from", (a != null ? a : be.m_58899_()).m_121878_());
		// The radius is stored now, so beyondCamp uses the camp size as it was at release.
		t.m_128405_("r", SlaveCamp.radius(lvl, r));
		m.getPersistentData().m_128365_(TAG, t);
		TalkDirector.fire(TalkEvent.SLAVE_ESCAPE_OPPORTUNITY_SAVIOR, m, savior);
		be.release(savior); // this one leaves the cage
		return true;
	}

	/** Which refusal line (see {@link #offer}), or null when they'd leave with you. */
	@Nullable
	static TalkEvent refusal(ServerLevel lvl, KenshiMobBase m, CaptiveBook.Rec r) {
		if (TalkPersonality.has(m, "FEARFUL")) return TalkEvent.SLAVE_STAYS_AFRAID; // too scared to run
		KenshiCharacter ch = KenshiCharacter.of(m);
		// A slave with no character or hunger component counts as fed; 60 is the fed threshold.
		boolean fed = ch == null || ch.hunger() == null || ch.hunger().value() >= 60f;
		// Fed, unhurt and loyal slaves stay put, unless they are BRAVE.
		if (fed && !FirstAid.hasWounds(m) && m.captive.loyalty >= 60f && !TalkPersonality.has(m, "BRAVE"))
			return TalkEvent.SLAVE_STAYS_FED;
		return null;
	}

	/** Is {@code m} following a savior out of captivity? */
	public static boolean following(KenshiMobBase m) { return m.getPersistentData().m_128441_(TAG); }

	@Nullable
	static UUID savior(KenshiMobBase m) {
		CompoundTag t = m.getPersistentData().m_128469_(TAG);
		// A missing "who" gives null, which the follow goal treats as a savior out of reach.
		return t.m_128403_("who") ? t.m_128342_("who") : null;
	}

	/** Rough horizontal distance past the camp where the freed one was held. */
	static double beyondCamp(KenshiMobBase m) {
		CompoundTag t = m.getPersistentData().m_128469_(TAG);
		BlockPos from = BlockPos.m_122022_(t.m_128454_("from"));
		// Negative while still inside the recorded radius. Worked number: 100 blocks from the
		// anchor with r 40 gives 60.
		return Math.hypot(m.m_20185_() - from.m_123341_(), m.m_20189_() - from.m_123343_()) - t.m_128451_("r");
	}

	/** Reached safety with the savior: thank them, then maybe join them as a recruit, otherwise
	 *  go free. */
	static void thank(ServerLevel lvl, KenshiMobBase m, @Nullable ServerPlayer savior) {
		// The tag is removed first so following turns false and the follow goal stops.
		m.getPersistentData().m_128473_(TAG);
		TalkDirector.fire(TalkEvent.SLAVE_FREED_THANKS, m, savior);
		// Leaders never join. Of the rest, with a savior present, about 20% join.
		boolean join = savior != null && m.m_217043_().m_188501_() < JOIN_CHANCE && !Recruits.isLeader(m);
		if (!join) { SlaveCamp.restore(lvl, m, null); return; } // freed
		// They join: drop the worker job, then become a recruit on a scheduled server task.
		m.getPersistentData().m_128473_("kenshiSlavePrevRole");
		WorkGraph.get(lvl).onWorkerGone(m.m_20148_());
		MinecraftServer server = lvl.m_7654_();
		// Deferred to a server task. The task quits if the mob died or gained an owner in between.
		server.m_6937_(new TickTask(server.m_129921_(), () -> {
			if (!m.m_6084_() || m.getOwnerUUID().isPresent()) return;
			m.brain().setWorkCity(""); // a free recruit answers to no city
			m.setFactionId(FactionId.NONE);
			SlaveryToll.apply(m);
			m.setUniqueRecruitId(Recruits.FREED_SLAVE);
			m.m_20340_(true);
			Recruits.markRecruitVisually(m);
			m.setRole(BehaviorRole.RECRUIT);
		}));
	}

	/** The savior is lost: they give up following and go free on their own. */
	static void alone(ServerLevel lvl, KenshiMobBase m) {
		m.getPersistentData().m_128473_(TAG);
		TalkDirector.fire(TalkEvent.SLAVE_ESCAPE_OPPORTUNITY_ALONE, m, null);
		SlaveCamp.restore(lvl, m, null);
	}

	/** Occasional unassisted break-out, rolled around a seeded time each day; more likely when
	 *  disloyal, hungry, hurt or brave. */
	static void maybeBolt(ServerLevel lvl, KenshiMobBase m, CaptiveBook.Rec r) {
		if (r.bolting || TalkPersonality.has(m, "FEARFUL")) return;
		// A game day is 24000 ticks.
		long day = lvl.m_46468_() / 24000L;
		// The seed mixes the UUID with the day, so a slave keeps the same try time and roll all
		// day and gets new ones each day.
		long seed = m.m_20148_().getLeastSignificantBits() * 31L + day * 0x9E3779B97F4A7C15L;
		Random rnd = new Random(seed);
		// A per-slave, per-day moment to try.
		long hour = 1000 + rnd.nextInt(10000);
		// Only a 21-tick window, plus or minus 10 ticks around that time, can trigger.
		if (Math.abs(lvl.m_46468_() % 24000L - hour) > 10) return;
		// Worked number: loyalty 0 gives 0.004 + 0.30 = 0.304, and loyalty 35 or more leaves
		// 0.004. Hunger triples p, and wounds and BRAVE each double it, so p can pass 1.
		float p = BOLT_BASE + BOLT_ANGRY * Math.max(0, (35f - m.captive.loyalty) / 35f);
		KenshiCharacter ch = KenshiCharacter.of(m);
		if (ch != null && ch.hunger() != null && ch.hunger().isHungry()) p *= 3f;
		if (FirstAid.hasWounds(m)) p *= 2f;
		if (TalkPersonality.has(m, "BRAVE")) p *= 2f;
		// The seed gives the same roll on every call in the window, so a slave either passes it
		// all window or not that day.
		if (rnd.nextFloat() >= p) return;
		KenshiMobBase o = SlaveCamp.overseerNear(lvl, m, r); // an overseer in sight stops the bolt
		// Only an overseer with line of sight blocks. A blocked bolt can still happen later in the
		// window if sight is lost, since the roll repeats.
		if (o != null && o.m_142582_(m)) return;
		r.bolting = true; // their life from here is running, not working
		TalkDirector.fire(TalkEvent.SLAVE_ESCAPE_OPPORTUNITY_ALONE, m, null);
	}
}
