/*
 * Defines the costlier hireable skeleton, built on SkeletonMk2Entity, with the same owner-driven
 * switch between a recruit menu and an equipment menu. When it spawns, it gets a random name and
 * an empty faction, draws a weapon, always attempts a chest item, then rolls separately for head
 * and leg items. Unlike the Sk recruit, it does not reset its limbs here, so they stay as set
 * before this step. Through the inherited target sharing, it can rally Mk2 and standard skeletons,
 * including recruits, that share its faction.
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
 * Recruitable SMK Skeleton — a warrior hired for {@value #PRICE}.
 * The costlier cousin of {@link RecruitSkEntity}, always offered chest armor on spawn.
 * Only targets with an owner.
 */
public class RecruitSmkEntity extends SkeletonMk2Entity implements IRecruitableEntity {

    /** Recruit price. */
    public static final int PRICE = 80;

    /**
     * Created once at class load and shared by every instance. The second choice has no action id.
     */
    private static final DialogTree DIALOG_FREE = DialogTree.builder("root")
            .node(new DialogNode("root", "alvidor.dialog.recruit_smk.free", List.of(
                    new DialogChoice("alvidor.dialog.recruit_smk.free.c1", "__recruit__"),
                    new DialogChoice("alvidor.dialog.recruit_smk.free.c2", null))))
            .build();

    /**
     * Used once an owner exists, and selected on every call rather than stored.
     */
    private static final DialogTree DIALOG_HIRED = DialogTree.builder("root")
            .node(new DialogNode("root", "alvidor.dialog.recruit_smk.hired", List.of(
                    new DialogChoice("alvidor.dialog.c.equipment", "__equip__"),
                    new DialogChoice("alvidor.dialog.recruit_smk.hired.c2", null))))
            .build();

    public RecruitSmkEntity(EntityType<? extends RecruitSmkEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public int getRecruitPrice() {
        return PRICE;
    }

    @Override
    public DialogTree getDialogTree() {
        // Only the presence of an owner UUID decides which menu appears, so losing the owner shows
        // the recruit menu again.
        return getOwnerUUID().isPresent() ? DIALOG_HIRED : DIALOG_FREE;
    }

    @Override
    public String getDialogDisplayName() {
        // Without a custom name, the fixed key alvidor.name.smk_warrior is returned verbatim.
        return m_8077_() ? m_7770_().getString() : "alvidor.name.smk_warrior";
    }

    /** Head and feet slots cannot be equipped. */
    @Override
    public Set<EquipmentSlot> getBlockedEquipSlots() {
        // A fresh immutable set is returned on each call, so callers cannot change it.
        return Set.of(EquipmentSlot.HEAD, EquipmentSlot.FEET);
    }

    @Override
    public boolean requiresOwnerToTarget() {
        return true;
    }

    @Override
    protected void m_8099_() {
        // The parent's goal setup is skipped, so only the recruit soldier goals are registered.
        addRecruitSoldierGoals();
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType reason, SpawnGroupData spawnData, CompoundTag dataTag) {
        // The superclass runs first, so the name and faction set after it take precedence.
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, spawnData, dataTag);
        m_6593_(Component.m_237113_(KenshiNames.randomSk(f_19796_)));
        m_20340_(true);
        // With faction NONE, this recruit and other NONE-faction skeletons rally each other
        // through the inherited sharing.
        setFactionId(FactionId.NONE);

        boolean axe = f_19796_.m_188501_() < 0.4f;
        // A long from the entity's random source seeds a java.util.Random for the weapon pick. The
        // chest pick below splits 70% and 30% on a 0.7 threshold.
        m_8061_(EquipmentSlot.MAINHAND,
                KenshiCommand.randomMeleeWeapon(new Random(f_19796_.m_188505_())));
        // chest armor is always offered
        equipIfAllowed(EquipmentSlot.CHEST,
                new ItemStack(f_19796_.m_188501_() < 0.7f ? Items.f_42469_ : Items.f_42465_));
        // On a draw below 0.6 the head item is attempted, about 60% of spawns with uniform draws.
        // There is no second choice of item.
        if (f_19796_.m_188501_() < 0.6f) {
            equipIfAllowed(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
        }
        // The leg item is attempted on a draw below 0.5, independent of the head roll, so with
        // uniform draws about 30% of spawns get both.
        if (f_19796_.m_188501_() < 0.5f) {
            equipIfAllowed(EquipmentSlot.LEGS, new ItemStack(Items.f_42470_));
        }
        // The superclass's group data passes through untouched.
        return result;
    }
}
