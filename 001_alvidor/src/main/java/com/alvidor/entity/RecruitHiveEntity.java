/*
 * Defines a hive outcast that can be hired for a price of 35. While it has no owner its dialog
 * offers recruitment, and once an owner is set the dialog offers equipment instead. Until it is
 * hired it never picks targets, because MobTargeting.acquire returns early for a mob that needs an
 * owner and has none. On spawn it keeps the parent setup, then replaces the name, faction and gear
 * with random picks. Its equipment rules allow hands, head, chest and legs, and block feet.
 */
package com.alvidor.entity;

import com.alvidor.command.KenshiCommand;
import com.alvidor.dialog.DialogChoice;
import com.alvidor.dialog.DialogNode;
import com.alvidor.dialog.DialogTree;
import com.alvidor.factions.FactionId;

import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

/**
 * Recruitable hive outcast. Free ones offer to be hired; hired ones offer the equipment screen.
 */
public class RecruitHiveEntity extends HiveEntity implements IRecruitableEntity {

    public static final int PRICE = 35;

    /**
     * The free tree is a single root node: its first choice carries the __recruit__ marker and its
     * second passes null.
     */
    private static final DialogTree DIALOG_FREE = DialogTree.builder("root")
        .node(new DialogNode("root", "alvidor.dialog.recruit_hive.free", List.of(
            new DialogChoice("alvidor.dialog.recruit_hive.free.c1", "__recruit__"),
            new DialogChoice("alvidor.dialog.recruit_hive.free.c2", null))))
        .build();

    /**
     * Same single-node shape as the free tree, with the __equip__ marker on the first choice.
     */
    private static final DialogTree DIALOG_HIRED = DialogTree.builder("root")
        .node(new DialogNode("root", "alvidor.dialog.recruit_hive.hired", List.of(
            new DialogChoice("alvidor.dialog.c.equipment", "__equip__"),
            new DialogChoice("alvidor.dialog.recruit_hive.hired.c2", null))))
        .build();

    public RecruitHiveEntity(EntityType<? extends RecruitHiveEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public int getRecruitPrice() {
        return PRICE;
    }

    @Override
    public DialogTree getDialogTree() {
        // The tree is chosen on every call from whether an owner is present, so the dialog
        // switches as soon as an owner is assigned, with no stored flag.
        return getOwnerUUID().isPresent() ? DIALOG_HIRED : DIALOG_FREE;
    }

    @Override
    public String getDialogDisplayName() {
        // A custom name, such as the random one given at spawn, is shown as text; otherwise the
        // generic name key is returned.
        return m_8077_() ? m_7770_().getString() : "alvidor.name.hive_outcast";
    }

    /** Only picks targets once hired. */
    @Override
    public boolean requiresOwnerToTarget() {
        return true;
    }

    /** Registers the recruit soldier goals. */
    @Override
    protected void m_8099_() {
        // Hive recruits passed false here (no door goal), the other recruit classes true; the
        // recruit set has no door goal now.
        addRecruitSoldierGoals();
    }

    /** Hands, head, chest and legs only. */
    @Override
    public boolean isEquipmentSlotAllowed(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND || slot == EquipmentSlot.OFFHAND
            || slot == EquipmentSlot.HEAD || slot == EquipmentSlot.CHEST || slot == EquipmentSlot.LEGS;
    }

    /** Hive recruits wear no footwear. */
    @Override
    public Set<EquipmentSlot> getBlockedEquipSlots() {
        return Set.of(EquipmentSlot.FEET);
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                  MobSpawnType reason, SpawnGroupData spawnData, CompoundTag dataTag) {
        // The parent setup runs first, so the name, faction and gear set below replace anything it
        // assigned.
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, spawnData, dataTag);
        m_6593_(Component.m_237113_(KenshiNames.randomHive(f_19796_)));
        m_20340_(true);
        setFactionId(FactionId.NONE);
        boolean crossbow = f_19796_.m_188501_() < 0.25f;  // 25% carry a crossbow instead of a melee weapon
        // randomMeleeWeapon takes a java.util.Random, so one is seeded from the mob's own random
        // source.
        m_8061_(EquipmentSlot.MAINHAND, crossbow
            ? new ItemStack(Items.f_42717_)
            : KenshiCommand.randomMeleeWeapon(new Random(f_19796_.m_188505_())));
        // Each armour roll is a separate draw: below 0.5 gives the chest item and below 0.3 gives
        // the head item, so an outcast may get both, one or neither.
        if (f_19796_.m_188501_() < 0.5f) {
            equipIfAllowed(EquipmentSlot.CHEST, new ItemStack(Items.f_42408_));
        }
        if (f_19796_.m_188501_() < 0.3f) {
            equipIfAllowed(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        }
        return result;
    }
}
