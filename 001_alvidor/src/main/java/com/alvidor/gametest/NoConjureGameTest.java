/*
 * Checks that mobs are not handed weapons or pocket loot from nowhere. unarmed builds a persistent
 * mob with empty hand and pockets, either owned by a random UUID or ownerless. The tests then wait
 * or call seedLootIfNeeded and inspect the main hand and the personal inventory. Each owned-mob
 * test is paired with an ownerless control that must end up armed or stocked, so a pass means the
 * equipping logic ran and left the owned mob out. The looted test arms an ownerless mob, strips it
 * at 120 ticks and expects nothing new after a further 320 ticks.
 */
package com.alvidor.gametest;

import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Бойцы не получают оружие и лут из воздуха: ни бойцы игрока, ни обысканные
 * мирские жители. Житель без хозяина служит контролем.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class NoConjureGameTest {

    private static final String PLATFORM = "gametest_platform";

    /** Моб с пустыми руками и пустыми карманами; с хозяином — фракции игрока. */
    private static KenshiMobBase unarmed(GameTestHelper h, int x, int z, UUID owner) {
        ServerLevel level = h.m_177100_();
        KenshiMobBase mob = KenshiEntities.HUMAN.get().m_20615_(level);
        h.m_246336_(mob != null, "не удалось создать моба");
        BlockPos p = h.m_177449_(new BlockPos(x, 2, z));
        mob.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, 0F, 0F);
        // Spawn finalisation runs with the COMMAND spawn type before the faction and owner are
        // set; whatever it equips is cleared further down.
        mob.m_6518_(level, level.m_6436_(p),
                net.minecraft.world.entity.MobSpawnType.COMMAND, null, null);
        level.m_7967_(mob);
        // Ownerless mobs get HOLY_NATION; owned mobs get the player faction plus the given owner
        // UUID.
        mob.setFactionId(owner != null ? com.alvidor.factions.FactionId.PLAYER
                                       : com.alvidor.factions.FactionId.HOLY_NATION);
        if (owner != null) mob.setOwnerUUID(owner);
        // Marked persistent so that it does not despawn during the long waits.
        mob.m_21530_();
        mob.setSimEphemeral(false);
        // Снять всё, что выдал спавн.
        mob.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        var inv = mob.getPersonalInventory();
        // Every slot is emptied, so pocketCount starts at 0.
        for (int i = 0; i < inv.m_6643_(); i++) {
            inv.m_6836_(i, ItemStack.f_41583_);
        }
        return mob;
    }

    /**
     * Counts non-empty slots, not items: a single stack of 10 counts as 1.
     */
    private static int pocketCount(KenshiMobBase m) {
        int n = 0;
        var inv = m.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (!inv.m_8020_(i).m_41619_()) n++;
        }
        return n;
    }

    /**
     * The conjure batch groups these three tests. The 420-tick limit leaves room for the 320-tick
     * wait.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "conjure", m_177042_ = 420)
    public static void ownedMobGetsNoWeaponFromThinAir(GameTestHelper h) {
        KenshiMobBase owned = unarmed(h, 2, 2, UUID.randomUUID());
        KenshiMobBase citizen = unarmed(h, 6, 6, null); // контроль: житель без хозяина

        // The checks run once, 320 ticks after the start, so any tick-driven equipping has had
        // time to act.
        h.m_177306_(320L, () -> {
            h.m_246336_(owned.m_21205_().m_41619_(),
                    "бойцу игрока выдано оружие из воздуха: " + owned.m_21205_());
            h.m_246336_(citizen.m_6084_() && !citizen.m_213877_(),
                    "контроль: подопытный житель исчез из мира — мерить нечего");
            // The control counts as armed with either a held item or any item in its pockets.
            boolean armed = !citizen.m_21205_().m_41619_() || pocketCount(citizen) > 0;
            h.m_246336_(armed, "контроль: житель без хозяина оружия не получил — стенд "
                    + "не мерит (tickCount=" + citizen.f_19797_ + ")");
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = PLATFORM, m_177043_ = "conjure", m_177042_ = 520)
    public static void lootedWorldNpcGetsNoNewWeapon(GameTestHelper h) {
        KenshiMobBase looted = unarmed(h, 2, 2, null);
        looted.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                com.alvidor.command.KenshiCommand.factionMeleeWeapon(
                        com.alvidor.factions.FactionId.HOLY_NATION,
                        h.m_177100_().m_213780_()));
        // The weapon is taken at tick 120. The nested delay puts the final check about 440 ticks
        // in, still under the 520-tick limit.
        h.m_177306_(120L, () -> {
            // Обыск: оружие забрано из рук.
            looted.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, ItemStack.f_41583_);
            h.m_177306_(320L, () -> {
                h.m_246336_(looted.m_6084_() && !looted.m_213877_(),
                        "подопытный исчез — мерить нечего");
                h.m_246336_(looted.m_21205_().m_41619_() && pocketCount(looted) == 0,
                        "обысканному выдано оружие из воздуха: " + looted.m_21205_());
                h.m_177412_();
            });
        });
    }

    @GameTest(m_177046_ = PLATFORM, m_177043_ = "conjure", m_177042_ = 40)
    public static void ownedMobGetsNoPocketLoot(GameTestHelper h) {
        KenshiMobBase owned = unarmed(h, 2, 2, UUID.randomUUID());
        KenshiMobBase citizen = unarmed(h, 6, 6, null);

        // seedLootIfNeeded is called directly, so this test needs no wait and fits the 40-tick
        // limit.
        owned.seedLootIfNeeded();
        citizen.seedLootIfNeeded();

        h.m_246336_(pocketCount(owned) == 0,
                "в карман бойца игрока насыпан лут из воздуха");
        // Контроль: житель без хозяина лут получает, иначе стенд ничего не проверяет.
        h.m_246336_(pocketCount(citizen) > 0, "контроль: житель без хозяина лута не получил");
        h.m_177412_();
    }
}
