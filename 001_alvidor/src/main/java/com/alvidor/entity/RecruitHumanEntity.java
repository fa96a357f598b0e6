/*
 * Defines a human mercenary that can be hired for 40. With no owner its dialog offers recruitment;
 * once it is owned, the dialog offers the equipment screen instead. It picks no targets until
 * hired, since MobTargeting.acquire and acquireTeamless both return early for an ownerless mob of
 * this kind. At spawn it keeps the parent setup, then gets a random name matched to its sex, no
 * faction, a random melee weapon and separate chances of chest, head and foot armour.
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
 * Recruitable human mercenary. Free ones offer to be hired; hired ones offer the equipment screen.
 */
public class RecruitHumanEntity extends HumanEntity implements IRecruitableEntity {

    public static final int PRICE = 40;

    /**
     * A single root node whose first choice carries the __recruit__ marker; the second passes
     * null.
     */
    private static final DialogTree DIALOG_FREE = DialogTree.builder("root")
        .node(new DialogNode("root", "alvidor.dialog.recruit_human.free", List.of(
            new DialogChoice("alvidor.dialog.recruit_human.free.c1", "__recruit__"),
            new DialogChoice("alvidor.dialog.recruit_human.free.c2", null))))
        .build();

    private static final DialogTree DIALOG_HIRED = DialogTree.builder("root")
        .node(new DialogNode("root", "alvidor.dialog.recruit_human.hired", List.of(
            new DialogChoice("alvidor.dialog.c.equipment", "__equip__"),
            new DialogChoice("alvidor.dialog.recruit_human.hired.c2", null))))
        .build();

    public RecruitHumanEntity(EntityType<? extends RecruitHumanEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public int getRecruitPrice() {
        return PRICE;
    }

    @Override
    public DialogTree getDialogTree() {
        // Picked on every call from whether an owner is present, so moving to the hired tree needs
        // no stored state.
        return getOwnerUUID().isPresent() ? DIALOG_HIRED : DIALOG_FREE;
    }

    /** Unnamed units fall back to a generic name key. */
    @Override
    public String getDialogDisplayName() {
        return m_8077_() ? m_7770_().getString() : "alvidor.name.human_mercenary";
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

    /** Random name, no faction, a random melee weapon and a chance of leather armour. */
    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                  MobSpawnType reason, SpawnGroupData spawnData, CompoundTag dataTag) {
        // The parent setup runs first, so the name, faction and gear below replace whatever it
        // set.
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, spawnData, dataTag);
        // isFemale chooses which of the two name pools is used.
        m_6593_(Component.m_237113_(isFemale() ? KenshiNames.randomHumanFemale(f_19796_)
            : KenshiNames.randomHuman(f_19796_)));
        m_20340_(true);
        setFactionId(FactionId.NONE);
        // A java.util.Random seeded from the mob's random source feeds the weapon pick.
        m_8061_(EquipmentSlot.MAINHAND,
            KenshiCommand.randomMeleeWeapon(new Random(f_19796_.m_188505_())));
        // Three separate rolls follow: below 0.5 for chest, then below 0.3 each for head and feet,
        // so a mercenary may end up with any mix, including none.
        if (f_19796_.m_188501_() < 0.5f) {
            equipIfAllowed(EquipmentSlot.CHEST, new ItemStack(Items.f_42408_));
        }
        if (f_19796_.m_188501_() < 0.3f) {
            equipIfAllowed(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        }
        if (f_19796_.m_188501_() < 0.3f) {
            equipIfAllowed(EquipmentSlot.FEET, new ItemStack(Items.f_42463_));
        }
        return result;
    }
}
