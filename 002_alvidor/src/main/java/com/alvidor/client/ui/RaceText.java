package com.alvidor.client.ui;

import com.alvidor.combat.FirstAid;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Picks the {@code .robot} / {@code .hive} message key if a translation exists, else the plain one. */
@OnlyIn(Dist.CLIENT)
public final class RaceText {
    private RaceText() {}

    public static String key(String base, boolean isRobot, boolean isHive) {
        // Robot wins when both flags are set. A suffixed key is used only when its translation
        // exists, so a missing variant falls back to the base key.
        String sfx = isRobot ? ".robot" : (isHive ? ".hive" : null);
        return sfx != null && I18n.m_118936_(base + sfx) ? base + sfx : base;
    }

    public static String key(String base, LivingEntity entity) {
        return key(base, FirstAid.isRobot(entity), FirstAid.isHive(entity));
    }
}
