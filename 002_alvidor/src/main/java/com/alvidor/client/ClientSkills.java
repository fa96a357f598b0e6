package com.alvidor.client;

import com.alvidor.client.gui.SkillXpHud;
import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client mirror of skill levels, read through {@link com.alvidor.skills.SidedSkills}: the local
 * player's levels are the ones the skill packets sync to {@link SkillXpHud}; any other entity
 * answers from what it carries on this side.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientSkills {
    private ClientSkills() {}

    public static int levelOf(LivingEntity e, KenshiSkill skill) {
        if (e == Minecraft.m_91087_().f_91074_) return SkillXpHud.getLevel(skill);
        return EntitySkills.get(e, skill);
    }
}
