package com.alvidor.entity;

import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.factions.FactionId;
import com.alvidor.inventory.ProstheticContainer;
import com.alvidor.item.KenshiItems;
import com.alvidor.item.ProstheticItem;
import com.alvidor.item.ProstheticQuality;

import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.RegistryObject;

/**
 * Протезы с рождения: редкий случайный протез у людей и ульев вне Священной
 * нации при спавне и у Охотников за технологиями — один раз, на 5-м тике.
 */
public final class BirthProsthetics {

    /** Шанс протеза при спавне. */
    private static final float NATURAL_CHANCE = 0.01f;
    /** Шанс протеза у Охотников за технологиями. */
    private static final float TECH_HUNTER_CHANCE = 0.10f;

    /** Флаг в persistent data: ролл уже был. */
    private static final String ROLLED = "KenshiBirthProsthetic";

    private BirthProsthetics() {}

    /**
     * Ролл при спавне: люди и ульи, не принадлежащие Священной нации.
     */
    public static void natural(KenshiMobBase mob, RandomSource random) {
        // Eligible mobs are race id "human" or a hive, and never the Holy Nation. The chance is
        // 1%.
        boolean eligibleRace = "human".equals(mob.raceProfile().id())
                || mob.raceProfile().isHive();
        if (!eligibleRace || mob.getFactionId() == FactionId.HOLY_NATION) return;
        if (random.m_188501_() < NATURAL_CHANCE) giveRandom(mob, random);
    }

    /** Вызывается каждый тик; ролл случается один раз, на 5-м тике. */
    static void tick(KenshiMobBase mob) {
        // Runs only when f_19797_ is exactly 5.
        if (mob.f_19797_ != 5) return;
        CompoundTag tag = mob.getPersistentData();
        if (tag.m_128471_(ROLLED)) return;
        // The flag is set before the roll, so a failed roll is not retried after a reload.
        tag.m_128379_(ROLLED, true);

        if (mob.getFactionId() == FactionId.TECH_HUNTERS && !mob.raceProfile().isRobot()
                && mob.m_217043_().m_188501_() < TECH_HUNTER_CHANCE) {
            giveRandom(mob, mob.m_217043_());
        }
    }

    private static void giveRandom(KenshiMobBase mob, RandomSource random) {
        // The slot is picked first. If it already holds a prosthetic, nothing is given and there
        // is no second pick.
        LimbType limb = ProstheticContainer.SLOTS[random.m_188503_(ProstheticContainer.SLOTS.length)];
        if (mob.getLimbs().isProsthetic(limb)) return;
        List<RegistryObject<ProstheticItem>> fit = KenshiItems.prosthetics().stream()
                .filter(o -> o.get().fits(limb) && !o.get().series().needsAiCore())
                .toList();
        install(mob, limb, fit.get(random.m_188503_(fit.size())).get());
    }

    /**
     * Установить протез как при рождении: в контейнер протезов и в данные конечностей.
     */
    public static void install(KenshiMobBase mob, LimbType limb, ProstheticItem item) {
        int slot = Arrays.asList(ProstheticContainer.SLOTS).indexOf(limb);
        // A limb not in SLOTS installs nothing.
        if (slot < 0) return;
        int quality = ProstheticQuality.roll(mob.m_217043_());
        mob.getProstheticInventory().m_6836_(slot,
                ProstheticQuality.set(new ItemStack(item), quality));
        LimbHealthData limbs = mob.getLimbs();
        limbs.forceInstallProsthetic(limb, item.series(), quality);
        // The changed limb data is written back through setLimbs.
        mob.setLimbs(limbs);
    }
}
