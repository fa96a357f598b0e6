package com.alvidor.worldgen;

import com.alvidor.combat.EnvironmentalDamage;
import com.alvidor.combat.FirstAid;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Урон в тёмных водах ({@link DarkWaters}): растёт с каждой секундой, проведённой за границей мира.
 * <p>
 * Сущностям с членами тела урон идёт через {@link EnvironmentalDamage#curseAllLimbs}; остальным —
 * доля максимального здоровья. Игроки в творческом режиме и наблюдатели не затрагиваются.
 */
public final class DarkWatersDamage {

    /** Ключ счётчика секунд, проведённых в тёмных водах. */
    private static final String TAG = "KenshiDarkSec";

    /** Ключ игрового времени последнего попадания. */
    private static final String LAST = "KenshiDarkLast";

    /** Базовый урон и его прирост за каждую секунду в тёмных водах. */
    private static final float BASE   = 0.6f;
    /**
     * For example, after 20 counted seconds the hit is 0.6 + 0.045 * 20 = 1.5.
     */
    private static final float GROWTH = 0.045f;

    private DarkWatersDamage() {}

    /**
     * Only the level returned by m_129783_ is scanned. The counter grows once per call, so it
     * equals seconds only if this runs once a second.
     */
    public static void tick(MinecraftServer server) {
        ServerLevel level = server.m_129783_();
        List<LivingEntity> in = null;
        for (Entity e : level.m_8583_()) {
            if (!(e instanceof LivingEntity le) || !le.m_6084_()) continue;
            if (!DarkWaters.inside(le.m_20185_(), le.m_20189_())) continue;
            // The list is created lazily, so a call with nobody in the dark waters allocates
            // nothing.
            if (in == null) in = new ArrayList<>();
            in.add(le);
        }
        if (in == null) return;

        long now = level.m_46467_();
        for (LivingEntity le : in) {
            // Creative and spectator players are skipped before the counter update, so their
            // counter never grows.
            if (le instanceof ServerPlayer sp && (sp.m_7500_() || sp.m_5833_())) continue;
            CompoundTag d = le.getPersistentData();
            // Перерыв больше 100 тактов — сущность покидала тёмные воды, счётчик с нуля.
            int sec = now - d.m_128454_(LAST) > 100 ? 0 : d.m_128451_(TAG);
            d.m_128405_(TAG, sec + 1);
            d.m_128356_(LAST, now);
            // The pre-increment count is passed, so the first hit uses seconds = 0 and deals
            // exactly BASE.
            hit(le, sec);
        }
    }

    public static void hit(LivingEntity e, int seconds) {
        float dmg = BASE + GROWTH * seconds;
        if (FirstAid.limbsOf(e) != null) {
            // Урон по всем членам тела.
            EnvironmentalDamage.curseAllLimbs(e, dmg);
        } else {
            // Остальным — доля максимального здоровья (не меньше 0.2). Неуязвимость после удара
            // сбрасывается, чтобы частые тики не поглощались ею.
            e.f_19802_ = 0;
            // This is 0.4% of max health plus 0.025% per second, with a floor of 0.2. Max health
            // 20 gives 0.08, raised to 0.2, at 0 seconds, and 0.28 at 40 seconds.
            e.m_6469_(e.m_9236_().m_269111_().m_269425_(),
                    Math.max(0.2f, e.m_21233_() * (0.004f + 0.00025f * seconds)));
        }
    }
}
