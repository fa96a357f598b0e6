/*
 * Adapts a Kenshi mob to the character view by forwarding each call to the mob's own fields and
 * methods, so reads and writes through this record act directly on the mob. Skill reads choose the
 * synced or the stored level by world side, and carried items are walked equipment first, then the
 * personal inventory.
 */
package com.alvidor.character;

import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.Gender;
import com.alvidor.entity.HungerComponent;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.race.KenshiRace;
import com.alvidor.skills.KenshiSkill;

import java.util.function.Consumer;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** A Kenshi mob as a character; everything is kept on the mob itself. */
public record MobCharacter(KenshiMobBase mob) implements KenshiCharacter {
    @Override
    public LivingEntity body() {
        return mob;
    }

    @Override
    public KenshiRace raceKind() {
        KenshiRace race = KenshiRace.of(mob.raceProfile());
        return race != null ? race : KenshiRace.HUMAN;
    }

    @Override
    public int skinVariant() {
        return mob.skinVariant();
    }

    @Override
    public boolean female() {
        return mob.gender() == Gender.FEMALE;
    }

    @Override
    public LimbHealthData limbs() {
        return mob.getLimbs();
    }

    @Override
    public HungerComponent hunger() {
        return mob.hunger;
    }

    @Override
    public float stamina() {
        return mob.stamina;
    }

    @Override
    public void setStamina(float v) {
        mob.stamina = v;
    }

    /**
     * The changed limb is not used here; the mob simply stores the whole limb data.
     */
    @Override
    public void saveLimbs(LimbHealthData limbs, LimbType changed) {
        mob.setLimbs(limbs);
    }

    /**
     * On the client side this reads the synced level; on the server it reads the stored one.
     */
    @Override
    public int skill(KenshiSkill s) {
        return mob.m_9236_().m_5776_() ? mob.clientSkillLevel(s) : mob.getSkillLevel(s);
    }

    @Override
    public void setSkill(KenshiSkill s, int level) {
        mob.setSkillLevel(s, level);
    }

    @Override
    public boolean addXp(KenshiSkill s, float amount) {
        return mob.addSkillXp(s, amount);
    }

    @Override
    public boolean allowsSlot(EquipmentSlot slot) {
        return mob.isEquipmentSlotAllowed(slot);
    }

    @Override
    public boolean stow(ItemStack stack) {
        return mob.stashLoot(stack);
    }

    /**
     * Every equipment slot is passed, empty or not, in the enum's order, before the pocket slots
     * in index order.
     */
    @Override
    public void forEachCarried(Consumer<ItemStack> out) {
        for (EquipmentSlot slot : EquipmentSlot.values()) out.accept(mob.m_6844_(slot));
        SimpleContainer pocket = mob.getPersonalInventory();
        for (int i = 0; i < pocket.m_6643_(); i++) out.accept(pocket.m_8020_(i));
    }
}
