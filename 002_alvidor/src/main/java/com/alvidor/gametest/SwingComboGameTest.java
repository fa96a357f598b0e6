/*
 * Game tests for melee swing combos. Human mobs with AI suspended are spawned on a shared platform
 * and one of them is given a weapon. The SwingRegistry is then driven tick by tick through every
 * AttackDir to check that strikes reach the target in front, miss a mob standing behind, and still
 * land when the body rotation lags behind the gaze. Per-tick lambdas keep their progress in
 * one-element arrays, reposition the fighters before each start, and start a new swing only after
 * the previous one has run for its move's totalTicks or the registry is no longer busy. Two
 * shorter tests check AttackMoves choices directly: fist strikes after the right arm is disabled,
 * and a two-handed weapon with an offhand item switching to a slower, weaker one-handed move.
 */
package com.alvidor.gametest;

import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.limb.WeaponArm;
import com.alvidor.combat.swing.AttackDir;
import com.alvidor.combat.swing.AttackMove;
import com.alvidor.combat.swing.AttackMoves;
import com.alvidor.combat.swing.SwingRegistry;
import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.item.KenshiItems;
import com.alvidor.skills.KenshiSkill;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class SwingComboGameTest {

    /**
     * Template shared by all tests here; with the prefix disabled on the class, it is looked up by
     * this bare name.
     */
    private static final String PLATFORM = "gametest_platform";
    /// На сколько градусов корпус отстаёт от взгляда.
    private static final float BODY_LAG = 40f;

    // ─── общее ────────────────────────────────────────────────────────────────
    /// Спавнит человека в точке площадки (0, 2, 0) со смещением dx/dz.
    /// yawDeg — куда смотрит (в градусах, как yaw entity).
    private static KenshiMobBase human(GameTestHelper h, double dx, double dz,
                                       float yawDeg, FactionId faction) {
        ServerLevel level = h.m_177100_();
        EntityType<? extends KenshiMobBase> type = KenshiEntities.HUMAN.get();
        KenshiMobBase mob = type.m_20615_(level);
        // Fails the test at once if the entity type cannot create a mob; nothing below handles a
        // null.
        h.m_246336_(mob != null, "не удалось создать моба");

        // Offsets are added to the absolute position of platform block (0, 2, 0); e.g. dx 2.5 and
        // dz 1.5 put the mob at that block's x + 2.5, same y, z + 1.5.
        BlockPos center = h.m_177449_(new BlockPos(0, 2, 0));
        mob.m_7678_(center.m_123341_() + dx, center.m_123342_(), center.m_123343_() + dz, yawDeg, 0);
        // Body and head rotations get the same yaw as the position call, so the mob starts facing
        // exactly yawDeg.
        mob.m_5618_(yawDeg);
        mob.m_5616_(yawDeg);
        // Spawn finalisation runs before the mob is added to the level, with COMMAND as the
        // reason.
        mob.m_6518_(level, level.m_6436_(center),
                MobSpawnType.COMMAND, null, null);
        level.m_7967_(mob);
        mob.setFactionId(faction);
        // ИИ выключен, чтобы мобы не действовали сами.
        mob.suspendAi(AiSuspension.Reason.DEBUG);

        // Без навыка защиты и с пустыми руками.
        mob.setSkillLevel(KenshiSkill.MELEE_DEFENCE, 0);
        // Emptying both hands means each test starts bare-handed and adds only the weapon it
        // checks.
        mob.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        mob.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        return mob;
    }

    /// Убирает с площадки посторонних мобов.
    private static void clearStrangers(GameTestHelper h, Set<KenshiMobBase> ours) {
        // The box spans platform blocks (0,0,0) to (5,5,9), grown by one block on every side, so
        // it covers every spawn point used here (z up to 7.5).
        AABB plate = new AABB(h.m_177449_(new BlockPos(0, 0, 0)),
                h.m_177449_(new BlockPos(5, 5, 9))).m_82400_(1);
        for (KenshiMobBase m : h.m_177100_().m_45976_(KenshiMobBase.class, plate)) {
            // Our own mobs and those for which m_21525_ holds are kept; any other KenshiMobBase in
            // the box is removed on each call, so only the test's mobs stay near the fighters.
            if (ours.contains(m) || m.m_21525_()) continue;
            m.m_146870_();
        }
    }

    /**
     * Moves an already spawned mob back to its start point relative to platform block (0, 2, 0),
     * zeroes its motion and sets yaw, body and head rotation to yawDeg, undoing any drift or
     * turning from earlier swings.
     */
    private static void place(GameTestHelper h, KenshiMobBase m,
                              double dx, double dz, float yawDeg) {
        BlockPos center = h.m_177449_(new BlockPos(0, 2, 0));
        m.m_6021_(center.m_123341_() + dx, center.m_123342_(), center.m_123343_() + dz);
        m.m_20256_(Vec3.f_82478_);
        m.m_146922_(yawDeg);
        m.m_5618_(yawDeg);
        m.m_5616_(yawDeg);
    }

    private static void allDirs(GameTestHelper h, ItemStack weapon) {
        // Default victim distance: dz 3 against the attacker's 1.5 puts the target 1.5 blocks
        // ahead.
        allDirs(h, weapon, 3);
    }

    /// Атакующий бьёт по очереди во все стороны; каждый удар обязан задеть цель перед ним.
    private static void allDirs(GameTestHelper h, ItemStack weapon, double victimZ) {
        AttackDir[] order = AttackDir.values();

        // Yaw 0 and 180 turn the two toward each other along z; they are in different factions.
        KenshiMobBase attacker = human(h, 2.5, 1.5, 0f, FactionId.HOLY_NATION);
        KenshiMobBase victim = human(h, 2.5, victimZ, 180f, FactionId.SHEK_KINGDOM);
        attacker.m_8061_(EquipmentSlot.MAINHAND, weapon);

        SwingRegistry reg = SwingRegistry.get(h.m_177100_());

        // One-element arrays let the tick lambda change state between ticks, since captured locals
        // must be effectively final.
        int[] dirIdx = {0};
        boolean[] started = {false};
        boolean[] hit = {false};
        long[] startTick = {0};
        Set<KenshiMobBase> ours = Set.of(attacker, victim);

        // Each tick either tries to start the swing for the current direction or, once it has
        // started, waits out the move's totalTicks before judging it and moving on.
        h.m_177423_(() -> {
            clearStrangers(h, ours);
            // A hit counts only while a swing is running and only if the victim's hurt counter is
            // set with the attacker as its last attacker.
            if (victim.f_20916_ > 0 && started[0] && victim.m_21188_() == attacker) hit[0] = true;

            if (dirIdx[0] >= order.length) return;
            long t = h.m_177436_();

            if (!started[0]) {
                // Ставим бойцов на места и снимаем неуязвимость перед стартом.
                place(h, attacker, 2.5, 1.5, 0f);
                place(h, victim, 2.5, victimZ, 180f);
                // With both counters zeroed just before the start, the hurt check at the top of
                // the tick can only reflect this swing, not the previous direction's hit.
                victim.f_19802_ = 0;
                victim.f_20916_ = 0;
                var pass = reg.start(attacker, victim, order[dirIdx[0]]);
                if (pass == null) return;   // приём не начался — пробуем на следующем тике
                // The started pass must be in the requested direction; its clip is named in the
                // failure message.
                h.m_246336_(pass.dir == order[dirIdx[0]],
                        "ждали удар " + order[dirIdx[0]] + ", а начался " + pass.clip);
                started[0] = true;
                hit[0] = false;
                startTick[0] = t;
            } else if (t - startTick[0] >= AttackMoves.moveFor(attacker, weapon, order[dirIdx[0]]).totalTicks) {
                h.m_246336_(hit[0],
                        order[dirIdx[0]] + ": клинок прошёл мимо цели перед бойцом");
                dirIdx[0]++;
                started[0] = false;
            }
        });

        // The test passes once dirIdx has run past the last direction.
        h.m_177361_(() -> h.m_246336_(dirIdx[0] >= order.length,
                "стороны не доиграны: " + dirIdx[0]));
    }

    /// Корпус отстаёт от взгляда на BODY_LAG градусов; удары во все стороны
    /// должны попадать по цели, на которую направлен взгляд.
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 240)
    public static void oneHandedHitsWhereLookingNotWhereBodyFaces(
            GameTestHelper h) {
        AttackDir[] order = AttackDir.values();
        ItemStack weapon = new ItemStack(Items.f_42383_);

        KenshiMobBase attacker = human(h, 2.5, 1.5, 0f, FactionId.HOLY_NATION);
        KenshiMobBase victim = human(h, 2.5, 3.0, 180f, FactionId.SHEK_KINGDOM);
        attacker.m_8061_(EquipmentSlot.MAINHAND, weapon);

        SwingRegistry reg = SwingRegistry.get(h.m_177100_());

        int[] dirIdx = {0};
        boolean[] started = {false};
        boolean[] hit = {false};
        long[] startTick = {0};
        List<String> misses = new ArrayList<>();
        Set<KenshiMobBase> ours = Set.of(attacker, victim);

        h.m_177423_(() -> {
            clearStrangers(h, ours);

            // The body rotation is forced to BODY_LAG every tick, while place keeps yaw and head
            // at 0 toward the victim, so gaze and body differ by 40 degrees throughout each swing.
            attacker.m_5618_(BODY_LAG);
            if (victim.f_20916_ > 0 && started[0] && victim.m_21188_() == attacker) hit[0] = true;

            if (dirIdx[0] >= order.length) return;
            long t = h.m_177436_();

            if (!started[0]) {
                place(h, attacker, 2.5, 1.5, 0f);
                // Re-applied after place, which has just reset the body rotation to 0.
                attacker.m_5618_(BODY_LAG);
                place(h, victim, 2.5, 3.0, 180f);
                victim.f_19802_ = 0;
                victim.f_20916_ = 0;
                var pass = reg.start(attacker, victim, order[dirIdx[0]]);
                if (pass == null) return;
                started[0] = true;
                hit[0] = false;
                startTick[0] = t;
            } else if (t - startTick[0] >= AttackMoves.moveFor(attacker, weapon, order[dirIdx[0]]).totalTicks) {
                // Misses are collected instead of failing at once, so one run reports every
                // direction that went wide.
                if (!hit[0]) misses.add(order[dirIdx[0]].name());
                dirIdx[0]++;
                started[0] = false;
            }
        });

        h.m_177361_(() -> {
            h.m_246336_(dirIdx[0] >= order.length,
                    "стороны не доиграны: " + dirIdx[0]);
            h.m_246336_(misses.isEmpty(),
                    "тело отстало на " + BODY_LAG
                    + "°, мимо цели по взгляду: " + misses);
        });
    }

    /// Удары во все стороны по цели впереди не должны задевать стоящего за спиной.
    private static void allDirsMissBehind(GameTestHelper h, ItemStack weapon) {
        AttackDir[] order = AttackDir.values();

        // The attacker at dz 2.5 faces the aim 5 blocks ahead at dz 7.5; the other mob stands 1.5
        // blocks behind at dz 1.0, facing the same way as the attacker.
        KenshiMobBase attacker = human(h, 2.5, 2.5, 0f, FactionId.HOLY_NATION);
        KenshiMobBase behind = human(h, 2.5, 1.0, 0f, FactionId.SHEK_KINGDOM);   // сзади
        KenshiMobBase aim = human(h, 2.5, 7.5, 180f, FactionId.SHEK_KINGDOM);    // цель впереди
        attacker.m_8061_(EquipmentSlot.MAINHAND, weapon);

        SwingRegistry reg = SwingRegistry.get(h.m_177100_());

        int[] started = {0};
        // Starting at -100 makes the gap check pass on the first tick.
        long[] lastAttempt = {-100};
        Set<KenshiMobBase> ours = Set.of(attacker, behind, aim);

        h.m_177423_(() -> {
            clearStrangers(h, ours);

            // Checked on every tick, including mid-swing: the rear mob must never be hurt with the
            // attacker as its last attacker; the message gives the swing count and the ticks since
            // the last start.
            h.m_246336_(behind.f_20916_ == 0 || behind.m_21188_() != attacker,
                    "удар задел стоящего за спиной (сторона " + started[0]
                            + ", тик приёма " + (h.m_177436_() - lastAttempt[0]) + ")");

            // A new swing starts only when directions remain, the registry reports the attacker
            // idle, and more than two ticks have passed since the last start.
            boolean time = started[0] < order.length && !reg.isBusy(attacker) && h.m_177436_() - lastAttempt[0] > 2;
            if (time) {
                // Only the attacker and the rear mob are reset; the aim keeps its place.
                place(h, attacker, 2.5, 2.5, 0f);
                place(h, behind, 2.5, 1.0, 0f);
            }
            if (time) {
                // A null result leaves the counters unchanged, so the same direction is tried
                // again next tick.
                if (reg.start(attacker, aim, order[started[0]]) != null) {
                    started[0]++;
                    lastAttempt[0] = (int) h.m_177436_();
                }
            }
        });

        // Passing also needs the registry idle, so the last swing must finish while the rear check
        // is still running.
        h.m_177361_(() -> h.m_246336_(
                started[0] >= order.length && !reg.isBusy(attacker),
                "стороны не доиграны"));
    }

    private static ItemStack bigWeapon(GameTestHelper h) {
        // Two-handed weapon for the big-weapon tests; modWeapon fails the test if the mod
        // registers none.
        return modWeapon(h, AttackMoves.WeaponClass.TWO_HAND, "двуручного оружия");
    }

    /// Первый предмет мода нужного класса, кроме копий; если такого нет, тест падает.
    private static ItemStack modWeapon(GameTestHelper h, AttackMoves.WeaponClass want, String what) {
        // Walks the mod's registered items in the order the registry returns them and keeps the
        // first whose class matches and that is not a spear; an empty stack means no match.
        ItemStack w = KenshiItems.ITEMS.getEntries().stream()
                .map(r -> new ItemStack(r.get()))
                .filter(s -> AttackMoves.classOf(s) == want)
                .filter(s -> !AttackMoves.isSpear(s))   // копья не берём
                .findFirst().orElse(ItemStack.f_41583_);
        h.m_246336_(!w.m_41619_(), "в моде не нашлось " + what);
        return w;
    }

    // ─── сами проверки ────────────────────────────────────────────────────────

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 240)
    public static void oneHandedHitsEverySide(GameTestHelper h) {
        allDirs(h, new ItemStack(Items.f_42383_));
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 240)
    public static void twoHandedHitsEverySide(GameTestHelper h) {
        allDirs(h, bigWeapon(h));
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 240)
    public static void polearmHitsEverySide(GameTestHelper h) {
        allDirs(h, modWeapon(h, AttackMoves.WeaponClass.POLEARM, "древкового оружия"));
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 260)
    public static void fistHitsEverySide(GameTestHelper h) {
        // Fists use the empty stack and a closer target: dz 2.4 puts the victim 0.9 blocks ahead
        // instead of 1.5.
        allDirs(h, ItemStack.f_41583_, 2.4);
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 240)
    public static void oneHandedMissesBehind(GameTestHelper h) {
        allDirsMissBehind(h, new ItemStack(Items.f_42383_));
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 240)
    public static void twoHandedMissesBehind(GameTestHelper h) {
        allDirsMissBehind(h, bigWeapon(h));
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 240)
    public static void polearmMissesBehind(GameTestHelper h) {
        allDirsMissBehind(h, modWeapon(h, AttackMoves.WeaponClass.POLEARM, "древкового оружия"));
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 260)
    public static void fistMissesBehind(GameTestHelper h) {
        allDirsMissBehind(h, ItemStack.f_41583_);
    }

    /// Без правой руки кулачные удары во все стороны должны идти оставшейся рукой.
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void fistUsesRemainingHand(GameTestHelper h) {
        KenshiMobBase m = human(h, 2.5, 1.5, 0f, FactionId.HOLY_NATION);
        var limbs = m.getLimbs();

        // Урон больше всего запаса — правая рука выведена из строя.
        LimbType right = LimbType.RIGHT_ARM;
        // The damage is current HP plus max HP plus 5, e.g. 65 for an arm at 30 of 30.
        limbs.damageLimb(right, limbs.getHp(right) + limbs.getMaxHp(right) + 5, false);
        // The changed limbs are written back to the mob, and WeaponArm.refresh is called before
        // any move is chosen.
        m.setLimbs(limbs);
        WeaponArm.refresh(m);

        h.m_246336_(!limbs.isUsable(right),
                "правая рука осталась рабочей");

        for (AttackDir d : AttackDir.values()) {
            // usableDir may return a different direction than the one asked for; null would mean
            // no fist strike is possible at all.
            AttackDir use = AttackMoves.usableDir(m, ItemStack.f_41583_, d);
            h.m_246336_(use != null,
                    "без правой руки рукопашный не бьёт вовсе");
            AttackMove mv = AttackMoves.moveFor(m, ItemStack.f_41583_, use);
            LimbType limb = AttackMoves.strikingLimb(m, mv);
            // The chosen move must not strike with the disabled arm, and canDeliver must accept
            // it.
            h.m_246336_(limb != right && AttackMoves.canDeliver(m, mv),
                    d + ": " + mv.clip + " бьёт " + limb
                            + ", которой нет");
        }
        // Passes right after the loop; this test needs no ticks.
        h.m_177412_();
    }

    /// Двуручник со щитом во второй руке бьёт одноручным приёмом — медленнее и слабее.
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void bigWeaponWithShieldIsOneHanded(GameTestHelper h) {
        KenshiMobBase m = human(h, 2.5, 1.5, 0f, FactionId.HOLY_NATION);
        m.m_8061_(EquipmentSlot.MAINHAND, bigWeapon(h));

        // Control check: with the offhand empty, the big weapon counts as wielded in two hands.
        h.m_246336_(AttackMoves.wieldsTwoHanded(m),
                "двуручник со свободной второй рукой — не в двух руках");

        m.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));

        // The checks run two ticks later, and the first one confirms the offhand item is still in
        // place.
        h.m_177306_(2L, () -> {
            h.m_246336_(m.m_21206_().m_150930_(Items.f_42740_),
                    "щит убрали из второй руки");
            h.m_246336_(AttackMoves.oneHandedBig(m),
                    "со щитом двуручник не перешёл в одну руку");
            AttackMove one = AttackMoves.moveFor(m, m.m_21205_(), AttackDir.RIGHT);
            // The same RIGHT direction with the one-handed item gives the baseline for speed.
            AttackMove sword = AttackMoves.moveFor(m, new ItemStack(Items.f_42383_), AttackDir.RIGHT);
            h.m_246336_(one.clip.equals("attack_1h_right"),
                    "одной рукой не одноручный приём: " + one.clip);
            h.m_246336_(one.totalTicks > sword.totalTicks,
                    "одной рукой не медленнее");
            // Only the first damage window is compared.
            h.m_246336_(one.windows[0].damageMult < 1.0F,
                    "одной рукой не слабее");
            h.m_177412_();
        });
    }

}
