package com.alvidor.dialog;

import com.alvidor.command.KenshiCommand;
import com.alvidor.entity.KenshiMobBase;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

/**
 * Перебранка Beep &amp; Agnu, срабатывает не чаще раза в 24000 тиков.
 * Когда Beep свободен и неподалёку стоит Agnu — оба по очереди произносят реплики скрипта.
 * В бою, в диалоге или когда кто-то из них повержен перебранка не запускается.
 */
public final class BeepAgnuBanter {

    private BeepAgnuBanter() {}

    /**
     * Дистанция «рядом» для поиска Agnu.
     */
    private static final double RANGE = 12.0;

    /**
     * Кулдаун между запусками. {@link #nextAllowedTick} — игровой тик, раньше которого новый запуск невозможен.
     */
    private static final long COOLDOWN_TICKS = 24000L;
    /**
     * Static, so cooldown and running are shared by every Beep in every level: one banter at a
     * time.
     */
    private static long nextAllowedTick = 0L;

    /**
     * Идёт ли сейчас цепочка реплик. Пока {@code true} — {@link #maybeTrigger} ничего не делает.
     * Сбрасывается задачей {@link KenshiCommand#scheduleTask} после последней реплики.
     */
    private static boolean running = false;

    /**
     * Шаг скрипта: {@code beepSpeaks=true} — реплику читает Beep, {@code false} — Agnu.
     * Текст берётся из lang по {@code key}. {@code delayTicks} — пауза ДО произнесения.
     */
    private record Step(boolean beepSpeaks, String key, int delayTicks) {}

    /**
     * Скрипт перебранки. Общая длительность от старта — 230 тиков.
     */
    private static final List<Step> SCRIPT = List.of(
            new Step(true, "alvidor.dialog.banter.beep_agnu.1", 0),
            new Step(true, "alvidor.dialog.banter.beep_agnu.2", 60),
            new Step(true, "alvidor.dialog.banter.beep_agnu.3", 60),
            new Step(false, "alvidor.dialog.banter.beep_agnu.4", 50),
            new Step(true, "alvidor.dialog.banter.beep_agnu.5", 60)
    );

    /**
     * Пытается запустить перебранку. Возвращается тихо при всех условиях отказа
     * (клиент, кулдаун, бой, диалог, Agnu рядом нет).
     */
    public static void maybeTrigger(KenshiMobBase beep) {
        if (running) return;
        if (beep.m_9236_().m_5776_()) return;

        long now = beep.m_9236_().m_46467_();
        if (now < nextAllowedTick) return;

        if (beep.isDown()) return;
        if (beep.m_5448_() != null) return;
        if (beep.isInDialog()) return;

        KenshiMobBase agnu = findNearbyAgnu(beep);
        if (agnu == null) return;
        if (agnu.isDown() || agnu.m_5448_() != null || agnu.isInDialog()) return;

        // триггер сработал — кулдаун ставим сразу при запуске
        nextAllowedTick = now + COOLDOWN_TICKS;
        running = true;

        // планируем цепочку: первая реплика уходит сразу (delayTicks=0), последующие — со своими паузами
        int cumulative = 0;
        for (Step step : SCRIPT) {
            cumulative += step.delayTicks();
            final KenshiMobBase speaker = step.beepSpeaks() ? beep : agnu;
            final Component line = Component.m_237115_(step.key());
            KenshiCommand.scheduleTask(cumulative, () -> {
                // Checked when the line is due, so a speaker who died or went down is skipped, but
                // later lines and the reset still run.
                if (speaker.m_6084_() && !speaker.isDown()) {
                    speaker.say(line);
                }
            });
        }
        // через 20 тиков после последней реплики сбрасываем running
        KenshiCommand.scheduleTask(cumulative + 20, () -> running = false);
    }

    /** Ищет Agnu в радиусе {@link #RANGE}. Возвращает null если не нашёл. */
    @Nullable
    private static KenshiMobBase findNearbyAgnu(KenshiMobBase beep) {
        // The search area is a box grown by RANGE on each side, so an Agnu up to about 20.8 blocks
        // away diagonally still counts.
        List<LivingEntity> nearby = beep.m_9236_().m_45976_(
                LivingEntity.class, beep.m_20191_().m_82400_(RANGE));
        for (LivingEntity e : nearby) {
            // The first match in list order wins; a null recruit id does not match.
            if (e instanceof KenshiMobBase m && "agnu".equals(m.getUniqueRecruitId())) {
                return m;
            }
        }
        return null;
    }
}
