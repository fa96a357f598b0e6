/*
 * Defines a male shek warrior that can be hired for 100, with the same dialog keys as the female
 * shek recruit. While it has no owner, it shows the recruitment dialog and picks no targets, since
 * MobTargeting returns early for a mob that needs an owner. Once owned, it shows the equipment
 * dialog. At spawn it keeps the parent setup, then sets a random male shek name, no faction, a
 * random melee weapon and an always-attempted chest item, with separate chances for head and legs.
 */
package com.alvidor.entity;

import com.alvidor.command.KenshiCommand;
import com.alvidor.dialog.DialogChoice;
import com.alvidor.dialog.DialogNode;
import com.alvidor.dialog.DialogTree;
import com.alvidor.factions.FactionId;

import java.util.List;
import java.util.Random;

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
 * Recruitable male shek warrior. Free ones offer to be hired; hired ones offer the equipment
 * screen.
 */
public class RecruitShekMaleEntity extends ShekMaleEntity implements IRecruitableEntity {

    public static final int PRICE = 100;

    /**
     * A single root node: the __recruit__ marker on the first choice, null on the second.
     */
    private static final DialogTree DIALOG_FREE = DialogTree.builder("root")
        .node(new DialogNode("root", "alvidor.dialog.recruit_shek.free", List.of(
            new DialogChoice("alvidor.dialog.recruit_shek.free.c1", "__recruit__"),
            new DialogChoice("alvidor.dialog.recruit_shek.free.c2", null))))
        .build();

    private static final DialogTree DIALOG_HIRED = DialogTree.builder("root")
        .node(new DialogNode("root", "alvidor.dialog.recruit_shek.hired", List.of(
            new DialogChoice("alvidor.dialog.c.equipment", "__equip__"),
            new DialogChoice("alvidor.dialog.recruit_shek.hired.c2", null))))
        .build();

    public RecruitShekMaleEntity(EntityType<? extends RecruitShekMaleEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public int getRecruitPrice() {
        return PRICE;
    }

    @Override
    public DialogTree getDialogTree() {
        // Decided on every call from owner presence, so there is no hired flag to keep in sync.
        return getOwnerUUID().isPresent() ? DIALOG_HIRED : DIALOG_FREE;
    }

    /** Unnamed units fall back to a generic name key. */
    @Override
    public String getDialogDisplayName() {
        return m_8077_() ? m_7770_().getString() : "alvidor.name.shek_warrior";
    }

    /** Only picks targets once hired. */
    @Override
    public boolean requiresOwnerToTarget() {
        return true;
    }

    /** Registers the recruit soldier goals. */
    @Override
    protected void m_8099_() {
        addRecruitSoldierGoals();
    }

    /** Random name, no faction, a random melee weapon, a chestplate and a chance of iron armour. */
    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                  MobSpawnType reason, SpawnGroupData spawnData, CompoundTag dataTag) {
        // The parent setup runs first, so the name, faction and gear below replace anything it
        // set.
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, spawnData, dataTag);
        m_6593_(Component.m_237113_(KenshiNames.randomShekMale(f_19796_)));
        m_20340_(true);
        setFactionId(FactionId.NONE);
        boolean axe = f_19796_.m_188501_() < 0.5f;
        // The weapon comes from a java.util.Random seeded from the mob's random source.
        m_8061_(EquipmentSlot.MAINHAND,
            KenshiCommand.randomMeleeWeapon(new Random(f_19796_.m_188505_())));
        // One draw below 0.6 selects the first chest item, otherwise the second; the chest slot is
        // always attempted.
        equipIfAllowed(EquipmentSlot.CHEST,
            new ItemStack(f_19796_.m_188501_() < 0.6f ? Items.f_42469_ : Items.f_42465_)); // iron / chainmail
        // Separate rolls: below 0.6 for the head piece, below 0.5 for the legs, so a warrior may
        // get either, both or neither.
        if (f_19796_.m_188501_() < 0.6f) {
            equipIfAllowed(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_)); // iron helmet
        }
        if (f_19796_.m_188501_() < 0.5f) {
            equipIfAllowed(EquipmentSlot.LEGS, new ItemStack(Items.f_42470_)); // iron leggings
        }
        return result;
    }
}
