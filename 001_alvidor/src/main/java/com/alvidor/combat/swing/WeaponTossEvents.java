package com.alvidor.combat.swing;

import com.alvidor.entity.projectile.ThrownWeaponEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Бросок оружия: выброс оружия ближнего боя запускает
 * {@link ThrownWeaponEntity} вместо того, чтобы выронить итем-энтити.
 *
 * <p>Только {@link AttackMoves#isMeleeWeapon}: прочие предметы выпадают как обычно.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WeaponTossEvents {

    private WeaponTossEvents() {}

    /**
     * LOW priority runs after default-priority handlers, so a cancel made by them is caught by the
     * check below.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onToss(ItemTossEvent event) {
        if (event.isCanceled()) return;
        // Only the server side spawns the projectile; other cases leave the toss untouched.
        if (!(event.getPlayer() instanceof ServerPlayer sp)) return;
        ItemStack stack = event.getEntity().m_32055_();
        if (stack.m_41619_() || !AttackMoves.isMeleeWeapon(stack)) return;

        event.setCanceled(true); // не спавним ванильный дроп

        ThrownWeaponEntity thrown = new ThrownWeaponEntity(
                sp.m_9236_(), sp, stack, ThrownWeaponEntity.damageOf(stack, sp));
        thrown.throwFrom(sp, ThrownWeaponEntity.powerOf(sp));
        sp.m_9236_().m_7967_(thrown);
        // Взмах рукой при броске.
        sp.m_21011_(InteractionHand.MAIN_HAND, true);
    }
}
