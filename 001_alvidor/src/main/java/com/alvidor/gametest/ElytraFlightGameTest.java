/*
 * Gametests for NPC elytra flight: wear on the chest item, wings folding when hit or shocked,
 * rocket use, the offhand swap, landing after a fall, and strikes or shots from the air at ground
 * and air targets. Each test builds its own stone Arena with a distinct slot number (0 to 12), so
 * no two tests share ground. It then spawns mobs and links attacker and target through engage.
 * Lambdas registered on the helper fill one-element arrays, maps and lists while the test runs,
 * and a final lambda checks them and calls a.clear(). track, tail, watchCrashes and state only
 * build text for failure messages.
 */
package com.alvidor.gametest;

import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.HuntMemory;
import com.alvidor.entity.ai.flight.ElytraGear;
import com.alvidor.entity.ai.flight.FlightPlan;
import com.alvidor.entity.ai.flight.WingHit;
import com.alvidor.factions.FactionId;
import com.alvidor.skills.KenshiSkill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Игровые тесты полёта НПС на элитрах: износ крыльев, сбитие ударом, расход ракет, посадка
 * при падении и бой в воздухе. Каждый тест строит свою каменную арену высоко над миром.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class ElytraFlightGameTest {

    /**
     * Template name passed into every test's annotation; the arena is built separately at ARENA_Y,
     * so the template's own structure does not hold the fighters.
     */
    private static final String PLATFORM = "gametest_platform";
    /**
     * Shared batch name for all tests in this class, given in each annotation next to PLATFORM.
     */
    private static final String BATCH = "elytra";
    /** Высота, на которой строятся арены. */
    private static final int ARENA_Y = 230;

    // ─────────────────────────────────────────────────────────────────────────
    //  Выдача экипировки
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Новые элитры на НПС становятся полусломанными, почти сломанные не чинятся, а в полёте
     * элитры изнашиваются.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = BATCH, m_177042_ = 200)
    public static void npcElytraIssuedHalfWornAndWearsInFlight(GameTestHelper h) {
        // Half-width 9 gives a 19×19 floor (9 * 2 + 1), enough for the three mobs at x 4, 8 and
        // 12.
        Arena a = Arena.build(h, 0, 9);

        KenshiMobBase fresh = a.mob(FactionId.DUST_BANDITS, 4, 1, 4);
        // The fresh stack starts with zero wear; the expected value comes from this same stack
        // before equipping, so it equals half of e1's m_41776_ value.
        ItemStack e1 = new ItemStack(Items.f_42741_);
        fresh.m_8061_(EquipmentSlot.CHEST, e1);
        // Integer division: an odd m_41776_ value rounds the expected wear down.
        int half = e1.m_41776_() / 2;
        h.m_246336_(fresh.m_6844_(EquipmentSlot.CHEST).m_41773_() == half,
                "новые элитры на НПС не полусломаны: износ "
                        + fresh.m_6844_(EquipmentSlot.CHEST).m_41773_());

        // Износ выше половины должен остаться как есть.
        KenshiMobBase worn = a.mob(FactionId.DUST_BANDITS, 8, 1, 4);
        ItemStack e2 = new ItemStack(Items.f_42741_);
        // The wear is set above half before equipping, so equipping must leave it exactly as set.
        int nearlyBroken = e2.m_41776_() - 10;
        e2.m_41721_(nearlyBroken);
        worn.m_8061_(EquipmentSlot.CHEST, e2);
        h.m_246336_(worn.m_6844_(EquipmentSlot.CHEST).m_41773_() == nearlyBroken,
                "почти сломанные элитры «починились» на НПС — бесплатный ремонт");

        // Высоко стоящий НПС раскроет крылья сам; износ сравнивается с отметкой до полёта.
        KenshiMobBase glider = a.mob(FactionId.DUST_BANDITS, 12, 40, 12);
        // The glider stands 40 blocks above the floor; its wear mark is read right after
        // equipping, after any wear change applied when the item is put on.
        glider.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42741_));
        int mark = glider.m_6844_(EquipmentSlot.CHEST).m_41773_();
        // Lambdas may only capture effectively final locals, so the flag is a one-element array
        // that the lambda can change.
        boolean[] flew = {false};
        // Latches flew once the glider is seen with open wings; later landing does not reset it.
        h.m_177423_(() -> {
            if (glider.m_21255_()) flew[0] = true;
        });
        // The checks run with delay 160, below the 200 given in the annotation, so the glider has
        // time to open its wings and wear the item.
        h.m_177306_(160, () -> {
            h.m_246336_(flew[0], "планер так и не раскрыл крылья — износ в полёте не проверен " + state(glider));
            int now = glider.m_6844_(EquipmentSlot.CHEST).m_41773_();
            h.m_246336_(now > mark, "элитры НПС не изнашиваются в полёте: " + mark + " → " + now);
            // The arena is cleared before the final call so the forced chunks and blocks do not
            // stay behind in the level.
            a.clear();
            h.m_177412_();
        });
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Удар в крыло
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Удар по летящему складывает ему крылья и портит элитры; раньше чем через 5 секунд
     * (100 тиков) он снова раскрыть их не может, а потом запрет снимается.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = BATCH, m_177042_ = 400)
    public static void hitFlyerFoldsWingsAndIsGroundedFiveSeconds(GameTestHelper h) {
        // Slot 11 keeps this arena away from the others; half 13 gives a 27×27 floor.
        Arena a = Arena.build(h, 11, 13);
        KenshiMobBase hitter = a.mob(FactionId.HOLY_NATION, 2, 1, 2);
        // The hitter only serves as the attacker in the damage source; with its AI suspended it
        // does not join the fight.
        hitter.suspendAi(AiSuspension.Reason.SHOWCASE);
        KenshiMobBase m = a.mob(FactionId.DUST_BANDITS, 12, 40, 12);
        m.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42741_));
        m.setSkillLevel(KenshiSkill.MELEE_DEFENCE, 0); // не увернётся сам

        // -1 means "not hit yet"; afterwards it holds the level time of the hit, which the
        // 100-tick window is measured from.
        long[] hitAt = {-1};
        int[] wearBefore = {0};
        boolean[] reopenedEarly = {false};
        h.m_177423_(() -> {
            long now = m.m_9236_().m_46467_();
            // The hit is made once, on the first check where the mob flies and f_19797_ is past
            // 20.
            if (hitAt[0] < 0 && m.m_21255_() && m.f_19797_ > 20) {
                wearBefore[0] = m.m_6844_(EquipmentSlot.CHEST).m_41773_();
                // 2 points of damage with the hitter as the source; the checks just below expect
                // the wings to be folded at once and the elytra's wear to have gone up.
                m.m_6469_(m.m_269291_().m_269333_(hitter), 2.0F);
                hitAt[0] = now;
                h.m_277053_(m.m_21255_(), "удар по летящему не сложил крылья " + state(m));
                int wear = m.m_6844_(EquipmentSlot.CHEST).m_41773_();
                h.m_246336_(wear > wearBefore[0], "удар не повредил элитры: " + wearBefore[0] + " → " + wear);
            } else if (hitAt[0] >= 0 && now - hitAt[0] < 100 && m.m_21255_()) {
                reopenedEarly[0] = true;
            }
        });
        // The final lambda may run more than once; each run requires the hit to exist, more than
        // 100 ticks to have passed, the grounding to be lifted and the wings to be usable again.
        h.m_177361_(() -> {
            h.m_246336_(hitAt[0] >= 0, "ещё не взлетел — удар не нанесён");
            h.m_277053_(reopenedEarly[0], "сбитый раскрыл крылья раньше 5 секунд");
            long now = m.m_9236_().m_46467_();
            h.m_246336_(now - hitAt[0] > 100, "5 секунд ещё не прошли");
            h.m_277053_(WingHit.grounded(m), "запрет не снялся через 5 секунд");
            h.m_246336_(ElytraGear.canGlide(m), "после запрета крылья не годны " + FlightPlan.explain(m));
            a.clear();
        });
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Бойцы игрока
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Бойцы игрока летают только на ракетах из своей сумки: с тремя ракетами боец взлетает,
     * сжигает их все и садится, а без ракет остаётся на земле. Их элитры не полусломаны
     * при выдаче и изнашиваются только в полёте.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = BATCH, m_177042_ = 1400)
    public static void squadFlyerBurnsOwnRocketsAndWearsElytra(GameTestHelper h) {
        // Half 40 gives an 81×81 floor; the target sits on a 10-high pillar at (40, 40), standing
        // at y 11 on its top.
        Arena a = Arena.build(h, 12, 40);
        a.pillar(40, 40, 10);
        KenshiMobBase target = a.mob(FactionId.DUST_BANDITS, 40, 11, 40);
        target.suspendAi(AiSuspension.Reason.SHOWCASE);

        // noFuel starts 42 blocks east of m and gets no rockets; it is the control case that must
        // stay on the ground.
        KenshiMobBase noFuel = a.mob(FactionId.PLAYER, 60, 1, 18);
        KenshiMobBase m = a.mob(FactionId.PLAYER, 18, 1, 18);
        for (KenshiMobBase o : List.of(m, noFuel)) {
            // A random owner plus the PLAYER faction marks both as player squad members; both get
            // fresh elytra and the same target.
            o.setOwnerUUID(UUID.randomUUID());
            o.setFactionId(FactionId.PLAYER);
            o.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42741_));
            h.m_246336_(ElytraGear.wearsElytra(o), "боец игрока снял элитры");
            engage(o, target);
        }
        // Checked before any flight: player-owned fighters must not get the half wear that other
        // NPCs get.
        h.m_246336_(m.m_6844_(EquipmentSlot.CHEST).m_41773_() == 0,
                "новые элитры на бойце игрока сразу изношены (заморозка износа НПС на нём)");
        // Three rockets go into m's personal inventory only; the final checks expect all three
        // spent (rocketsSpent == 3) and none left.
        m.getPersonalInventory().m_19173_(new ItemStack(Items.f_42688_, 3));

        boolean[] flew = {false};
        boolean[] noFuelFlew = {false};
        h.m_177423_(() -> {
            if (m.m_21255_()) flew[0] = true;
            if (noFuel.m_21255_()) noFuelFlew[0] = true;
            // Цель могла сброситься — пока она жива, назначаем её заново.
            if (m.m_5448_() == null && target.m_6084_()) engage(m, target);
            if (noFuel.m_5448_() == null && target.m_6084_()) engage(noFuel, target);
        });
        h.m_177361_(() -> {
            // noFuelFlew latches, so a single tick of gliding by the control fighter fails the
            // test.
            h.m_277053_(noFuelFlew[0], "боец игрока без ракет взлетел " + state(noFuel));
            h.m_246336_(flew[0], "боец игрока с ракетами не взлетел " + state(m) + " " + FlightPlan.explain(m));
            h.m_246336_(ElytraGear.rockets(m) == 0, "ракет ещё " + ElytraGear.rockets(m) + " " + state(m));
            h.m_246336_(m.flight.rocketsSpent == 3,
                    "зажжено ракет " + m.flight.rocketsSpent + " из 3 — топливо не из сумки");
            // After the last rocket, m must be both on the ground and out of the glide.
            h.m_246336_(m.m_20096_() && !m.m_21255_(), "ракеты кончились, а он ещё в воздухе " + state(m));
            h.m_246336_(m.m_6844_(EquipmentSlot.CHEST).m_41773_() > 0,
                    "элитры бойца игрока не изнашиваются");
            h.m_246336_(noFuel.m_6844_(EquipmentSlot.CHEST).m_41773_() == 0,
                    "элитры на земле изнашиваются");
            a.clear();
        });
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Падение и посадка
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Падающий НПС с элитрами раскрывает крылья и садится живым, не покалеченным, почти без
     * потери крови и недалеко от места падения.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = BATCH, m_177042_ = 500)
    public static void fallingNpcOpensWingsAndLandsSafely(GameTestHelper h) {
        Arena a = Arena.build(h, 1, 13);
        // Dropped from 32 blocks above the floor with no target, so only the fall should make it
        // open its wings.
        KenshiMobBase m = a.mob(FactionId.DUST_BANDITS, 12, 32, 12);
        m.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42741_));
        // Baseline blood; the landing may cost at most 1.0 of it.
        float bloodBefore = m.getLimbs().getBlood();

        boolean[] flew = {false};
        h.m_177423_(() -> {
            if (m.m_21255_()) flew[0] = true;
        });
        h.m_177361_(() -> {
            h.m_246336_(m.m_6084_(), "разбился насмерть");
            h.m_246336_(flew[0], "падает, а крылья не раскрыл " + state(m));
            h.m_246336_(m.m_20096_() && !m.m_21255_(), "ещё в воздухе");
            h.m_277053_(m.isDown() || m.isCrawling(), "сел, но покалечен: лежит/ползёт");
            h.m_246336_(m.getLimbs().getBlood() >= bloodBefore - 1.0F,
                    "посадка стоила крови: " + bloodBefore + " → " + m.getLimbs().getBlood());
            // Horizontal distance only: the X and Z offset from the corner of the spawn block,
            // ignoring height. Example: ending 30 blocks east and 40 south gives hypot 50, which
            // is over 48 and fails.
            double drift = Math.hypot(m.m_20185_() - a.at(12, 0, 12).m_123341_(),
                    m.m_20189_() - a.at(12, 0, 12).m_123343_());
            h.m_246336_(drift < 48.0, "улетел далеко от места падения: " + (int) drift + " бл.");
            a.clear();
        });
    }

    /** Вырубленный шоком в полёте складывает крылья. */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = BATCH, m_177042_ = 200)
    public static void knockedOutFlyerFoldsWings(GameTestHelper h) {
        Arena a = Arena.build(h, 2, 13);
        KenshiMobBase m = a.mob(FactionId.DUST_BANDITS, 12, 40, 12);
        m.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42741_));

        int[] shockedAt = {-1};
        h.m_177423_(() -> {
            // The shock is applied once, on the first check where the mob glides and f_19797_ is
            // past 30.
            if (shockedAt[0] < 0 && m.m_21255_() && m.f_19797_ > 30) {
                LimbHealthData l = m.getLimbs();
                // triggerShock(30) works on the LimbHealthData taken from getLimbs, and setLimbs
                // hands it back to the mob.
                l.triggerShock(30);
                m.setLimbs(l);
                // Records the helper's tick when the shock was applied; the final check only uses
                // it to confirm the shock happened.
                shockedAt[0] = (int) h.m_177436_();
            }
        });
        h.m_177361_(() -> {
            h.m_246336_(shockedAt[0] >= 0, "ещё не взлетел — шок не применён");
            // If the shock did not leave the mob down, the wing check below would test nothing, so
            // that case fails on its own.
            h.m_246336_(m.isDown(), "шок не вырубил — стенд не мерит");
            h.m_277053_(m.m_21255_(), "вырубленный продолжает планировать");
            a.clear();
        });
    }

    /**
     * В полёте во второй руке ракета, а после посадки туда возвращается щит — без служебной
     * метки и без лишней копии в кармане.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = BATCH, m_177042_ = 500)
    public static void rocketInOffhandWhileFlyingShieldBackAfter(GameTestHelper h) {
        Arena a = Arena.build(h, 3, 13);
        KenshiMobBase m = a.mob(FactionId.DUST_BANDITS, 12, 30, 12);
        m.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42741_));
        // A shield in the offhand before takeoff; during flight a rocket must replace it, and the
        // shield must come back afterwards.
        m.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));

        boolean[] rocketSeen = {false};
        h.m_177423_(() -> {
            // Latched only when open wings and a rocket in the offhand happen on the same check.
            if (m.m_21255_() && m.m_21206_().m_150930_(Items.f_42688_)) rocketSeen[0] = true;
        });
        h.m_177361_(() -> {
            h.m_246336_(rocketSeen[0], "в полёте во второй руке нет ракеты " + state(m));
            h.m_246336_(m.m_20096_() && !m.m_21255_(), "ещё в воздухе");
            h.m_246336_(m.m_21206_().m_150930_(Items.f_42740_),
                    "после посадки щит не вернулся: " + String.valueOf(m.m_21206_()));
            // The restored shield must carry no "KenshiOffhandStash" entry in its tag; a shield
            // with no tag at all passes.
            h.m_277053_(m.m_21206_().m_41783_() != null && m.m_21206_().m_41783_().m_128441_("KenshiOffhandStash"),
                    "на щите осталась служебная метка");
            // Every slot of the personal inventory is scanned; any shield there means it was both
            // put back and kept as a copy, so the count must be 0.
            int shields = 0;
            SimpleContainer inv = m.getPersonalInventory();
            for (int i = 0; i < inv.m_6643_(); i++) {
                if (inv.m_8020_(i).m_150930_(Items.f_42740_)) shields++;
            }
            h.m_246336_(shields == 0, "щит размножился: ещё " + shields + " в кармане");
            a.clear();
        });
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Удары с воздуха
    // ─────────────────────────────────────────────────────────────────────────

    /** Летун сам взлетает на ракетах и наносит пролётные удары по цели на башне. */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = BATCH, m_177042_ = 900)
    public static void flyerStrikesTargetOnTower(GameTestHelper h) {
        Arena a = Arena.build(h, 4, 40);
        // A 10-high 3×3 pillar; the dummy stands at y 11 on its top, out of reach from the floor.
        a.pillar(40, 40, 10);
        KenshiMobBase target = a.dummy(40, 11, 40);
        // airborne false: the flyer starts on the floor and must take off by itself; rocketsSpent
        // > 0 is the proof.
        KenshiMobBase m = a.flyer(FactionId.DUST_BANDITS, 18, 1, 18, false);
        engage(m, target);

        h.m_177361_(() -> {
            h.m_246336_(m.m_6084_(), "лётчик погиб");
            // The failure message adds the flyer's mode and its position relative to the arena
            // origin to help explain a miss.
            h.m_246336_(m.flight.rocketsSpent > 0,
                    "не взлетел (ракет сожжено 0) " + state(m));
            h.m_246336_(m.flight.strikesLanded > 0,
                    "ни одного пролётного удара; режим " + m.flight.mode + ", в воздухе " + m.m_21255_()
                            + ", у " + m.m_20183_().m_121996_(a.origin).m_123344_());
            a.clear();
        });
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Бой в воздухе
    // ─────────────────────────────────────────────────────────────────────────

    /** Дуэль двух летунов: в воздухе есть удары, и хотя бы один из них сбивает противника. */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = BATCH, m_177042_ = 900)
    public static void flyersDuelInTheAir(GameTestHelper h) {
        Arena a = Arena.build(h, 5, 17);
        // Both start gliding 22 blocks up at z 17, 26 blocks apart along X, each with +0.8 Z
        // velocity from flyer.
        KenshiMobBase red = a.flyer(FactionId.DUST_BANDITS, 4, 22, 17, true);
        KenshiMobBase blue = a.flyer(FactionId.HOLY_NATION, 30, 22, 17, true);
        engage(red, blue);
        engage(blue, red);

        boolean[] knocked = {false};
        h.m_177423_(() -> {
            // Latches as soon as either duelist is grounded by a wing hit, even if the grounding
            // has already been lifted when the final check runs.
            if (WingHit.grounded(red) || WingHit.grounded(blue)) knocked[0] = true;
        });
        h.m_177361_(() -> {
            int strikes = red.flight.strikesLanded + blue.flight.strikesLanded;
            h.m_246336_(strikes > 0, "удара в воздухе ещё не было " + state(red) + " " + state(blue));
            h.m_246336_(knocked[0], "удар в воздухе никого не сбил " + state(red) + " " + state(blue));
            a.clear();
        });
    }

    /**
     * Пять на пять в воздухе. Проверяет, что никто не разбивается сам, что бойцы с целью и
     * годными крыльями не застревают на земле, что никто не улетает выше 32 блоков над полом
     * и что набирается не меньше 8 ударов в воздухе.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = BATCH, m_177042_ = 1400)
    public static void fiveOnFiveAirBattle(GameTestHelper h) {
        Arena a = Arena.build(h, 8, 48);
        List<KenshiMobBase> red = new ArrayList<>();
        List<KenshiMobBase> blue = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // Red fighter i starts at x 38 + 4i and y 24 + i; for i from 0 to 4 that gives x
            // 38..54 and y 24..28, at z 30.
            red.add(a.flyer(FactionId.DUST_BANDITS, 38 + i * 4, 24 + i, 30, true));
            // Blue fighters use the same x and y at z 66, 36 blocks from the red line.
            KenshiMobBase b = a.flyer(FactionId.HOLY_NATION, 38 + i * 4, 24 + i, 66, true);
            // Синие развёрнуты навстречу красным.
            b.m_146922_(180);
            // Replaces the +0.8 Z velocity that flyer gave, so blue moves toward red instead of
            // away.
            b.m_20334_(0, 0, -0.8);
            blue.add(b);
        }
        for (int i = 0; i < 5; i++) {
            engage(red.get(i), blue.get(i));
            engage(blue.get(i), red.get(i));
        }
        // Only the first pair is traced, to keep the failure text short.
        List<String> redTrack = track(h, red.get(0), blue.get(0));
        List<KenshiMobBase> all = new ArrayList<>(red);
        all.addAll(blue);
        List<String> crashes = watchCrashes(h, all);

        int[] airHits = {0};
        java.util.Map<KenshiMobBase, Integer> strikesSeen = new java.util.HashMap<>();
        java.util.Map<KenshiMobBase, Integer> groundTicks = new java.util.HashMap<>();
        List<String> groundedWithFuel = new ArrayList<>();
        // Height above the floor's top surface: floorY is origin y + 1, so a fighter standing on
        // the floor counts as 0.
        double[] maxAgl = {0};
        // The limit in the final check is 32 blocks above this surface, taken over every alive
        // fighter on every check.
        double floorY = a.at(0, 1, 0).m_123342_();

        h.m_177423_(() -> {
            for (KenshiMobBase m : all)
                if (m.m_6084_()) maxAgl[0] = Math.max(maxAgl[0], m.m_20186_() - floorY);

            // Удары в воздухе считаем по приросту strikesLanded, пока бьющий ещё летит.
            for (KenshiMobBase m : all) {
                // strikesSeen holds each fighter's last strikesLanded value; only the increase
                // since the last check is counted.
                int was = strikesSeen.getOrDefault(m, 0);
                int now = m.flight.strikesLanded;
                // The increase is counted only while the striker still has its wings open.
                // strikesSeen is updated either way, so strikes made on the ground are never
                // counted later.
                if (now > was && m.m_21255_()) airHits[0] += now - was;
                strikesSeen.put(m, now);
            }
            // Боец с живой целью и годными крыльями, просидевший на земле 60 тиков подряд, попадает в список.
            for (KenshiMobBase m : all) {
                // Fighting means alive, not down, and holding a target that is itself alive.
                boolean fighting = m.m_6084_() && !m.isDown() && m.m_5448_() != null
                        && m.m_5448_().m_6084_();
                boolean stuck = fighting && m.m_20096_() && m.f_19797_ > 60
                        && ElytraGear.canGlide(m);
                // The counter counts checks in a row on the ground; leaving the ground or the
                // fight resets it to 0.
                int t = stuck ? groundTicks.getOrDefault(m, 0) + 1 : 0;
                groundTicks.put(m, t);
                // Exactly 60 adds the name once per run of ground checks; a new run after takeoff
                // can add the same fighter again.
                if (t == 60)
                    groundedWithFuel.add(m.m_7755_().getString() + "@"
                            + m.m_20183_().m_121996_(a.origin).m_123344_());
            }
        });

        h.m_177361_(() -> {
            h.m_246336_(crashes.isEmpty(), "разбились сами (не сбиты): " + crashes);
            // Up to two stuck entries are tolerated; three or more fail.
            h.m_246336_(groundedWithFuel.size() < 3,
                    "с целью и годными крыльями сидят на земле: " + groundedWithFuel);
            h.m_246336_(maxAgl[0] < 32, "улетели в небо: " + (int) maxAgl[0]
                    + " блоков над полом; ТРАЕКТОРИЯ красного-1 " + tail(redTrack));
            // At least 8 air strikes summed over all ten fighters.
            h.m_246336_(airHits[0] >= 8, "воздушных ударов " + airHits[0] + " из 8; " + state(red.get(0))
                    + " " + state(blue.get(0)));
            a.clear();
        });
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Наземные цели
    // ─────────────────────────────────────────────────────────────────────────

    /** Летун не разбивается и попадает по пешей цели хотя бы дважды (или убивает её). */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = BATCH, m_177042_ = 900)
    public static void flyerStrafesGroundTarget(GameTestHelper h) {
        Arena a = Arena.build(h, 9, 40);
        // The dummy stands on the floor at the arena centre (40, 40), 24 blocks along each axis
        // from the flyer.
        KenshiMobBase target = a.dummy(40, 1, 40);
        KenshiMobBase m = a.flyer(FactionId.DUST_BANDITS, 16, 1, 16, false);
        engage(m, target);

        List<String> crash = watchCrashes(h, List.of(m));
        List<String> track = track(h, m, target);
        h.m_177361_(() -> {
            h.m_246336_(crash.isEmpty(), "разбился: " + crash);
            // Two hits, or a dead target, pass.
            h.m_246336_(m.flight.strikesLanded >= 2 || !target.m_6084_(),
                    "попаданий по пешему " + m.flight.strikesLanded + " из 2; " + state(m)
                    + " ТРАЕКТОРИЯ " + tail(track));
            a.clear();
        });
    }

    /**
     * Летун против вооружённого пешего противника: не разбивается, выживает и попадает хотя бы
     * трижды (или противник погибает либо лежит).
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = BATCH, m_177042_ = 1400)
    public static void flyerFightsArmedGroundEnemy(GameTestHelper h) {
        Arena a = Arena.build(h, 10, 40);
        // The foe is a normal mob with AI and a faction hostile to the flyer's; both are engaged
        // on each other.
        KenshiMobBase foe = a.mob(FactionId.HOLY_NATION, 44, 1, 44);
        KenshiMobBase m = a.flyer(FactionId.DUST_BANDITS, 16, 1, 16, false);
        engage(m, foe);
        engage(foe, m);

        List<String> crash = watchCrashes(h, List.of(m));
        h.m_177361_(() -> {
            h.m_246336_(crash.isEmpty(), "разбился: " + crash);
            h.m_246336_(m.m_6084_(), "лётчика убили");
            // Three hits pass, or the foe being dead or down.
            h.m_246336_(m.flight.strikesLanded >= 3 || !foe.m_6084_() || foe.isDown(),
                    "попаданий " + m.flight.strikesLanded + " из 3; " + state(m));
            a.clear();
        });
    }

    /**
     * Траектория летуна относительно цели: каждые 5 тиков полёта одна запись — смещение,
     * режим, флаги низкого захода и ракетного разгона, скорость, тангаж и высота.
     */
    static List<String> track(GameTestHelper h, KenshiMobBase m, KenshiMobBase t) {
        List<String> out = new ArrayList<>();
        h.m_177423_(() -> {
            // One entry per 5 ticks of the flyer's own f_19797_, and only while it glides; ticks
            // on the ground add nothing.
            if (m.f_19797_ % 5 != 0 || !m.m_21255_()) return;
            // An entry looks like "(-12,6,3 AL v1.4 p-20 y245)": integer offsets to the target,
            // the first letter of the mode, L for a low run, R while boosting, speed, pitch and
            // absolute height.
            out.add(String.format("(%d,%d,%d %s%s%s v%.1f p%d y%d)",
                    (int) (m.m_20185_() - t.m_20185_()), (int) (m.m_20186_() - t.m_20186_()),
                    (int) (m.m_20189_() - t.m_20189_()), m.flight.mode.name().charAt(0),
                    m.flight.lowRun ? "L" : "", ElytraGear.boosting(m) ? "R" : "",
                    m.m_20184_().m_82553_(), (int) m.m_146909_(), (int) m.m_20186_()));
        });
        return out;
    }

    /** Длинную траекторию сокращает до первых и последних 30 записей. */
    static String tail(List<String> track) {
        // Up to 60 entries are joined whole. Example: 100 entries keep indices 0..29 and 70..99
        // with an ellipsis between.
        if (track.size() <= 60) return String.join(" ", track);
        return String.join(" ", track.subList(0, 30)) + " … "
                + String.join(" ", track.subList(track.size() - 30, track.size()));
    }

    /**
     * Собирает случаи, когда НПС сам разбился: урон о стену или от падения, если его не сбивали
     * последние 300 тиков; падение засчитывается, только если он не лежал последние 60 тиков.
     */
    static List<String> watchCrashes(GameTestHelper h, List<KenshiMobBase> who) {
        List<String> out = new ArrayList<>();
        // Last helper tick each mob was seen down; -1000 stands for never, so early ticks do not
        // count as recent.
        java.util.Map<KenshiMobBase, Long> downAt = new java.util.HashMap<>();
        // Last helper tick each mob was seen grounded by a wing hit.
        java.util.Map<KenshiMobBase, Long> knockedAt = new java.util.HashMap<>();
        h.m_177423_(() -> {
            for (KenshiMobBase m : who) {
                if (m.isDown()) downAt.put(m, h.m_177436_());
                if (WingHit.grounded(m)) knockedAt.put(m, h.m_177436_());
                // The mob's latest damage source, read on every check; without one there is
                // nothing to classify.
                DamageSource src = m.m_21225_();
                if (src == null)
                    continue;
                // A mob grounded within the last 300 ticks counts as knocked down rather than
                // crashed. Example: grounded at 500 and damaged at 750 gives 250 ≤ 300, so the
                // damage is ignored.
                boolean knocked = h.m_177436_() - knockedAt.getOrDefault(m, -1000L) <= 300;
                boolean wall = src.m_276093_(DamageTypes.f_268576_)
                        && !knocked;
                // A fall counts only if the mob has not been down in the last 60 ticks, so a mob
                // that just got up is not blamed.
                boolean fall = src.m_276093_(DamageTypes.f_268671_)
                        && h.m_177436_() - downAt.getOrDefault(m, -1000L) > 60
                        && !knocked;
                String tag = m.m_7755_().getString() + "(" + src.m_19385_() + ")";
                // The tag joins the name and the damage message id, so the same crash seen on many
                // checks is listed once. The check reads as (!wall && !fall) || already listed.
                if (!wall && !fall || out.contains(tag))
                    continue;
                out.add(tag);
            }
        });
        return out;
    }

    /** Летун с арбалетом взлетает и стреляет с воздуха. */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = BATCH, m_177042_ = 900)
    public static void crossbowFlyerCirclesAndShoots(GameTestHelper h) {
        Arena a = Arena.build(h, 6, 17);
        // The target stands 18 blocks away along each axis from the crossbow flyer.
        KenshiMobBase target = a.dummy(24, 1, 24);
        KenshiMobBase m = a.flyer(FactionId.DUST_BANDITS, 6, 1, 6, false);
        // A crossbow in the main hand; shotsFired must be above 0 in addition to the takeoff.
        m.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42717_));
        engage(m, target);

        h.m_177361_(() -> {
            h.m_246336_(m.flight.rocketsSpent > 0, "стрелок не взлетел " + state(m));
            h.m_246336_(m.flight.shotsFired > 0,
                    "с воздуха не выстрелил; " + state(m));
            a.clear();
        });
    }

    /** Летун перелетает глухую стену на пути к цели и не теряет крови от удара о неё. */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = BATCH, m_177042_ = 600)
    public static void flyerDoesNotCrashIntoWall(GameTestHelper h) {
        Arena a = Arena.build(h, 7, 17);
        // A wall across the whole course: x 4..30, 14 blocks high, in the z = 18 plane between the
        // flyer (z 4) and the target (z 30).
        for (int x = 4; x <= 30; x++)
            for (int y = 1; y <= 14; y++)
                a.set(x, y, 18); // глухая стена поперёк курса
        KenshiMobBase target = a.dummy(17, 1, 30);
        // The flyer starts gliding at height 8, below the wall top at 14, so it must climb to
        // pass.
        KenshiMobBase m = a.flyer(FactionId.DUST_BANDITS, 17, 8, 4, true);
        engage(m, target);

        // Blood before the flight; a loss of more than 0.5 counts as hitting the wall.
        float before = m.getLimbs().getBlood();
        h.m_177361_(() -> {
            h.m_246336_(m.getLimbs().getBlood() >= before - 0.5f,
                    "врезался: кровь " + before + " → " + m.getLimbs().getBlood());
            // Passing means being beyond z 19 of the arena, the far face of the wall blocks at z
            // 18.
            h.m_246336_(m.m_20189_() > a.at(0, 0, 19).m_123343_(),
                    "ещё не перелетел стену; у " + m.m_20183_().m_121996_(a.origin).m_123344_() + " "
                            + state(m));
            a.clear();
        });
    }

    /**
     * Sets t as m's current target and records the sighting in HuntMemory, so the mob also holds t
     * in its hunt memory.
     */
    static void engage(KenshiMobBase m, KenshiMobBase t) {
        m.m_6710_(t);
        HuntMemory.saw(m, t);
    }

    /** Сводка состояния НПС для сообщений о провале. */
    static String state(KenshiMobBase m) {
        StringBuilder goals = new StringBuilder();
        // Lists the class names of the wrapped goals that pass m_7620_.
        m.f_21345_.m_148105_().stream().filter(WrappedGoal::m_7620_)
                .forEach(w -> goals.append(w.m_26015_().getClass().getSimpleName()).append(' '));
        // One line for failure messages: removal reason, life, height, target, flight mode and
        // wing state, held items, AI and simulation fields, and FlightPlan.explain.
        return "[удалён=" + String.valueOf(m.m_146911_()) + " жив="
                + m.m_6084_() + " y=" + (int) m.m_20186_() + " цель="
                + (m.m_5448_() == null ? "нет" : m.m_5448_().m_7755_().getString())
                + " режим=" + m.flight.mode + " летит=" + m.m_21255_()
                + " земля=" + m.m_20096_() + " рука2="
                + String.valueOf(m.m_21206_().m_41720_()) + " рука="
                + String.valueOf(m.m_21205_().m_41720_()) + " noAi=" + m.m_21525_() + " sim=" + m.simWander + " lod="
                + m.lodTier + " роль=" + m.clientRole() + " голы: " + goals
                + " | " + FlightPlan.explain(m) + "]";
    }

    /**
     * Каменная площадка теста. Всё, что поставлено и заспавнено, а также принудительно
     * загруженные чанки убираются в {@link #clear()}.
     */
    private static final class Arena {
        /**
         * The helper is kept for the non-null check in mob.
         */
        final GameTestHelper h;
        final ServerLevel level;
        final BlockPos origin;
        final int size;
        /**
         * Every placed block is recorded, so clear can put air back on exactly these positions.
         */
        final List<BlockPos> blocks = new ArrayList<>();
        final List<KenshiMobBase> mobs = new ArrayList<>();
        /**
         * Chunks forced loaded by build; clear releases them.
         */
        final List<ChunkPos> forced = new ArrayList<>();

        private Arena(GameTestHelper h, BlockPos origin, int size) {
            this.h = h;
            level = h.m_177100_();
            this.origin = origin;
            // size is the full side length, half * 2 + 1; the floor spans x and z from 0 to size -
            // 1.
            this.size = size;
        }

        /** Каждый слот сдвинут на 320 блоков по X; чанки с запасом 64 блока держатся загруженными. */
        static Arena build(GameTestHelper h, int slot, int half) {
            // The helper supplies the base; X moves by 320 per slot and Y is replaced by ARENA_Y.
            BlockPos base = h.m_177449_(BlockPos.f_121853_);
            BlockPos o = new BlockPos(base.m_123341_() + slot * 320, ARENA_Y, base.m_123343_());
            Arena a = new Arena(h, o, half * 2 + 1);
            // Additive operators bind tighter than >>, so this is (x - 64) >> 4, a block-to-chunk
            // conversion that rounds down for negatives. Example: x 0 and size 19 give chunks -4
            // through 5.
            for (int cx = o.m_123341_() - 64 >> 4; cx <= o.m_123341_() + a.size + 64 >> 4; cx++) {
                for (int cz = o.m_123343_() - 64 >> 4; cz <= o.m_123343_() + a.size + 64 >> 4; cz++) {
                    // With the largest half, 48, the range covers 97 + 128 = 225 blocks from x -
                    // 64, short of the next slot's range, which starts 256 blocks after that
                    // point.
                    a.level.m_8602_(cx, cz, true);
                    // Loads each chunk right after forcing it, so blocks can be placed in it
                    // before build returns.
                    a.level.m_6325_(cx, cz);
                    a.forced.add(new ChunkPos(cx, cz));
                }
            }
            // The floor is the y = 0 layer; mob heights passed as 1 stand on it.
            for (int x = 0; x < a.size; x++) {
                for (int z = 0; z < a.size; z++) {
                    a.set(x, 0, z);
                }
            }
            return a;
        }

        /**
         * Offsets are relative to origin; nothing checks them against size, and the arena does not
         * stop the pillar at (40, 40) or the fighters at x 54.
         */
        BlockPos at(int x, int y, int z) {
            return origin.m_7918_(x, y, z);
        }

        void set(int x, int y, int z) {
            BlockPos p = at(x, y, z);
            // Always stone; the position is logged even if a block was already placed there, so
            // clear may reset it twice.
            level.m_7731_(p, Blocks.f_50069_.m_49966_(), 2);
            blocks.add(p);
        }

        /** Столб 3×3 заданной высоты. */
        void pillar(int x, int z, int height) {
            // Centred on (x, z), covering x-1..x+1 and z-1..z+1, from y 1 up to height.
            for (int y = 1; y <= height; y++) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        set(x + dx, y, z + dz);
                    }
                }
            }
        }

        KenshiMobBase mob(FactionId fid, int x, int y, int z) {
            // The check below fails the test with a message if creation gives null, before m is
            // used.
            KenshiMobBase m = KenshiEntities.HUMAN.get().m_20615_(level);
            h.m_246336_(m != null, "не удалось создать бойца");
            BlockPos p = at(x, y, z);
            // +0.5 on X and Z puts the mob in the centre of the block column.
            m.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, 0.0F, 0.0F);
            // Spawn setup runs before the mob is added to the level; the faction is set after, so
            // the given faction holds even if this setup assigns one.
            m.m_6518_(level, level.m_6436_(p), MobSpawnType.COMMAND, null, null);
            level.m_7967_(m);
            m.setFactionId(fid);
            m.m_21553_(false);
            // Registered for clear, whether or not the test later kills the mob.
            mobs.add(m);
            return m;
        }

        KenshiMobBase flyer(FactionId fid, int x, int y, int z, boolean airborne) {
            KenshiMobBase m = mob(fid, x, y, z);
            m.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42741_));
            if (airborne) {
                // Gliding starts at once, with +0.8 Z velocity to carry it forward.
                m.startGliding();
                m.m_20334_(0.0, 0.0, 0.8);
            }
            return m;
        }

        /** Неподвижная цель: боец игрока без ИИ и без щита. */
        KenshiMobBase dummy(int x, int y, int z) {
            // A player faction mob with a random owner, empty offhand so it has no shield, and AI
            // suspended so it stays where it was placed.
            KenshiMobBase d = mob(FactionId.PLAYER, x, y, z);
            d.setOwnerUUID(UUID.randomUUID());
            d.setFactionId(FactionId.PLAYER);
            d.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
            d.suspendAi(AiSuspension.Reason.SHOWCASE);
            return d;
        }

        /**
         * Only alive mobs are discarded. Blocks are reset to air and chunk forcing is released,
         * then all three lists are emptied, so a second call does nothing.
         */
        void clear() {
            for (KenshiMobBase m : mobs) {
                if (m.m_6084_()) {
                    m.m_146870_();
                }
            }
            for (BlockPos p : blocks) {
                level.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
            }
            for (ChunkPos c : forced) {
                level.m_8602_(c.f_45578_, c.f_45579_, false);
            }
            mobs.clear();
            blocks.clear();
            forced.clear();
        }
    }
}
