/*
 * Game tests for a patrol column that is partly folded into its roster. When a 12-member patrol
 * materializes, 6 bodies spawn and 6 members stay folded. One hit scatters the column into more
 * bodies, and the total stays at 12. After the attacker is removed and the combat timers expire,
 * one tick regroups the column without healing a wound, and a later poke does not scatter it
 * again. The second test checks that roster condition carries over onto spawned bodies.
 */
package com.alvidor.gametest;

import com.alvidor.alife.Bodies;
import com.alvidor.alife.Column;
import com.alvidor.alife.agent.Agent;
import com.alvidor.alife.agent.Member;
import com.alvidor.alife.agent.Roster;
import com.alvidor.combat.Woundedness;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Колонна патруля: свёрнутый отряд материализуется частью тел, от удара рассыпается, в тишине
 * собирается обратно, не теряя людей и не леча раненых.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class ColumnGameTest {

	private static final String PLATFORM = "gametest_platform";
	private static final int FLOOR = 2;

	/**
	 * Spawns the patrol at test-relative (4, FLOOR, 4) with fixed seed 7, so the roster and the
	 * agent id repeat from run to run.
	 */
	private static Agent column(GameTestHelper helper, int people) {
		BlockPos p = helper.m_177449_(new BlockPos(4, FLOOR, 4));
		return footPatrol(p.m_123341_(), p.m_123343_(), people, 7L);
	}

	/** Пеший патруль: перебираем id агента, пока никто в отряде не оказывается верхом. */
	static Agent footPatrol(int x, int z, int people, long seed) {
		// The roster is rolled once and reused on every retry. Only the UUID drawn from the second
		// generator with the same seed changes between attempts.
		Roster roster = Bodies.rollPatrol(FactionId.HOLY_NATION, people, new Random(seed));
		Random ids = new Random(seed);
		Agent a;
		boolean rider;
		do {
			a = new Agent(new UUID(ids.nextLong(), ids.nextLong()), Agent.Kind.PATROL,
					WorldFaction.WILDERNESS, FactionId.HOLY_NATION, "",
					true, x, z, x + 0.5, z + 0.5, roster);
			rider = false;
			// The slot is the member's index in the roster view, and Bodies.rides needs it to
			// decide whether that member is mounted.
			int slot = 0;
			for (Member m : a.roster.view()) {
				if (Bodies.rides(a, m, slot++)) {
					rider = true;
					break;
				}
			}
		} while (rider);
		return a;
	}

	/** Ставит нападающего в полутора блоках от жертвы. */
	private static void besides(KenshiMobBase attacker, KenshiMobBase victim) {
		// Offsets the attacker by 1.5 on x at the victim's height and z, with yaw and pitch set to
		// zero.
		attacker.m_7678_(victim.m_20185_() + 1.5, victim.m_20186_(), victim.m_20189_(), 0, 0);
	}

	private static KenshiMobBase bandit(GameTestHelper helper, int x, int z) {
		return SettlementJailGameTest.human(helper, x, z, FactionId.DUST_BANDITS);
	}

	@GameTest(m_177046_ = PLATFORM, m_177042_ = 200)
	public static void columnScattersAndRegroups(GameTestHelper helper) {
		ServerLevel level = helper.m_177100_();
		Agent a = column(helper, 12);
		List<KenshiMobBase> extra = new ArrayList<>();
		try {
			Column.materialize(level, a);
			List<KenshiMobBase> live = Column.bodies(level, a);
			helper.m_246336_(live.size() == 6,
					"тел у игрока " + live.size() + " вместо 6");
			helper.m_246336_(a.folded.size() == 6,
					"свёрнуто " + a.folded.size());

			KenshiMobBase b = bandit(helper, 1, 1);
			extra.add(b);
			besides(b, live.get(1));
			// Deals one point of damage sourced from the bandit, so the hit is tied to an attacker
			// before the column ticks.
			live.get(1).m_6469_(level.m_269111_().m_269333_(b), 1f);
			long now = level.m_46467_();
			Column.tickColumn(level, a, live, now);

			helper.m_246336_(a.scattered, "удар не рассыпал колонну");
			live = Column.bodies(level, a);
			helper.m_246336_(live.size() > 6, "никто не высыпал: тел " + live.size());
			// Bodies plus folded members must add up to the original 12, so no one was lost while
			// scattering.
			helper.m_246336_(live.size() + a.folded.size() == 12,
					"люди потерялись при рассыпании: " + live.size() + " тел + "
							+ a.folded.size() + " свёрнутых");

			// Бой окончен: противник убран, боевой таймер у всех истёк. Строй должен собраться
			// до последнего человека, а раненый — остаться раненым.
			b.m_146870_();
			for (KenshiMobBase m : live) {
				m.m_6710_(null);
				// Backdates lastCombatTick by 700 ticks from the entity's own tick count, so its
				// combat timer reads as long expired.
				m.lastCombatTick = m.f_19797_ - 700;
			}
			KenshiMobBase hurt = live.get(live.size() - 1);
			LimbHealthData limbs = hurt.getLimbs();
			// Condition 0.4 is below the 0.6 threshold checked after regrouping, so a folded
			// member under 0.6 shows the wound survived folding.
			Woundedness.applyCondition(limbs, 0.4f);
			hurt.setLimbs(limbs);
			Column.tickColumn(level, a, live, now + 1L);
			helper.m_277053_(a.scattered, "тишина, а колонна не собралась");
			live = Column.bodies(level, a);
			helper.m_246336_(live.size() <= 6,
					"после сбора тел " + live.size());
			helper.m_246336_(a.members() == 12,
					"после сбора в ростере " + a.members());
			boolean wound = false;
			for (Member m : a.roster.view()) {
				if (m.condition() < 0.6f) wound = true;
			}
			helper.m_246336_(wound, "раненый вылечился сбором");

			// A second hit at now + 2 lands on the regrouped column, and the test expects
			// scattered to stay false.
			KenshiMobBase b2 = bandit(helper, 7, 7);
			extra.add(b2);
			besides(b2, live.get(0));
			live.get(0).m_6469_(level.m_269111_().m_269333_(b2), 1f);
			Column.tickColumn(level, a, live, now + 2L);
			helper.m_277053_(a.scattered,
					"собравшаяся колонна снова встала от тычка");
		} finally {
			// Runs in finally, so bodies and bandits are removed even when an assertion throws.
			Column.dematerialize(level, a);
			for (KenshiMobBase m : extra) {
				m.m_146870_();
			}
		}
		helper.m_177412_();
	}

	/** Раны свёрнутых членов переезжают на тела при материализации. */
	@GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
	public static void columnBodiesKeepWounds(GameTestHelper helper) {
		ServerLevel level = helper.m_177100_();
		Agent a = column(helper, 3);
		try {
			List<Member> wounded = new ArrayList<>();
			// Every member gets condition 0.45, and each spawned body must then read within 0.05
			// of it (0.40 to 0.50).
			for (Member m : a.roster.view()) wounded.add(m.withCondition(0.45f));
			a.roster.replaceWith(wounded);

			Column.materialize(level, a);
			List<KenshiMobBase> live = Column.bodies(level, a);
			helper.m_246336_(live.size() == 3, "тел " + live.size());
			for (KenshiMobBase m : live) {
				float c = Woundedness.condition(m);
				helper.m_246336_(Math.abs(c - 0.45f) < 0.05f,
						"тело " + m.m_7755_().getString() + " цело на " + c);
			}
		} finally {
			Column.dematerialize(level, a);
		}
		helper.m_177412_();
	}
}
