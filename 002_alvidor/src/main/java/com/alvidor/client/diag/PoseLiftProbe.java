package com.alvidor.client.diag;

import com.alvidor.AlviDor;
import com.alvidor.client.anim.AnimPose;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Диагностика подъёма стоп модели: сравнивает текущий Y ног модели с их позой покоя и
 * логирует (под флуд-фильтром), если ноги заметно поднялись или значение некорректно.
 */
@OnlyIn(Dist.CLIENT)
public final class PoseLiftProbe {

    /** Порог подъёма стоп, px, ниже которого ничего не логируем. */
    private static final float LIFT_PX = 6f;
    /** Порог «явно запорото» — при NaN/Infinity или подъёме больше этого значения поза считается сломанной. */
    private static final float BROKEN_PX = 64f;

    private PoseLiftProbe() {}

    /**
     * Last log time in milliseconds for each entity. The keys are weak, so an entry can vanish
     * once nothing else refers to its entity.
     */
    private static final Map<LivingEntity, Long> LAST = new WeakHashMap<>();

    /**
     * Возвращает {@code true}, если подъём стоп некорректен (NaN/Infinity или больше {@link #BROKEN_PX}).
     * Подъём не меньше {@link #LIFT_PX} логируется не чаще раза в 2 с на существо.
     *
     * @param shown    показанная поза; её {@code posY} и {@code procDip} попадают в лог
     * @param base     название базовой анимации, для лога
     * @param action   название анимации действия, для лога
     * @param result   краткое описание итоговой позы, для лога
     * @param footDrop смещение стоп, для лога
     */
    public static boolean check(LivingEntity entity, HumanoidModel<?> hm, AnimPose shown,
                                String base, String action, String result, float footDrop) {
        if (hm.f_102813_ == null || hm.f_102814_ == null) return false; // у модели нет ног

        float restY = (hm.f_102813_.m_233566_().f_171406_ + hm.f_102814_.m_233566_().f_171406_) * 0.5f;
        // Both values are averages of the two parts. For example, a rest Y of 12 and a current Y
        // of 4 give a lift of 8, which passes LIFT_PX (6) and gets logged.
        float nowY = (hm.f_102813_.f_104201_ + hm.f_102814_.f_104201_) * 0.5f;
        float lift = restY - nowY; // положительное = стопы выше покоя

        // A NaN or infinite lift fails isFinite. Because the absolute value is used, a large
        // downward shift also counts as broken.
        boolean broken = !Float.isFinite(lift) || Math.abs(lift) > BROKEN_PX;
        // Small and negative lifts that are not broken return here without touching LAST.
        if (lift < LIFT_PX && !broken) return false;

        long now = System.currentTimeMillis();
        Long prev = LAST.get(entity);
        // Inside the 2000 ms window nothing is logged, but the broken verdict is still returned on
        // every call.
        if (prev != null && now - prev < 2000L) return broken;
        LAST.put(entity, now);
        // индексы частей в AnimPose
        int right = 4;
        int left = 5;
        int body = 1;
        AlviDor.LOGGER.warn(String.format(
            "[pose-lift] %s поднят на %.1f px | base=%s action=%s поза=%s | ноги pos R=%s L=%s (y %.1f/%.1f)"
            + " корпус pos=%s y=%.1f | dip=%.1f foot=%.1f | onGround=%s vy=%.2f",
            entity.m_7755_().getString(), lift, base, action, result,
            shown.set[right] && shown.hasPos[right],
            shown.set[left]  && shown.hasPos[left],
            shown.posY[right], shown.posY[left],
            shown.set[body]  && shown.hasPos[body],
            shown.posY[body], shown.procDip, footDrop,
            entity.m_20096_(), entity.m_20184_().f_82480_));
        return broken;
    }
}
