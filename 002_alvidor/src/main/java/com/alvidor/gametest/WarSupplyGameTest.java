/*
 * Checks how Supply.distribute hands a shared cargo train out to six fighters. The test spawns the
 * fighters and gives them chosen skills and gear. It fills the train with kits, two bolt kinds,
 * bread, a better blade, a catapult and a block stack, calls distribute once, then asserts what
 * each fighter and the train hold. Before the call it records each fighter's equipped items and a
 * per-key item total, which lets it prove afterwards that nothing was lost or duplicated and that
 * worn gear stayed put. The finally block discards every spawned fighter even when an assertion
 * fails partway.
 */
package com.alvidor.gametest;

import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.item.KenshiItems;
import com.alvidor.item.MedicalKitItem;
import com.alvidor.item.SplintKitItem;
import com.alvidor.item.WeaponQuality;
import com.alvidor.item.crossbow.BoltItem;
import com.alvidor.item.crossbow.BoltKind;
import com.alvidor.item.crossbow.KenshiCrossbow;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.war.Cargo;
import com.alvidor.war.Supply;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Проверяет раздачу обоза бойцам через {@link Supply#distribute}.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class WarSupplyGameTest {

    /**
     * Template name used by the test annotation; with prefixing turned off on the class, it is
     * looked up as written rather than prefixed with the class name.
     */
    private static final String PLATFORM = "gametest_platform";

    /**
     * The test is given a limit of 100 ticks, but it runs to completion inside this single call.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void warSupply(GameTestHelper h) {
        // Declared outside the try so the finally block can discard fighters already spawned if a
        // later spawn or assertion throws.
        List<KenshiMobBase> fighters = new ArrayList<>();
        try {
            for (int i = 0; i < 6; i++) fighters.add(spawn(h, i));

            // у всех навыки низкие; двое медиков: 90 и 70
            for (KenshiMobBase m : fighters) {
                // A low baseline of 5 in every relevant skill means only the fighters raised below
                // count as specialists.
                m.setSkillLevel(KenshiSkill.FIELD_MEDIC, 5);
                m.setSkillLevel(KenshiSkill.CROSSBOWS, 5);
                m.setSkillLevel(KenshiSkill.KATANAS, 5);
            }
            // Two medics (90 and 70) face two first-aid kits and two splints, so the expected
            // outcome is one of each per medic.
            fighters.get(0).setSkillLevel(KenshiSkill.FIELD_MEDIC, 90);
            fighters.get(1).setSkillLevel(KenshiSkill.FIELD_MEDIC, 70);

            // два арбалетчика с арбалетами в руках
            fighters.get(2).setSkillLevel(KenshiSkill.CROSSBOWS, 80);
            // Fighters 2 and 3 both rank far above the baseline, so 20 regular bolts should split
            // 10 and 10.
            fighters.get(3).setSkillLevel(KenshiSkill.CROSSBOWS, 60);
            // One template stack, copied into each hand so the two crossbowmen never share a stack
            // instance.
            ItemStack bow = new ItemStack(KenshiItems.crossbow(KenshiCrossbow.RANGER).get());
            fighters.get(2).m_8061_(EquipmentSlot.MAINHAND, bow.m_41777_());
            fighters.get(3).m_8061_(EquipmentSlot.MAINHAND, bow.m_41777_());

            // боец 4 владеет катанами, но держит ржавый клинок
            ItemStack rusty = new ItemStack(KenshiItems.KENSHI_WEAPONS.get("wakizashi").get());
            // Quality 5 against the train blade's 60 is the gap that should make fighter 4 swap
            // weapons.
            WeaponQuality.set(rusty, 5);
            fighters.get(4).setSkillLevel(KenshiSkill.KATANAS, 90);
            fighters.get(4).m_8061_(EquipmentSlot.MAINHAND, rusty.m_41777_());
            // нагрудник на бойце 5 должен остаться на месте
            fighters.get(5).m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42469_));

            // Same item as the rusty blade, so only the quality tag tells them apart in the checks
            // below.
            ItemStack sword = new ItemStack(KenshiItems.KENSHI_WEAPONS.get("wakizashi").get());
            WeaponQuality.set(sword, 60);

            Cargo cargo = new Cargo();
            cargo.train().add(new ItemStack(KenshiItems.BASIC_FIRST_AID_KIT.get()));
            cargo.train().add(new ItemStack(KenshiItems.BASIC_FIRST_AID_KIT.get()));
            cargo.train().add(new ItemStack(KenshiItems.SPLINT_KIT.get()));
            cargo.train().add(new ItemStack(KenshiItems.SPLINT_KIT.get()));
            // Expected shares: 20 regular bolts go to the two crossbowmen, 10 long bolts fit
            // nobody's crossbow, and 12 bread give 2 per fighter across six.
            cargo.train().add(new ItemStack(KenshiItems.bolt(BoltKind.REGULAR).get(), 20));
            cargo.train().add(new ItemStack(KenshiItems.bolt(BoltKind.LONG).get(), 10));
            cargo.train().add(new ItemStack(Items.f_42406_, 12));
            cargo.train().add(sword);
            // The catapult and the 64 blocks should stay in the train.
            cargo.train().add(new ItemStack(KenshiItems.CATAPULT.get()));
            cargo.train().add(new ItemStack(Items.f_41999_, 64));

            // Snapshot taken before distribution; it counts every fighter's slots and pocket plus
            // both the train and loot lists of the cargo.
            Map<String, Integer> before = tally(fighters, cargo);
            List<List<ItemStack>> carried = new ArrayList<>();
            // Only equipment slots are recorded, because spawn already emptied each personal
            // inventory.
            for (KenshiMobBase m : fighters) carried.add(carriedNow(m));

            Supply.distribute(fighters, cargo);

            // === медики ===
            // медики получают по одной аптечке и одной шине, остальные — ничего
            for (int i = 0; i < 6; i++) {
                // Counts by item class across equipment and pocket, so a kit anywhere on the
                // fighter is seen.
                int medic = count(fighters.get(i), MedicalKitItem.class);
                int splint = count(fighters.get(i), SplintKitItem.class);
                if (i < 2) {
                    h.m_246336_(medic == 1, "у медика " + i + " аптечек " + medic + ", ждали 1");
                    h.m_246336_(splint == 1, "у медика " + i + " шин " + splint + ", ждали 1");
                } else {
                    h.m_246336_(medic == 0 && splint == 0,
                            "боец " + i + " не медик, а получил аптечек " + medic
                                    + ", шин " + splint);
                }
            }
            // в обозе аптечек и шин не остаётся
            h.m_246336_(inTrain(cargo, MedicalKitItem.class) == 0 && inTrain(cargo, SplintKitItem.class) == 0,
                    "аптечки или шины остались в обозе при свободных карманах");

            // === снаряды ===
            // арбалетчики получают по десять обычных болтов; длинные не
            // подходят никому и остаются в обозе
            for (int i = 0; i < 6; i++) {
                // Long bolts must reach nobody, since no fighter holds a crossbow that takes them.
                int regular = bolts(fighters.get(i), BoltKind.REGULAR);
                int lng = bolts(fighters.get(i), BoltKind.LONG);
                h.m_246336_(lng == 0, "боец " + i + " получил болты калибра, которого нет ни у кого из стрелков");
                if (i == 2 || i == 3) {
                    h.m_246336_(regular == 10, "у арбалетчика " + i + " болтов " + regular + ", ждали 10");
                } else {
                    h.m_246336_(regular == 0, "у не-арбалетчика " + i + " болтов " + regular);
                }
            }
            // All 10 long bolts must stay in the train, none split off.
            h.m_246336_(boltsInTrain(cargo, BoltKind.LONG) == 10, "болты чужого калибра должны остаться в обозе целиком");

            // === паёк: каждому бойцу по два хлеба ===
            for (int i = 0; i < 6; i++) {
                // 12 bread divided among 6 fighters gives exactly 2 each.
                int bread = countItem(fighters.get(i), Items.f_42406_);
                h.m_246336_(bread == 2, "у бойца " + i + " хлеба " + bread + ", ждали 2");
            }

            // === оружие ===
            // клинок из обоза идёт в руку владеющему катанами, ржавый — в его карманы
            KenshiMobBase smith = fighters.get(4);
            // Both item identity and quality are compared, so a rusty wakizashi left in the hand
            // fails even though its item matches.
            h.m_246336_(smith.m_21205_().m_41720_() == sword.m_41720_()
                    && WeaponQuality.get(smith.m_21205_()) == 60,
                    "меч из обоза не попал в руку катанщику");
            int rustyInPocket = 0;
            var pocket = smith.getPersonalInventory();
            // The displaced blade is found by item plus quality 5, so the quality-60 blade in the
            // hand is not counted.
            for (int i = 0; i < pocket.m_6643_(); i++) {
                var s = pocket.m_8020_(i);
                if (s.m_41720_() == rusty.m_41720_() && WeaponQuality.get(s) == 5) {
                    rustyInPocket += s.m_41613_();
                }
            }
            h.m_246336_(rustyInPocket == 1, "ржавый клинок не лёг в карманы бойца: " + rustyInPocket);
            for (int i = 0; i < 6; i++) {
                // Fighter 4 is meant to hold the blade, so it is skipped.
                if (i == 4) continue;
                h.m_246336_(fighters.get(i).m_21205_().m_41720_() != sword.m_41720_(),
                        "меч получил боец " + i + ", а не катанщик");
            }
            // катапульта остаётся в обозе
            h.m_246336_(trainCount(cargo, KenshiItems.CATAPULT.get()) == 1, "катапульта ушла из общего обоза");
            // блоки тоже
            h.m_246336_(trainCount(cargo, Items.f_41999_) == 64, "блоки ушли из общего обоза");
            for (KenshiMobBase m : fighters) {
                h.m_246336_(countItem(m, KenshiItems.CATAPULT.get()) == 0
                                && countItem(m, Items.f_41999_) == 0,
                        "машина или блоки попали в карманы");
            }
            // вещи, которые были на бойцах, всё ещё там же
            for (int i = 0; i < 6; i++) {
                // Uses at least rather than equal, so gains from supply pass and only losses fail;
                // the key includes NBT, so a quality change counts as a loss.
                for (ItemStack was : carried.get(i)) {
                    int has = countKey(fighters.get(i), key(was));
                    h.m_246336_(has >= was.m_41613_(), "у бойца " + i + " пропала вещь "
                            + String.valueOf(BuiltInRegistries.f_257033_.m_7981_(was.m_41720_())));
                }
            }
            h.m_246336_(fighters.get(5).m_6844_(EquipmentSlot.CHEST).m_41720_() == Items.f_42469_,
                    "нагрудник снят");
            h.m_246336_(fighters.get(2).m_21205_().m_41720_() == bow.m_41720_(),
                    "арбалет из рук арбалетчика пропал");

            // общее число предметов не меняется
            Map<String, Integer> after = tally(fighters, cargo);
            // Map equality per key catches both duplication and disappearance anywhere among
            // fighters, train and loot.
            h.m_246336_(before.equals(after), "сумма предметов изменилась: было " + before + ", стало " + after);

            h.m_177412_();
        } finally {
            // Removes the fighters from the level whether the test passed or threw.
            for (KenshiMobBase m : fighters) m.m_146870_();
        }
    }

    /**
     * Creates a human fighter, places it on a 3 by 2 grid two blocks apart, for example i = 4
     * lands at relative x 3, z 3. It adds the fighter to the level and suspends its AI so it keeps
     * its gear during the test. It then empties every slot and the pocket so only items the test
     * adds are present; a failed create stops at the assertion.
     */
    private static KenshiMobBase spawn(GameTestHelper h, int i) {
        KenshiMobBase m = KenshiEntities.HUMAN.get().m_20615_(h.m_177100_());
        h.m_246336_(m != null, "не удалось создать бойца");
        BlockPos p = h.m_177449_(new BlockPos(1 + i % 3 * 2, 2, 1 + i / 3 * 2));
        m.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, 0f, 0f);
        h.m_177100_().m_7967_(m);
        m.suspendAi(AiSuspension.Reason.DEBUG);
        for (EquipmentSlot s : EquipmentSlot.values()) m.m_8061_(s, ItemStack.f_41583_);
        m.getPersonalInventory().m_6211_();
        return m;
    }

    /** Ключ предмета: id в реестре плюс NBT, если есть. */
    private static String key(ItemStack s) {
        // Stacks of the same item with different tags, such as weapon quality, get different keys.
        return String.valueOf(BuiltInRegistries.f_257033_.m_7981_(s.m_41720_()))
                + (s.m_41783_() == null ? "" : s.m_41783_().toString());
    }

    private static List<ItemStack> carriedNow(KenshiMobBase m) {
        List<ItemStack> out = new ArrayList<>();
        for (EquipmentSlot s : EquipmentSlot.values()) {
            if (!m.m_6844_(s).m_41619_()) out.add(m.m_6844_(s).m_41777_());
        }
        return out;
    }

    /**
     * Equipment slots first, then non-empty pocket slots; all entries are copies, so callers
     * cannot change the fighter through them.
     */
    private static List<ItemStack> everything(KenshiMobBase m) {
        List<ItemStack> out = carriedNow(m);
        var inv = m.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (!inv.m_8020_(i).m_41619_()) out.add(inv.m_8020_(i).m_41777_());
        }
        return out;
    }

    private static int countKey(KenshiMobBase m, String key) {
        int n = 0;
        for (ItemStack s : everything(m)) if (key(s).equals(key)) n += s.m_41613_();
        return n;
    }

    /**
     * Sums counts per key, so the same item split across stacks or holders adds into one entry.
     */
    private static Map<String, Integer> tally(List<KenshiMobBase> fighters, Cargo cargo) {
        Map<String, Integer> t = new HashMap<>();
        for (KenshiMobBase m : fighters) {
            for (ItemStack s : everything(m)) t.merge(key(s), s.m_41613_(), Integer::sum);
        }
        for (ItemStack s : cargo.train()) t.merge(key(s), s.m_41613_(), Integer::sum);
        for (ItemStack s : cargo.loot()) t.merge(key(s), s.m_41613_(), Integer::sum);
        return t;
    }

    /**
     * Matches by instanceof on the item, so subclasses of the given type also count.
     */
    private static int count(KenshiMobBase m, Class<?> type) {
        int n = 0;
        for (ItemStack s : everything(m)) if (type.isInstance(s.m_41720_())) n += s.m_41613_();
        return n;
    }

    private static int countItem(KenshiMobBase m, Item item) {
        int n = 0;
        for (ItemStack s : everything(m)) if (s.m_41720_() == item) n += s.m_41613_();
        return n;
    }

    private static int bolts(KenshiMobBase m, BoltKind kind) {
        int n = 0;
        for (ItemStack s : everything(m))
            if (s.m_41720_() instanceof BoltItem b && b.kind == kind) n += s.m_41613_();
        return n;
    }

    private static int inTrain(Cargo c, Class<?> type) {
        int n = 0;
        for (ItemStack s : c.train()) if (type.isInstance(s.m_41720_())) n += s.m_41613_();
        return n;
    }

    private static int trainCount(Cargo c, Item item) {
        int n = 0;
        for (ItemStack s : c.train()) if (s.m_41720_() == item) n += s.m_41613_();
        return n;
    }

    /**
     * Reads only the train, not the loot list.
     */
    private static int boltsInTrain(Cargo c, BoltKind kind) {
        int n = 0;
        for (ItemStack s : c.train())
            if (s.m_41720_() instanceof BoltItem b && b.kind == kind) n += s.m_41613_();
        return n;
    }
}
