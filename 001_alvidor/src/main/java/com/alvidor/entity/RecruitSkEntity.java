/*
 * Defines a hireable skeleton whose dialogue and targeting depend on whether an owner UUID is
 * present. Without an owner it offers the recruit menu; with one it offers the equipment menu.
 * When it spawns, it gets a random name and an empty faction, then draws a weapon and optional
 * chest and head items from the entity's random source. It keeps the target sharing of
 * SkeletonKenshiEntity, but its m_8099_ registers only the recruit soldier goals and never calls
 * the parent's version.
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
 * Recruitable Skeleton Kenshi — a sell-sword hired for {@value #PRICE}.
 * Offers a recruit dialogue while free and an equipment dialogue once hired.
 * Only targets with an owner.
 */
public class RecruitSkEntity extends SkeletonKenshiEntity implements IRecruitableEntity {

    /** Recruit price. */
    public static final int PRICE = 50;

    /**
     * Built once when the class loads and shared by every instance. The first choice carries the
     * __recruit__ id and the second carries a null id.
     */
    private static final DialogTree DIALOG_FREE = DialogTree.builder("root")
            .node(new DialogNode("root", "alvidor.dialog.recruit_sk.free", List.of(
                    new DialogChoice("alvidor.dialog.recruit_sk.free.c1", "__recruit__"),
                    new DialogChoice("alvidor.dialog.recruit_sk.free.c2", null))))
            .build();

    /**
     * getDialogTree swaps this tree in as soon as an owner is set, so the same entity changes
     * menus without any stored flag.
     */
    private static final DialogTree DIALOG_HIRED = DialogTree.builder("root")
            .node(new DialogNode("root", "alvidor.dialog.recruit_sk.hired", List.of(
                    new DialogChoice("alvidor.dialog.c.equipment", "__equip__"),
                    new DialogChoice("alvidor.dialog.recruit_sk.hired.c2", null))))
            .build();

    public RecruitSkEntity(EntityType<? extends RecruitSkEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public int getRecruitPrice() {
        return PRICE;
    }

    @Override
    public DialogTree getDialogTree() {
        // The tree is chosen on each call from the owner field alone, so clearing the owner brings
        // the free menu back at once.
        return getOwnerUUID().isPresent() ? DIALOG_HIRED : DIALOG_FREE;
    }

    @Override
    public String getDialogDisplayName() {
        // When m_8077_() is false, the raw key string is returned as is; nothing here looks it up.
        return m_8077_() ? m_7770_().getString() : "alvidor.name.mercenary";
    }

    /** Head and feet slots cannot be equipped. */
    @Override
    public Set<EquipmentSlot> getBlockedEquipSlots() {
        // Set.of builds a new immutable set on each call, so callers cannot add slots to it.
        return Set.of(EquipmentSlot.HEAD, EquipmentSlot.FEET);
    }

    @Override
    public boolean requiresOwnerToTarget() {
        return true;
    }

    @Override
    protected void m_8099_() {
        // Only the goals added by addRecruitSoldierGoals apply, because the parent's version is
        // not called.
        addRecruitSoldierGoals();
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType reason, SpawnGroupData spawnData, CompoundTag dataTag) {
        // The superclass step runs first, so the name, limbs and faction set below are the values
        // kept even if that step set them too.
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, spawnData, dataTag);
        m_6593_(Component.m_237113_(KenshiNames.randomSk(f_19796_)));
        m_20340_(true);
        setLimbs(defaultLimbs());
        // With the faction set to NONE, the inherited target sharing rallies only mobs whose
        // faction is also NONE.
        setFactionId(FactionId.NONE);

        boolean heavy = f_19796_.m_188501_() < 0.5f;
        // randomMeleeWeapon takes a java.util.Random, so one long drawn from the entity's source
        // seeds a fresh Random for this single pick.
        m_8061_(EquipmentSlot.MAINHAND,
                KenshiCommand.randomMeleeWeapon(new Random(f_19796_.m_188505_())));
        // The chest roll equips something on a draw below 0.6, and a second draw below 0.4 picks
        // the first item. With uniform draws that item comes up 24% of the time and the other 36%.
        if (f_19796_.m_188501_() < 0.6f) {
            equipIfAllowed(EquipmentSlot.CHEST,
                    new ItemStack(f_19796_.m_188501_() < 0.4f ? Items.f_42469_ : Items.f_42408_));
        }
        // The head roll works the same way, with 0.4 to equip and then 0.3 for the first item,
        // giving about 12% and 28%. equipIfAllowed decides whether each item lands.
        if (f_19796_.m_188501_() < 0.4f) {
            equipIfAllowed(EquipmentSlot.HEAD,
                    new ItemStack(f_19796_.m_188501_() < 0.3f ? Items.f_42468_ : Items.f_42407_));
        }
        // The group data from the superclass is returned unchanged.
        return result;
    }
}
