package com.alvidor.war.paper;

import com.alvidor.alife.Bodies;
import com.alvidor.alife.agent.Agent;
import com.alvidor.alife.agent.Member;
import com.alvidor.combat.Woundedness;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.war.WarDoctrine;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

/**
 * Полевой бой двух ростеров на телах: каждому участнику ростера — его тело,
 * бой считает {@link PaperBattle}, а итог переносится обратно в ростеры.
 */
public final class RosterClash {
    private RosterClash() {}

    /** Предел длительности полевого боя, с. */
    static final double LIMIT_SECONDS = 300.0;
    /** Дистанция между сторонами в начале боя. */
    static final double DISTANCE = 20.0;

    /** {@code firstWon} — победила первая сторона. */
    public record Outcome(boolean firstWon,
                          List<Integer> deadA, List<Integer> deadB,
                          List<Member> afterA, List<Member> afterB,
                          double seconds) {}

    /** Сводит два ростера в поле и возвращает исход с обновлёнными ростерами. */
    public static Outcome field(ServerLevel level, Agent a, Agent b) {
        List<KenshiMobBase> bodiesA = new ArrayList<>();
        List<KenshiMobBase> bodiesB = new ArrayList<>();
        // Тело → позиция в ростере, чтобы вернуть исход каждому участнику.
        Map<KenshiMobBase, Integer> indexA = bodies(level, a, bodiesA);
        Map<KenshiMobBase, Integer> indexB = bodies(level, b, bodiesB);
        PaperBattle battle = PaperBattle.ofBodies(level, PaperBattle.Scene.field(DISTANCE),
                bodiesA, bodiesB,
                WarDoctrine.breakAt(a.factionId), WarDoctrine.breakAt(b.factionId),
                a.x, level.m_5736_(), a.z);
        battle.step(LIMIT_SECONDS);
        PaperBattle.Result result = battle.result();
        boolean firstWon;
        if (result.winner() >= 0) {
            firstWon = result.winner() == 0;
        } else {
            // Без победителя: сравниваются доли оставшихся на ногах.
            double shareA = result.start()[0] == 0 ? 0
                    : (double) result.standing()[0] / result.start()[0];
            double shareB = result.start()[1] == 0 ? 0
                    : (double) result.standing()[1] / result.start()[1];
            // A tie, including both sides having no one standing, goes to the second side. For
            // example, 3 of 5 standing against 2 of 4 gives 0.6 > 0.5, so the first side wins.
            firstWon = shareA > shareB;
        }
        // Участник, чьё тело не нашлось, остаётся в ростере без изменений.
        List<Integer> deadA = new ArrayList<>();
        List<Integer> deadB = new ArrayList<>();
        List<Member> afterA = after(a, battle.bodies(0), indexA, deadA);
        List<Member> afterB = after(b, battle.bodies(1), indexB, deadB);
        return new Outcome(firstWon, deadA, deadB, afterA, afterB, result.seconds());
    }

    /**
     * Наполняет список боя телами участников ростера; участники без тела пропускаются.
     *
     * @return тело → позиция в ростере
     */
    private static Map<KenshiMobBase, Integer> bodies(ServerLevel level, Agent a,
                                                       List<KenshiMobBase> out) {
        // Bodies are keyed by reference, so two bodies that compare equal still keep their own
        // roster positions.
        Map<KenshiMobBase, Integer> idx = new IdentityHashMap<>();
        List<Member> view = a.roster.view();
        for (int i = 0; i < view.size(); i++) {
            KenshiMobBase m = Bodies.body(level, a, view.get(i), i);
            if (m != null) {
                idx.put(m, i);
                out.add(m);
            }
        }
        return idx;
    }

    /**
     * Ростер после боя по телам, которые дрались: живой получает состояние и раны
     * своего тела, мёртвый уходит из ростера, а его позиция — в погибшие.
     */
    private static List<Member> after(Agent a, List<KenshiMobBase> bodies,
                                       Map<KenshiMobBase, Integer> idx, List<Integer> dead) {
        List<Member> view = a.roster.view();
        // The array copy keeps roster positions stable while the dead are set to null. Removing
        // entries inside the loop would shift later indices.
        Member[] next = view.toArray(new Member[0]);
        for (KenshiMobBase body : bodies) {
            Integer i = idx.get(body);
            // A body with no position in this roster's map is ignored.
            if (i == null) continue;
            LimbHealthData limbs = body.getLimbs();
            if (limbs.isDead()) {
                dead.add(i);
                next[i] = null;
                continue;
            }
            Member was = view.get(i);
            float[] parts = Woundedness.partsOf(limbs);
            // Recruits keep a snapshot of their body. Other members keep the wound parts and get
            // null in that slot.
            next[i] = was.isRecruit()
                    ? Member.recruit(was.race(), was.skill(), was.rank(),
                            Woundedness.conditionOf(parts),
                            Bodies.snapshot(body))
                    : new Member(was.race(), was.skill(), was.rank(),
                            Woundedness.conditionOf(parts), null, parts);
        }
        // The fight's body order need not follow roster order, so the dead positions are sorted
        // ascending.
        dead.sort(Integer::compare);
        List<Member> out = new ArrayList<>();
        // Dropping the nulls closes gaps, so the indices of the survivors after this point no
        // longer match the old roster.
        for (Member m : next) if (m != null) out.add(m);
        return out;
    }
}
