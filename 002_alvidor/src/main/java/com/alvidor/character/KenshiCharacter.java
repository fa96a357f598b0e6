package com.alvidor.character;

import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.HungerComponent;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.item.armor.KenshiArmorItem;
import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;
import com.alvidor.skills.KenshiSkill;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A common view of a Kenshi mob or a player as a character: race, skin,
 * limbs, stamina, hunger, skills and what it may wear and carry.
 */
public sealed interface KenshiCharacter permits MobCharacter, PlayerCharacter {
    LivingEntity body();

    /**
     * The character's race; unknown reads as {@link KenshiRace#HUMAN}.
     */
    KenshiRace raceKind();

    default RaceProfile race() {
        return raceKind().profile();
    }

    /**
     * The skin variant bits the body renders with.
     */
    int skinVariant();

    boolean female();

    /**
     * Whether this is a human with the scorch skin bit set.
     */
    default boolean scorch() {
        // Bit 2 only counts for humans; other races ignore it.
        return raceKind() == KenshiRace.HUMAN && (skinVariant() & 2) != 0;
    }

    @Nullable
    LimbHealthData limbs();

    default void saveLimbs(LimbHealthData limbs) {
        // No limb is singled out.
        saveLimbs(limbs, null);
    }

    /**
     * Stores the limbs; {@code changed} names the limb that changed, or
     * {@code null} if none is singled out.
     */
    void saveLimbs(LimbHealthData limbs, @Nullable LimbType changed);

    float stamina();

    void setStamina(float v);

    @Nullable
    HungerComponent hunger();

    int skill(KenshiSkill s);

    void setSkill(KenshiSkill s, int level);

    boolean addXp(KenshiSkill s, float amount);

    /**
     * Whether anything may be worn in this slot.
     */
    boolean allowsSlot(EquipmentSlot slot);

    /**
     * Puts the stack into the character's inventory; returns whether
     * there was room.
     */
    boolean stow(ItemStack stack);

    /**
     * Passes every carried stack, including empty ones, to {@code out}.
     */
    void forEachCarried(Consumer<ItemStack> out);

    /**
     * Takes off everything worn in a disallowed slot or not fitting the
     * race, stowing it or dropping it if there is no room. Returns how
     * many items were removed.
     */
    default int stripForbiddenGear() {
        int n = 0;
        // Every slot is checked, hands included; allowsSlot alone decides which are permitted.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack worn = body().m_6844_(slot);
            if (worn.m_41619_()) continue;
            // A stack stays only if the slot is allowed and it also fits the race.
            if (allowsSlot(slot) && KenshiArmorItem.fits(worn, raceKind())) continue;
            // The slot is emptied before stowing, so the same stack is never both worn and stowed.
            body().m_8061_(slot, ItemStack.f_41583_);
            // When stow reports no room, the stack is dropped from the body instead. It is counted
            // either way.
            if (!stow(worn)) body().m_19983_(worn);
            n++;
        }
        return n;
    }

    default boolean isPlayer() {
        return this instanceof PlayerCharacter;
    }

    /**
     * Null for anything that is neither a Kenshi mob nor a player.
     */
    @Nullable
    static KenshiCharacter of(@Nullable LivingEntity body) {
        // Kenshi mobs are checked before players. Each call builds a new wrapper.
        if (body instanceof KenshiMobBase mob) return new MobCharacter(mob);
        if (body instanceof Player player) return new PlayerCharacter(player);
        return null;
    }

    /**
     * Whether this body takes part in play: Kenshi mobs, and players
     * outside creative and spectator mode.
     */
    static boolean inPlay(@Nullable LivingEntity body) {
        // Same rule as hunger ticking: creative and spectator players are left out.
        if (body instanceof Player p) return !p.m_7500_() && !p.m_5833_();
        return body instanceof KenshiMobBase;
    }

    /**
     * A body with no character gets the human profile.
     */
    static RaceProfile raceOf(@Nullable LivingEntity body) {
        return raceKindOf(body).profile();
    }

    /** The race of any body, {@link KenshiRace#HUMAN} if it has none. */
    static KenshiRace raceKindOf(@Nullable LivingEntity body) {
        KenshiCharacter c = of(body);
        return c != null ? c.raceKind() : KenshiRace.HUMAN;
    }
}
