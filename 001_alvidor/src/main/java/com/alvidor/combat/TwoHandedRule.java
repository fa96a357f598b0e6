/*
 * Keeps the off hand empty while a weapon that AttackMoves.isBigWeapon accepts is in the main
 * hand. After a main or off hand change, unless the level reports m_5776_, any off hand stack is
 * removed and a copy is rehomed. Players get it put into their m_150109_ inventory, or dropped
 * through m_36176_, and see a status message. KenshiMobBase mobs stash it as loot or drop it, and
 * other entities drop it.
 */
package com.alvidor.combat;

import com.alvidor.combat.swing.AttackMoves;
import com.alvidor.entity.KenshiMobBase;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TwoHandedRule {

    private TwoHandedRule() {}

    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        EquipmentSlot slot = event.getSlot();
        if (slot != EquipmentSlot.MAINHAND && slot != EquipmentSlot.OFFHAND) return;
        LivingEntity e = event.getEntity();
        if (e.m_9236_().m_5776_()) return;
        if (!AttackMoves.isBigWeapon(e.m_21205_())) return;
        ItemStack off = e.m_21206_();
        if (off.m_41619_()) return;

        // Clearing the slot before moving the copy means any further change event for this entity
        // stops at the empty off hand check above instead of moving the item again.
        e.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        ItemStack moved = off.m_41777_();
        if (e instanceof Player p) {
            if (!p.m_150109_().m_36054_(moved)) p.m_36176_(moved, false);
            p.m_5661_(Component.m_237115_("alvidor.msg.two_handed"), true);
        } else if (e instanceof KenshiMobBase m) {
            if (!m.stashLoot(moved)) {
                m.m_19983_(moved);
            }
        } else {
            e.m_19983_(moved);
        }
    }
}
