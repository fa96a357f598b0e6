package com.alvidor.entity.ai;

import com.alvidor.combat.swing.AttackDir;
import com.alvidor.combat.swing.AttackMoves;
import com.alvidor.combat.swing.BlockDefence;
import com.alvidor.mob.combat.CombatSense;
import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * 공격 방향을 무기군별 성향과 {@code CombatSense.attack} 스탯으로 가중추첨한다.
 * 블레이드로 막고 있는 상대의 방어 방향은 스킬({@code MELEE_ATTACK}) 확률로 읽어
 * 그 방향에 막히는 공격을 후보에서 뺀다.
 */
public final class AttackDirChoice {

    private AttackDirChoice() {
    }

    /** 무기군별 기본 성향 — AttackDir 순서대로. */
    private static float[] habit(@Nullable AttackMoves.WeaponClass c) {
        // A missing weapon class gets the same weights as the default case. Each array has one
        // weight per AttackDir value, in declaration order. The weights need not add up to 1,
        // because the draw below scales by their sum.
        if (c == null) return new float[] {0.25f, 0.30f, 0.25f, 0.20f};
        return switch (c) {
            case TWO_HAND -> new float[] {0.10f, 0.30f, 0.30f, 0.30f};
            case POLEARM -> new float[] {0.50f, 0.20f, 0.15f, 0.15f};
            case FIST -> new float[] {0.25f, 0.30f, 0.30f, 0.15f};
            default -> new float[] {0.25f, 0.30f, 0.25f, 0.20f};
        };
    }

    public static AttackDir pick(LivingEntity mob, @Nullable LivingEntity target) {
        // habit returns a new array on every call, so zeroing and scaling its entries here changes
        // nothing shared.
        float[] w = habit(AttackMoves.classOf(mob.m_21205_()));
        for (AttackDir d : AttackDir.values()) {
            // 이 방향에 해당하는 동작이 없으면 후보에서 뺀다.
            if (AttackMoves.moveFor(mob, mob.m_21205_(), d) == null) w[d.ordinal()] = 0f;
        }

        // 공격 감각이 낮을수록 가장 익숙한 방향 외의 가중치를 줄인다.
        float k = Math.min(1f, CombatSense.attack(mob) / 0.25f);
        // For example, an attack sense of 0.1 gives k = 0.4. The top weight stays as it is and
        // every other weight is multiplied by 0.4. At 0.25 or higher nothing changes.
        if (k < 1f) {
            int top = 0;
            // On a tie the lowest index wins. Directions already zeroed stay zero.
            for (int i = 1; i < w.length; i++) if (w[i] > w[top]) top = i;
            for (int i = 0; i < w.length; i++) w[i] = i == top ? w[i] : w[i] * k;
        }

        if (target != null && BlockDefence.isBlocking(target)
                && BlockDefence.guardOf(target) == BlockDefence.Guard.BLADE) {
            AttackDir guard = BlockDefence.guardDir(target);
            float skill = Mth.m_14036_(EntitySkills.get(mob, KenshiSkill.MELEE_ATTACK) / 100f, 0f, 1f);
            // The chance of reading the guard is skill times attack sense. For example, skill 50
            // and sense 0.5 give 0.5 × 0.5 = 25%.
            if (guard != null && mob.m_217043_().m_188501_() < skill * CombatSense.attack(mob)) {
                for (AttackDir d : AttackDir.values()) if (d.blockedBy(guard)) w[d.ordinal()] = 0f;
            }
        }

        float sum = 0f;
        for (float x : w) sum += x;
        // r falls in [0, sum). The direction whose cumulative range holds r is picked. For
        // example, with weights {0.1, 0.3, 0.3, 0.3} and r = 0.35, the second direction is chosen.
        float r = mob.m_217043_().m_188501_() * sum;
        for (AttackDir d : AttackDir.values()) {
            r -= w[d.ordinal()];
            if (r < 0f) return d;
        }
        return AttackDir.RIGHT; // sum==0일 수도 있다 — 전부 막다른 방향뿐
    }
}
