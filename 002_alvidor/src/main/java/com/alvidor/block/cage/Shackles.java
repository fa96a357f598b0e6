package com.alvidor.block.cage;

import com.alvidor.character.KenshiCharacter;
import com.alvidor.item.armor.KenshiArmorItem;
import com.alvidor.item.armor.KenshiArmors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Кандалы пленника: надеть, снять, взломать.
 */
public final class Shackles {
    public static final String ID = "prisoner_shackles";

    /** Ключ, под которым спрятаны ботинки, когда их сняли чтобы надеть кандалы. */
    private static final String BOOTS_TAG = "kenshiJailBoots";

    private Shackles() {}

    /** Надеты ли на ноги запираемые кандалы. */
    public static boolean worn(LivingEntity entity) {
        ItemStack feet = entity.m_6844_(EquipmentSlot.FEET);
        // Any lockable KenshiArmorItem counts, not just the item registered under ID.
        return feet.m_41720_() instanceof KenshiArmorItem k && k.lockable;
    }

    /** Надеть запертые кандалы; прежние ботинки сохраняются в persistent data. */
    public static void shackle(LivingEntity entity) {
        // Without this guard, a second call would save the shackles themselves as the "boots" and
        // overwrite the real ones.
        if (worn(entity)) {
            return;
        }
        KenshiArmorItem item = KenshiArmors.item(ID);
        KenshiCharacter character = KenshiCharacter.of(entity);
        if (item == null || character == null || !character.allowsSlot(EquipmentSlot.FEET)) {
            return; // нет предмета или персонаж не носит ничего на ногах
        }
        ItemStack under = entity.m_6844_(EquipmentSlot.FEET);
        if (!under.m_41619_()) {
            // Empty feet save nothing. A later unshackle then finds an empty tag and returns
            // nothing.
            entity.getPersistentData().m_128365_(BOOTS_TAG, under.m_41739_(new CompoundTag()));
        }
        entity.m_8061_(EquipmentSlot.FEET, KenshiArmorItem.setLocked(new ItemStack(item), true));
    }

    /**
     * Снять кандалы. Сохранённые ботинки возвращаются только при {@code restoreBoots};
     * в любом случае сохранение стирается.
     */
    public static void unshackle(LivingEntity entity, boolean restoreBoots) {
        if (worn(entity)) {
            entity.m_8061_(EquipmentSlot.FEET, ItemStack.f_41583_);
        }
        CompoundTag saved = entity.getPersistentData().m_128469_(BOOTS_TAG);
        // The saved tag is removed before the checks below, so with restoreBoots false or an
        // unreadable item the boots are lost.
        entity.getPersistentData().m_128473_(BOOTS_TAG);
        if (!restoreBoots || saved.m_128456_()) {
            return; // нечего вернуть
        }
        ItemStack boots = ItemStack.m_41712_(saved);
        if (boots.m_41619_()) {
            return; // сохранённый предмет не прочитался
        }
        // If the feet slot has been filled since, the boots go to a player's inventory.
        // Non-players, or a full inventory, get them dropped nearby.
        if (entity.m_6844_(EquipmentSlot.FEET).m_41619_()) {
            entity.m_8061_(EquipmentSlot.FEET, boots);
        } else if (!(entity instanceof Player p) || !p.m_150109_().m_36054_(boots)) {
            entity.m_19983_(boots); // некуда положить — бросаем рядом
        }
    }

    /** Кандалы взломаны: снять с ног, отпереть и положить в инвентарь (или выбросить). */
    public static void picked(ServerPlayer player) {
        ItemStack boots = player.m_6844_(EquipmentSlot.FEET);
        if (!(boots.m_41720_() instanceof KenshiArmorItem k) || !k.lockable) {
            return; // на ногах не кандалы
        }
        player.m_8061_(EquipmentSlot.FEET, ItemStack.f_41583_);
        KenshiArmorItem.setLocked(boots, false);
        if (!player.m_150109_().m_36054_(boots)) {
            player.m_36176_(boots, false);
        }
        // сохранённые ботинки больше не возвращаются
        player.getPersistentData().m_128473_(BOOTS_TAG);
    }

}
