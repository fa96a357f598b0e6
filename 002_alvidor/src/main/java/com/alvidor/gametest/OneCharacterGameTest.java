/*
 * Spawns mobs and fake players inside a game-test structure and checks the mod's single-character
 * rules against them: who is hostile to whom, when a body is out of play, how race shapes recruit
 * dialog, severed limbs, names, eating goals and allowed gear, how the med bed heals, how skills
 * grow from crossbow shots and shield blocks, and which side a player's troops are on. The helpers
 * mob and player place entities at structure-relative coordinates at height 2, centred on the
 * block. Each test that makes a fake player releases it in a finally block through forget, so the
 * player's limb state is evicted even when an assertion throws.
 */
package com.alvidor.gametest;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.MedBedBlock;
import com.alvidor.carry.CarrySystem;
import com.alvidor.character.KenshiCharacter;
import com.alvidor.character.PlayerSide;
import com.alvidor.combat.BodyRules;
import com.alvidor.combat.limb.LimbDamageHandler;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.player.PlayerLimbState;
import com.alvidor.command.KenshiCommand;
import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.KenshiNames;
import com.alvidor.entity.ShekFemaleEntity;
import com.alvidor.entity.npc.DispositionResolver;
import com.alvidor.entity.npc.NpcDisposition;
import com.alvidor.entity.npc.recruit.Recruits;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.item.KenshiItems;
import com.alvidor.item.crossbow.KenshiCrossbow;
import com.alvidor.limbo.PlayerRaceState;
import com.alvidor.race.KenshiRace;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.stealth.StealthHandler;
import com.mojang.authlib.GameProfile;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Игровые тесты на одного персонажа: диспозиция, выход из игры, раса, имена,
 * пища, отклик на зов, мед-кровать, снаряжение, навыки, сторона игрока и машины 0x666666.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class OneCharacterGameTest {

    /**
     * Structure template name given as the first annotation value of every test here, so all tests
     * build on the same platform.
     */
    private static final String PLATFORM = "gametest_platform";

    /**
     * Creates a mob of the supplied type, centres it on block (x, 2, z) with zero rotation,
     * finalizes it as a COMMAND spawn and adds it to the level. The faction is set only after the
     * mob is in the world; a null faction leaves whatever faction the type gave it.
     */
    private static <T extends KenshiMobBase> T mob(GameTestHelper h, Supplier<EntityType<T>> type,
                                                   int x, int z, FactionId faction) {
        ServerLevel level = h.m_177100_();
        T m = type.get().m_20615_(level);
        // Stops the test with a message if the type could not create an entity, before any use of
        // the mob.
        h.m_246336_(m != null, "не удалось создать моба");
        BlockPos p = h.m_177449_(new BlockPos(x, 2, z));
        m.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, 0F, 0F);
        m.m_6518_(level, level.m_6436_(p), MobSpawnType.COMMAND, null, null);
        level.m_7967_(m);
        if (faction != null) m.setFactionId(faction);
        return m;
    }

    /** Игрок для теста: серверный FakePlayer без сетевого соединения. */
    private static ServerPlayer player(GameTestHelper h, int x, int z) {
        ServerPlayer p = new FakePlayer(h.m_177100_(),
                new GameProfile(UUID.randomUUID(), "probe" + h.m_177436_()));
        BlockPos at = h.m_177449_(new BlockPos(x, 2, z));
        p.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0F, 0F);
        return p;
    }

    /** Убрать следы фейкового игрока: спешить, забыть его конечности и удалить. */
    private static void forget(ServerPlayer p) {
        // Dismounts first, then evicts the limb state stored under the player's UUID, then removes
        // the entity. Tests call this from finally so the state goes even when a check fails
        // midway.
        if (p.m_20202_() != null) p.m_8127_();
        PlayerLimbState.evict(p.m_20148_());
        p.m_146870_();
    }

    /** Кто рядом: тип, фракция, отношение и команда каждого моба — для отладочных сообщений. */
    private static String who(LivingEntity e) {
        // Lists every Mob in a box grown by 16 horizontally and 6 vertically around e, leaving e
        // itself out.
        AABB box = e.m_20191_().m_82377_(16.0, 6.0, 16.0);
        StringBuilder sb = new StringBuilder("[");
        for (Mob m : e.m_9236_().m_6443_(Mob.class, box, x -> x != e)) {
            sb.append(m.m_6095_().m_147048_());
            // Only mod mobs add faction, their resolved disposition toward e and team id after the
            // type; plain mobs show only their type.
            if (m instanceof KenshiMobBase k) {
                sb.append('/').append(k.getFactionId()).append('/')
                  .append(DispositionResolver.resolve(k, e))
                  .append("/team").append(k.getTeamId());
            }
            sb.append(' ');
        }
        return sb.append(']').toString();
    }

    /** Первая фракция, не враждебная данному игроку: не рейдеры и не те, кто нападает на всех. */
    private static FactionId peacefulFor(ServerLevel level, UUID player) {
        // Walks the factions in enum order and returns the first one that is not NONE or PLAYER,
        // is neither a raider nor attacks everything, and that the faction manager does not mark
        // as hostile to this player. The answer therefore depends on both enum order and the
        // manager's current standings. If every faction is filtered out it throws instead of
        // returning null.
        FactionManager fm = FactionManager.get(level);
        for (FactionId f : FactionId.values()) {
            if (f == FactionId.NONE || f == FactionId.PLAYER) continue;
            if (f.isRaider() || f.attacksEverything()) continue;
            if (fm.hostileToPlayer(player, f)) continue;
            return f;
        }
        throw new IllegalStateException("нет ни одной мирной к новичку фракции");
    }

    // ── диспозиция к игроку ───────────────────────────────────────────────────

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void resolverKnowsWhoHatesThePlayer(GameTestHelper h) {
        // A DUST_BANDITS human must resolve as HOSTILE to a fresh player, while a human of the
        // first peaceful faction must resolve to anything but HOSTILE.
        ServerPlayer p = player(h, 2, 2);
        try {
            KenshiMobBase bandit = mob(h, KenshiEntities.HUMAN, 4, 4, FactionId.DUST_BANDITS);
            KenshiMobBase calm = mob(h, KenshiEntities.HUMAN, 5, 4, peacefulFor(h.m_177100_(), p.m_20148_()));

            h.m_246336_(DispositionResolver.resolve(bandit, p) == NpcDisposition.HOSTILE,
                    "бандит не враждебен новичку: " + DispositionResolver.resolve(bandit, p));
            h.m_246336_(DispositionResolver.resolve(calm, p) != NpcDisposition.HOSTILE,
                    "мирный житель враждебен новичку");
            h.m_177412_();
        } finally {
            forget(p);
        }
    }

    // ── выход из игры: одно правило для игрока и НПС ──────────────────────────

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void outOfPlayIsOneRuleForAll(GameTestHelper h) {
        ServerPlayer p = player(h, 2, 2);
        try {
            // A healthy player must not count as out of play, while a player in shock must.
            h.m_277053_(BodyRules.outOfPlay(p), "здоровый игрок — вне игры?");

            LimbHealthData l = PlayerLimbState.get(p);
            // Applies a shock of 120 to the limb data and stores the data back with set before
            // BodyRules reads it.
            l.triggerShock(120);
            PlayerLimbState.set(p, l);
            h.m_246336_(BodyRules.outOfPlay(p), "игрок в шоке остался целью");

            // Same rule for an NPC: healthy means in play, and setPlayingDead on its limb data,
            // written back with setLimbs, takes it out of play.
            KenshiMobBase npc = mob(h, KenshiEntities.HUMAN, 4, 4, FactionId.DUST_BANDITS);
            h.m_277053_(BodyRules.outOfPlay(npc), "здоровый НПС — вне игры?");
            LimbHealthData nl = npc.getLimbs();
            nl.setPlayingDead(true);
            npc.setLimbs(nl);
            h.m_246336_(BodyRules.outOfPlay(npc), "притворившийся мёртвым НПС остался целью");

            // Всадник на лошади остаётся в игре, и седло не считается переноской.
            KenshiMobBase rider = mob(h, KenshiEntities.HUMAN, 6, 6, FactionId.DUST_BANDITS);
            Horse horse = EntityType.f_20457_.m_20615_(h.m_177100_());
            h.m_246336_(horse != null, "нет лошади");
            // The horse is put at the rider's position before it joins the level, so the mount
            // happens at the same spot.
            horse.m_6027_(rider.m_20185_(), rider.m_20186_(), rider.m_20189_());
            h.m_177100_().m_7967_(horse);
            rider.m_7998_(horse, true);
            // Checks that the ride really started; otherwise the two checks below would pass for
            // the wrong reason.
            h.m_246336_(rider.m_20202_() == horse, "ПРЕДУСЛОВИЕ: всадник не сел");
            h.m_277053_(BodyRules.outOfPlay(rider),
                    "всадник на лошади выпал из целей — как будто его несут");
            h.m_277053_(CarrySystem.carriedNow(rider),
                    "седло посчитано переноской");
            h.m_177412_();
        } finally {
            forget(p);
        }
    }

    // ── наёмник говорит как своя раса ─────────────────────────────────────────

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void recruitSpeaksAsItsRace(GameTestHelper h) {
        // Recruits.flavour must map each race to its own key: shek male to "shek", hive warrior to
        // "hive", human to "human", Kenshi skeleton to "sk". The mobs are spawned with no faction.
        h.m_246336_("shek".equals(Recruits.flavour(mob(h, KenshiEntities.SHEK_MALE, 2, 2, null))),
                "шек не шек");
        h.m_246336_("hive".equals(Recruits.flavour(mob(h, KenshiEntities.HIVE_WARRIOR, 3, 2, null))),
                "воин улья не улей");
        h.m_246336_("human".equals(Recruits.flavour(mob(h, KenshiEntities.HUMAN, 4, 2, null))),
                "человек не человек");
        h.m_246336_("sk".equals(Recruits.flavour(mob(h, KenshiEntities.SKELETON_KENSHI, 5, 2, null))),
                "скелет не скелет");

        // Корень диалога свободного шека-наёмника должен быть шекским.
        ShekFemaleEntity shek =
                mob(h, KenshiEntities.SHEK_FEMALE, 6, 2, null);
        // The free-recruit dialog of a female shek must open on a node whose text contains
        // "recruit_shek".
        String root = Recruits.freeDialog(shek).getRoot().text();
        h.m_246336_(root.contains("recruit_shek"),
                "диалог шека-наёмника не шекский: " + root);
        h.m_177412_();
    }

    // ── отпавшие конечности по расе ───────────────────────────────────────────

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void severedLimbMatchesRace(GameTestHelper h) {
        ServerPlayer p = player(h, 2, 2);
        try {
            // The same fake player is switched from shek male to skeleton. mobVariantFor must
            // report 6 for the first race and at most 2 for the second, so the value follows the
            // current race and not the first one applied.
            PlayerRaceState.apply(p, KenshiRace.SHEK_MALE);
            h.m_246336_(LimbDamageHandler.mobVariantFor(p) == 6,
                    "у игрока-шека отпала не шекская рука: " + LimbDamageHandler.mobVariantFor(p));

            PlayerRaceState.apply(p, KenshiRace.SKELETON);
            h.m_246336_(LimbDamageHandler.mobVariantFor(p) <= 2,
                    "у игрока-скелета отпала не железная рука: " + LimbDamageHandler.mobVariantFor(p));

            // Мобы — по своей расе.
            h.m_246336_(LimbDamageHandler.mobVariantFor(mob(h, KenshiEntities.CANNIBAL, 4, 4, null)) == 7,
                    "у каннибала отпала не каннибальская рука");
            h.m_246336_(LimbDamageHandler.mobVariantFor(mob(h, KenshiEntities.DEADHIVE, 5, 4, null)) == 4,
                    "у мёртвого улья отпала не ульевая рука");
            h.m_177412_();
        } finally {
            forget(p);
        }
    }

    // ── женщина носит женское имя ─────────────────────────────────────────────

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void femaleHumansGetFemaleNames(GameTestHelper h) {
        Set<String> female = new HashSet<>();
        // The reference set comes from 2000 draws with a fixed seed of 7, so every run builds the
        // same set of female names.
        RandomSource r = RandomSource.m_216335_(7L);
        for (int i = 0; i < 2000; i++) female.add(KenshiNames.randomHumanFemale(r));

        HumanEntity w = mob(h, KenshiEntities.HUMAN, 2, 2, null);
        // The mob is marked female before drawing names. Each of 30 names from its own random
        // source must be in the reference set.
        w.setFemale(true);
        for (int i = 0; i < 30; i++) {
            String n = w.randomName(w.m_217043_());
            h.m_246336_(female.contains(n), "женщине досталось не женское имя: " + n);
        }
        h.m_177412_();
    }

    // ── пища: едоки определяются расой ────────────────────────────────────────

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void eatersAreEatersByRace(GameTestHelper h) {
        // Каждый едок должен нести цель пира; человек — нет.
        String feast = "CannibalFeastGoal";
        h.m_246336_(mob(h, KenshiEntities.CANNIBAL, 2, 2, null)
                .debugGoals().stream().anyMatch(s -> s.contains(feast)), "каннибал не ест");
        h.m_246336_(mob(h, KenshiEntities.FISHMAN, 3, 2, null)
                .debugGoals().stream().anyMatch(s -> s.contains(feast)), "рыболюд не ест");
        h.m_246336_(mob(h, KenshiEntities.DEADHIVE, 4, 2, null)
                .debugGoals().stream().anyMatch(s -> s.contains(feast)), "мёртвый улей не ест");
        h.m_246336_(mob(h, KenshiEntities.SOUTHERN_HIVE, 5, 2, null)
                .debugGoals().stream().anyMatch(s -> s.contains(feast)), "южный улей не ест");
        h.m_277053_(mob(h, KenshiEntities.HUMAN, 6, 2, null)
                .debugGoals().stream().anyMatch(s -> s.contains(feast)), "человек ест людей");
        h.m_177412_();
    }

    // ── зов: союзники любой расы откликаются на цель зовущего ─────────────────

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 200, m_177043_ = "onechar_call")
    public static void alliesOfAnyRaceAnswerTheCall(GameTestHelper h) {
        // Фракция, мирная к случайному игроку.
        FactionId f = peacefulFor(h.m_177100_(), UUID.randomUUID());
        // Caller, shek and skeleton share this faction and stand at x = 2, 4 and 6 on the same
        // row.
        KenshiMobBase caller = mob(h, KenshiEntities.HUMAN, 2, 2, f);
        KenshiMobBase shek = mob(h, KenshiEntities.SHEK_MALE, 4, 2, f);
        KenshiMobBase sk = mob(h, KenshiEntities.SKELETON_KENSHI, 6, 2, f);
        // Союзники сами цель не ищут — она может прийти только через зов.
        shek.suspendAi(AiSuspension.Reason.DEBUG);
        sk.suspendAi(AiSuspension.Reason.DEBUG);

        // A DUST_BANDITS human a few blocks away is the target. Its AI is suspended so it stays
        // where it was spawned.
        KenshiMobBase enemy = mob(h, KenshiEntities.HUMAN, 5, 7, FactionId.DUST_BANDITS);
        enemy.suspendAi(AiSuspension.Reason.DEBUG);

        // Каждый тик держим цель зовущего на враге и запоминаем, почему это не вышло.
        String[] why = {""};
        h.m_177423_(() -> {
            // Acts only when the caller has lost or never had the enemy as target. If setTarget
            // leaves no such target, the reason records stealth, out-of-play state and
            // disposition. If setTarget succeeds, the target had been dropped since the last tick,
            // and that is recorded instead.
            if (caller.m_5448_() != enemy) {
                caller.m_6710_(enemy);
                if (caller.m_5448_() != enemy) {
                    why[0] = " setTarget отказал: скрыт=" + StealthHandler.hidden(caller, enemy)
                            + " вне_игры=" + BodyRules.outOfPlay(enemy)
                            + " отношение=" + DispositionResolver.resolve(caller, enemy);
                } else {
                    why[0] = " цель сбрасывают после установки";
                }
            }
        });
        // The caller check comes first, so a missing call source is reported apart from allies
        // failing to answer. Every message appends the caller's target, team and faction, the
        // shek's target and the last reason.
        h.m_177361_(() -> {
            String st = " [зовущий: цель="
                    + (caller.m_5448_() == null ? "нет" : caller.m_5448_().m_6095_().m_147048_())
                    + " team=" + caller.getTeamId()
                    + " фракция=" + f
                    + " | шек: цель="
                    + (shek.m_5448_() == null ? "нет" : shek.m_5448_().m_6095_().m_147048_())
                    + "]";
            h.m_246336_(caller.m_5448_() == enemy,
                    "ПРЕДУСЛОВИЕ: зовущий не держит цель" + st + why[0]);
            h.m_246336_(shek.m_5448_() == enemy,
                    "шек не откликнулся на зов человека своей фракции" + st);
            h.m_246336_(sk.m_5448_() == enemy,
                    "скелет не откликнулся на зов человека своей фракции" + st);
        });
    }

    // ── мед-кровать лечит одной порцией в секунду ─────────────────────────────

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 200)
    public static void medBedHealsOncePerSecond(GameTestHelper h) {
        // Places a two-block med bed facing north: the foot at (2, 1, 4) and the head on the
        // neighbouring block given by m_122012_, each with its PART set.
        BlockPos foot = h.m_177449_(new BlockPos(2, 1, 4));
        MedBedBlock block = KenshiBlocks.MED_BED.get();
        h.m_177100_().m_7731_(foot, block.m_49966_()
                .m_61124_(MedBedBlock.f_54117_, Direction.NORTH)
                .m_61124_(MedBedBlock.PART, BedPart.FOOT), 3);
        h.m_177100_().m_7731_(foot.m_122012_(), block.m_49966_()
                .m_61124_(MedBedBlock.f_54117_, Direction.NORTH)
                .m_61124_(MedBedBlock.PART, BedPart.HEAD), 3);

        // Два больных: один на кровати, другой на полу; разница прироста крови — вклад кровати.
        KenshiMobBase bed = mob(h, KenshiEntities.HUMAN, 2, 4, null);
        KenshiMobBase floor = mob(h, KenshiEntities.HUMAN, 6, 4, null);
        for (KenshiMobBase m : new KenshiMobBase[]{ bed, floor }) {
            LimbHealthData l = m.getLimbs();
            // Both patients start at 30% of max blood and playing dead, so each has room to regain
            // blood during the measurement.
            l.setBlood(l.getMaxBlood() * 0.30f);
            l.setPlayingDead(true);
            m.setLimbs(l);
        }
        // Больной на полу не двигается.
        floor.suspendAi(AiSuspension.Reason.DEBUG);
        // Only the bed patient is linked to the bed's foot block; the floor patient has no bed
        // position.
        bed.medRestBed = foot;

        float[] start = new float[2];
        // The baseline is taken at tick 40 and the result at tick 140, a span of 100 ticks, which
        // is 5 seconds at Minecraft's 20 ticks per second.
        h.m_177306_(40L, () -> {
            start[0] = bed.getLimbs().getBlood();
            start[1] = floor.getLimbs().getBlood();
        });
        h.m_177306_(140L, () -> {
            float gainBed = bed.getLimbs().getBlood() - start[0];
            float gainFloor = floor.getLimbs().getBlood() - start[1];
            float extra = gainBed - gainFloor;
            // The extra must fall strictly between 5 and 15. One dose per second gives about 10
            // and passes; a doubled dose gives about 20 and fails.
            h.m_246336_(extra > 5 && extra < 15,
                    "кровать дала сверх пола " + extra + " крови за 5 с"
                            + " (ждём ~10: одна порция в секунду; ~20 — двойное лечение)");
            h.m_177412_();
        });
    }

    // ── раса снимает запрещённое снаряжение в инвентарь ───────────────────────

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void raceGearStrippedIntoBag(GameTestHelper h) {
        ServerPlayer p = player(h, 2, 2);
        try {
            // При смене расы.
            p.m_8061_(EquipmentSlot.FEET, new ItemStack(Items.f_42471_));
            PlayerRaceState.apply(p, KenshiRace.SKELETON);
            h.m_246336_(p.m_6844_(EquipmentSlot.FEET).m_41619_(),
                    "смена расы на скелета не сняла ботинки");
            h.m_246336_(p.m_150109_().m_36063_(new ItemStack(Items.f_42471_)),
                    "снятые при смене расы ботинки пропали");

            // Прямой вызов снятия на уже сменившем расу игроке.
            p.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
            // The boots are already gone, so exactly one piece, the helmet, must be stripped. The
            // count must be 1 and the head slot must be empty.
            int n = KenshiCharacter.of(p).stripForbiddenGear();
            h.m_246336_(n == 1 && p.m_6844_(EquipmentSlot.HEAD).m_41619_(),
                    "шлем на скелете остался");
            h.m_246336_(p.m_150109_().m_36063_(new ItemStack(Items.f_42468_)),
                    "снятый шлем пропал, а не лёг в инвентарь");

            // И на НПС-скелете.
            KenshiMobBase sk = mob(h, KenshiEntities.SKELETON_KENSHI, 4, 4, null);
            sk.m_8061_(EquipmentSlot.FEET, new ItemStack(Items.f_42471_));
            KenshiCharacter.of(sk).stripForbiddenGear();
            h.m_246336_(sk.m_6844_(EquipmentSlot.FEET).m_41619_(),
                    "ботинки на скелете-НПС остались");
            h.m_177412_();
        } finally {
            forget(p);
        }
    }

    // ── выстрел из арбалета качает навык любого стрелка ───────────────────────

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void crossbowShotTrainsAnyShooter(GameTestHelper h) {
        KenshiMobBase shooter = mob(h, KenshiEntities.HUMAN, 3, 3, null);
        shooter.m_8061_(EquipmentSlot.MAINHAND,
                new ItemStack(KenshiItems.crossbow(KenshiCrossbow.RANGER).get()));
        // Both xp and level are recorded, because a level-up may leave the xp lower than before;
        // either rising counts as training.
        float xp0 = shooter.getSkillXp(KenshiSkill.CROSSBOWS);
        int lvl0 = shooter.getSkillLevel(KenshiSkill.CROSSBOWS);

        // Выстрел — настоящим снарядом от имени стрелка, добавленным в мир.
        Arrow arrow = new Arrow(h.m_177100_(), shooter);
        arrow.m_6034_(shooter.m_20185_(), shooter.m_20188_(), shooter.m_20189_());
        h.m_177100_().m_7967_(arrow);
        h.m_246336_(shooter.getSkillXp(KenshiSkill.CROSSBOWS) > xp0
                        || shooter.getSkillLevel(KenshiSkill.CROSSBOWS) > lvl0,
                "выстрел НПС не дал опыта арбалета");
        // Removes the arrow so it does not fly on after the check.
        arrow.m_146870_();
        h.m_177412_();
    }

    // ── блок щитом качает защиту любого блокирующего ──────────────────────────

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void shieldBlockTrainsAnyBlocker(GameTestHelper h) {
        KenshiMobBase blocker = mob(h, KenshiEntities.HUMAN, 3, 3, null);
        KenshiMobBase hitter = mob(h, KenshiEntities.HUMAN, 3, 5, null);
        // The hitter holds a melee weapon that factionMeleeWeapon picks for HOLY_NATION using the
        // level's random source. The blocker holds a shield in the off hand.
        hitter.m_8061_(EquipmentSlot.MAINHAND, KenshiCommand.factionMeleeWeapon(FactionId.HOLY_NATION,
                h.m_177100_().m_213780_()));
        blocker.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
        // Turns the blocker's gaze toward the hitter's eye position.
        blocker.m_7618_(EntityAnchorArgument.Anchor.EYES, hitter.m_146892_());
        // Тело поворачиваем вслед за взглядом, чтобы щит смотрел на бьющего.
        blocker.m_5618_(blocker.m_146908_());
        blocker.setBlocking(true);
        float xp0 = blocker.getSkillXp(KenshiSkill.MELEE_DEFENCE);
        int lvl0 = blocker.getSkillLevel(KenshiSkill.MELEE_DEFENCE);

        // Damage of 4.0 is dealt directly with a mob damage source from the hitter, with no swing
        // or AI involved. While blocking is on, this must raise MELEE_DEFENCE xp or level.
        blocker.m_6469_(blocker.m_269291_().m_269333_(hitter), 4.0F);

        h.m_246336_(blocker.getSkillXp(KenshiSkill.MELEE_DEFENCE) > xp0
                        || blocker.getSkillLevel(KenshiSkill.MELEE_DEFENCE) > lvl0,
                "блок щитом не дал НПС опыта Защиты");
        h.m_177412_();
    }

    // ── сторона игрока: сам игрок и его бойцы ─────────────────────────────────

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void playerSideIsOwnerAndHisTroops(GameTestHelper h) {
        // Player a owns a human and a shek, and player b owns one human. Sides must match within
        // one owner across races, and must differ across owners and toward the other player.
        ServerPlayer a = player(h, 2, 2);
        ServerPlayer b = player(h, 3, 2);
        try {
            KenshiMobBase troopA = mob(h, KenshiEntities.HUMAN, 4, 4, null);
            KenshiMobBase troopA2 = mob(h, KenshiEntities.SHEK_MALE, 5, 4, null);
            KenshiMobBase troopB = mob(h, KenshiEntities.HUMAN, 6, 4, null);
            troopA.setOwnerUUID(a.m_20148_());
            troopA2.setOwnerUUID(a.m_20148_());
            troopB.setOwnerUUID(b.m_20148_());

            h.m_246336_(PlayerSide.same(troopA, a), "боец не на стороне хозяина");
            h.m_246336_(PlayerSide.same(troopA, troopA2), "бойцы одного хозяина — не свои");
            h.m_277053_(PlayerSide.same(troopA, troopB), "бойцы разных игроков — свои");
            h.m_277053_(PlayerSide.same(troopA, b), "чужой игрок — свой");
            h.m_177412_();
        } finally {
            forget(a);
            forget(b);
        }
    }

    // ─── МАШИНЫ 0x666666: весь мир — враг, кроме других 0x666666 ───────────────

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void machines666HateAllButOwn(GameTestHelper h) {
        // Two soldiers of the X666666 faction and one HOLY_NATION human. The checks run after a
        // 2-tick delay, once the spawned mobs have ticked.
        KenshiMobBase botA = mob(h, KenshiEntities.SOLDIER, 2, 2, FactionId.X666666);
        KenshiMobBase botB = mob(h, KenshiEntities.SOLDIER, 4, 2, FactionId.X666666);
        KenshiMobBase holy = mob(h, KenshiEntities.HUMAN, 2, 5, FactionId.HOLY_NATION);

        h.m_177306_(2L, () -> {
            // Disposition is checked in both directions, because resolving from the machine and
            // resolving from the human are separate calls. The faction manager must also mark
            // X666666 as hostile to a brand-new player UUID.
            h.m_246336_(DispositionResolver.resolve(botA, botB) != NpcDisposition.HOSTILE,
                    "машина 0x666666 враждебна своей");
            h.m_246336_(DispositionResolver.resolve(botA, holy) == NpcDisposition.HOSTILE,
                    "машина 0x666666 не враждебна человеку");
            h.m_246336_(DispositionResolver.resolve(holy, botA) == NpcDisposition.HOSTILE,
                    "человек не считает машину 0x666666 врагом");
            h.m_246336_(FactionManager.get(h.m_177100_()).hostileToPlayer(UUID.randomUUID(), FactionId.X666666),
                    "0x666666 не враждебна игроку");
            h.m_177412_();
        });
    }
}
