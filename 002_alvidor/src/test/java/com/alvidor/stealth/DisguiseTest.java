package com.alvidor.stealth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvidor.factions.FactionId;
import com.alvidor.item.armor.KenshiArmorItem;

import java.util.EnumMap;
import java.util.Map;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;

import org.junit.jupiter.api.Test;

/** Stealth, disguise: the livery worn on the most armour pieces sets the odds of passing
 *  (a share per piece plus a bonus for a fitting race), and only an armour change starts a new
 *  outfit version for the mobs to roll against. */
class DisguiseTest {

    @Test
    void liveryOddsAndOutfitVersion() {
        Level level = new Level() {};
        Map<EquipmentSlot, ItemStack> worn = new EnumMap<>(EquipmentSlot.class);
        Player p = new Player((GameProfile) null) {
            @Override public Level m_9236_() { return level; }
            @Override public ItemStack m_6844_(EquipmentSlot s) { return worn.getOrDefault(s, ItemStack.f_41583_); }
        };
        for (EquipmentSlot s : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS})
            worn.put(s, KenshiArmorItem.withLivery(new ItemStack(Items.f_42413_), FactionId.HOLY_NATION));
        worn.put(EquipmentSlot.FEET, KenshiArmorItem.withLivery(new ItemStack(Items.f_42413_), FactionId.SHEK_KINGDOM));

        assertEquals(0.8f, Disguise.chance(p, FactionId.HOLY_NATION), 1e-5f);   // 3 pieces + human fits
        assertEquals(0f, Disguise.chance(p, FactionId.SHEK_KINGDOM));          // not the outfit's faction

        ItemStack hat = worn.get(EquipmentSlot.HEAD);
        Disguise.onEquip(new LivingEquipmentChangeEvent(p, EquipmentSlot.HEAD, ItemStack.f_41583_, hat));
        Disguise.onEquip(new LivingEquipmentChangeEvent(p, EquipmentSlot.HEAD, hat, hat.m_41777_()));  // same stack
        Disguise.onEquip(new LivingEquipmentChangeEvent(p, EquipmentSlot.MAINHAND, ItemStack.f_41583_, hat));
        assertEquals(1, p.getPersistentData().m_128451_("KenshiOutfitVer"));
        Disguise.onEquip(new LivingEquipmentChangeEvent(p, EquipmentSlot.FEET, worn.get(EquipmentSlot.FEET), ItemStack.f_41583_));
        assertEquals(2, p.getPersistentData().m_128451_("KenshiOutfitVer"));
    }
}
