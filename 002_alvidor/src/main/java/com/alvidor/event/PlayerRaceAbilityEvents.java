package com.alvidor.event;

import com.alvidor.character.KenshiCharacter;
import com.alvidor.race.RaceProfile;
import com.mojang.datafixers.util.Pair;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Расовые способности игрока:
 *
 *  • улей: после еды снимаются вредные эффекты, которые эта еда накладывает;
 *
 *  • роботы: не горят и не задыхаются.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerRaceAbilityEvents {

    private PlayerRaceAbilityEvents() {}

    /** После съеденной еды игроку-улью снять её вредные эффекты. */
    @SubscribeEvent
    public static void onFinishEating(LivingEntityUseItemEvent.Finish event) {
        // Only the server-side player is handled, so the client copy is never touched.
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (!KenshiCharacter.raceOf(sp).isHive()) return;

        ItemStack food = event.getItem();
        // Items without food properties end here.
        FoodProperties fp = food.m_41720_().m_41473_();
        if (fp == null) return;
        // The probability in each pair is ignored. Every harmful effect type the food lists is
        // removed, even when that effect came from another source.
        for (Pair<MobEffectInstance, Float> pair : fp.m_38749_()) {
            MobEffectInstance eff = pair.getFirst();
            if (eff.m_19544_().m_19483_() == MobEffectCategory.HARMFUL) {
                sp.m_21195_(eff.m_19544_());
            }
        }
    }

    /** Каждый тик: роботы не горят, и запас воздуха у них всегда полный. */
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase is handled, so this runs once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer sp)) return;
        if (sp.m_5833_()) return;
        RaceProfile profile = KenshiCharacter.raceOf(sp);

        // Роботы гасят огонь сразу.
        if (profile.isRobot() && sp.m_20094_() > 0) {
            sp.m_20095_();
        }
        // …и воздух у них не убывает.
        if (profile.isRobot() && sp.m_20146_() < sp.m_6062_()) {
            sp.m_20301_(sp.m_6062_());
        }
    }
}
