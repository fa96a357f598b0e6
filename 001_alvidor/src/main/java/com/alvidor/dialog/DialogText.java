package com.alvidor.dialog;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.recruit.Recruits;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

/**
 * Единый источник реплик диалога. Если говорящего можно нанять, ключ форматируется
 * с {@code Recruits.priceFor(mob)} в качестве аргумента, иначе — без аргументов.
 */
public final class DialogText {

    private DialogText() {}

    /** Реплика {@code key}; для нанимаемого моба — с подставленной стоимостью найма. */
    public static Component of(LivingEntity speaker, String key) {
        // Only a hireable KenshiMobBase gets the price as a format argument. Any other speaker, or
        // a null one, gets the bare key.
        if (speaker instanceof KenshiMobBase mob && Recruits.canHire(mob)) {
            return Component.m_237110_(key, Recruits.priceFor(mob));
        }
        return Component.m_237115_(key);
    }

    /** То же, что {@link #of}, но уже собранной строкой. */
    public static String string(LivingEntity speaker, String key) {
        return of(speaker, key).getString();
    }
}
