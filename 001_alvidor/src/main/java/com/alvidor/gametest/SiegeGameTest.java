/*
 * Game tests for siege rules. A siegeTarget city key on a fighter makes DispositionResolver report
 * hostility only between that fighter and fighters whose guard home is the same city. Clearing the
 * key ends that hostility, and the key is not restored from saved NBT. Further tests check that
 * loot focus still allows self-defence, how long SiegeDirector bombards each kind of Operation,
 * which SiegePhase values count as assaulting, the alarm queries over operations stored in
 * SiegeData, and when SiegeCrewGoal starts. Fighters come from mob(), and most hostility tests
 * give both sides HOLY_NATION, so any enmity must come from the marker.
 */
package com.alvidor.gametest;

import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.SiegeCrewGoal;
import com.alvidor.entity.npc.DispositionResolver;
import com.alvidor.entity.npc.NpcDisposition;
import com.alvidor.entity.siege.SiegeData;
import com.alvidor.entity.siege.SiegeDirector;
import com.alvidor.entity.siege.SiegePhase;
import com.alvidor.factions.FactionId;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Осадная вражда: метка {@code siegeTarget} делает бойца врагом одного города,
 * снимается вместе с осадой и не переживает сохранение.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class SiegeGameTest {

    private static final String PLATFORM = "gametest_platform";
    /**
     * The two city keys only need to be different strings: the tests match a marker against a
     * guard home by key, and CITY_B stands for an army aimed somewhere else.
     */
    private static final String CITY_A = "city:-1200:640";
    private static final String CITY_B = "city:3400:-880";

    /**
     * Builds a HUMAN fighter at a structure-relative block, places it at the centre of that block,
     * initialises it as a COMMAND spawn, sets its faction and adds it to the level before
     * returning it.
     */
    private static KenshiMobBase mob(GameTestHelper helper, int x, int y, int z,
                                     FactionId faction) {
        ServerLevel level = helper.m_177100_();
        KenshiMobBase m = KenshiEntities.HUMAN.get().m_20615_(level);
        // A failed check aborts the test here, so the code below never touches a null entity.
        helper.m_246336_(m != null, "не удалось создать бойца — стенд не собрался");
        BlockPos abs = helper.m_177449_(new BlockPos(x, y, z));
        // The +0.5 on x and z puts the fighter in the middle of the block rather than on its
        // corner.
        m.m_7678_(abs.m_123341_() + 0.5, abs.m_123342_(), abs.m_123343_() + 0.5, 0, 0);
        m.m_6518_(level, level.m_6436_(abs),
                MobSpawnType.COMMAND, null, null);
        // The faction is set after m_6518_ and before the entity joins the level.
        m.setFactionId(faction);
        level.m_7967_(m);
        return m;
    }

    /** Житель, охраняющий свой город. */
    private static KenshiMobBase defender(GameTestHelper helper, int x, int z,
                                          String cityKey) {
        // Defenders stand at y=1 on the platform, and the caller chooses only x and z.
        KenshiMobBase m = mob(helper, x, 1, z, FactionId.HOLY_NATION);
        // The guard home is the city key that a besieger's marker is compared against.
        m.brain().setGuardHome(cityKey);
        m.brain().setGuardSlot(5);
        return m;
    }

    /** Боец осадной армии, чья метка ведёт его на этот город. */
    private static KenshiMobBase besieger(GameTestHelper helper, int x, int z,
                                          String cityKey) {
        // Фракция ТА ЖЕ, что у защитника, — вражду может дать только метка.
        KenshiMobBase m = mob(helper, x, 1, z, FactionId.HOLY_NATION);
        // The marker is the only thing that separates this fighter from a defender of the same
        // faction.
        m.siege().siegeTarget(cityKey);
        return m;
    }

    private static void assertHostile(GameTestHelper helper, KenshiMobBase me,
                                      KenshiMobBase other, String why) {
        // Disposition is resolved from me toward other only, so each direction is tested
        // separately.
        NpcDisposition d = DispositionResolver.resolve(me, other);
        helper.m_246336_(d.isHostile(), why + " — получили " + d);
    }

    private static void assertNotHostile(GameTestHelper helper, KenshiMobBase me,
                                         KenshiMobBase other, String why) {
        NpcDisposition d = DispositionResolver.resolve(me, other);
        // Same resolution as assertHostile, but the test fails if the result is hostile.
        helper.m_277053_(d.isHostile(), why + " — получили " + d);
    }

    // ─── Сама метка: кто чей враг ─────────────────────────────────────

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void besiegerSeesCityDefenderAsEnemy(GameTestHelper helper) {
        KenshiMobBase attacker = besieger(helper, 2, 2, CITY_A);
        KenshiMobBase guard = defender(helper, 4, 4, CITY_A);

        // The attacker's marker names CITY_A and the guard's home is CITY_A, so the keys match.
        assertHostile(helper, attacker, guard,
                "штурмующий не видит защитника осаждаемого города врагом");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void cityDefenderSeesBesiegerAsEnemy(GameTestHelper helper) {
        KenshiMobBase guard = defender(helper, 2, 2, CITY_A);
        KenshiMobBase attacker = besieger(helper, 4, 4, CITY_A);

        // The reverse direction: the guard must also see the attacker as an enemy, with no change
        // in factions.
        assertHostile(helper, guard, attacker,
                "защитник не отвечает тому, кто штурмует его город");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void besiegerSeesPlainCitizenAsEnemyToo(GameTestHelper helper) {
        KenshiMobBase attacker = besieger(helper, 2, 2, CITY_A);
        // Не на посту — просто живёт в городе.
        KenshiMobBase citizen = mob(helper, 4, 1, 4, FactionId.HOLY_NATION);
        citizen.brain().setGuardHome(CITY_A);
        // Slot 400 instead of the defender's 5; hostility is still expected because the guard home
        // alone ties the citizen to CITY_A.
        citizen.brain().setGuardSlot(400);

        assertHostile(helper, attacker, citizen,
                "штурмующий не считает жителя осаждаемого города целью");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void defenderIgnoresArmyBesiegingAnotherCity(GameTestHelper helper) {
        // Метка «осаждаю Город Б» не должна открывать войну с Городом А.
        // Метка — вражда с одним местом, не общий «все наши враги».
        KenshiMobBase guard = defender(helper, 2, 2, CITY_A);
        // The marker names CITY_B while the guard's home is CITY_A, so the keys do not match and
        // no war may follow.
        KenshiMobBase stranger = besieger(helper, 4, 4, CITY_B);

        assertNotHostile(helper, guard, stranger,
                "гарнизон полез на армию, осаждающую совсем другой город");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void noMarkerMeansNoWar(GameTestHelper helper) {
        // A plain fighter with no guard home and no marker, of the same faction as the guard.
        KenshiMobBase soldier = mob(helper, 2, 1, 2, FactionId.HOLY_NATION);
        KenshiMobBase guard = defender(helper, 4, 4, CITY_A);

        assertNotHostile(helper, soldier, guard,
                "боец без осадной метки враждует с городом на ровном месте");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void clearingMarkerRestoresPeace(GameTestHelper helper) {
        KenshiMobBase attacker = besieger(helper, 2, 2, CITY_A);
        KenshiMobBase guard = defender(helper, 4, 4, CITY_A);
        // Confirms hostility first, so the later non-hostile result can only come from clearing
        // the marker.
        assertHostile(helper, attacker, guard,
                "ПРЕДУСЛОВИЕ: с меткой обязан быть враг");

        // Passing null to siegeTarget clears the marker.
        attacker.siege().siegeTarget(null);

        assertNotHostile(helper, attacker, guard,
                "метка снята, а вражда осталась — боец будет резать "
                        + "город после снятия осады");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void defenderFightsPlayerRaidDespiteNeutralReputation(
            GameTestHelper helper) {
        // Отряд игрока без осадной метки защитнику нейтрален;
        // метка переводит его во ВРАГА.
        KenshiMobBase guard = defender(helper, 2, 2, CITY_A);
        // Unlike the other hostility tests, the raider has the PLAYER faction, so the marker must
        // beat faction standing here.
        KenshiMobBase raider = mob(helper, 4, 1, 4, FactionId.PLAYER);
        // A random owner UUID is enough for the fighter to count as owned by a player; no real
        // player is needed.
        raider.setOwnerUUID(java.util.UUID.randomUUID()); // боец игрока
        raider.siege().siegeTarget(CITY_A);

        assertHostile(helper, guard, raider,
                "город не замечает штурмующий его отряд игрока — репутация "
                        + "перебила осаду");
        helper.m_177412_();
    }

    // ─── Метка не переживает сейв ─────────────────────────────────────

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void siegeMarkerDoesNotSurviveSave(GameTestHelper helper) {
        KenshiMobBase attacker = besieger(helper, 2, 2, CITY_A);
        // Confirms the marker is set before saving, so a null after reload cannot mean it was
        // never set.
        helper.m_246336_(CITY_A.equals(attacker.siege().siegeTarget()),
                "ПРЕДУСЛОВИЕ: метка обязана стоять");

        CompoundTag tag = new CompoundTag();
        // The attacker's state is written into an empty CompoundTag.
        attacker.m_20223_(tag);

        // The reloaded fighter is built fresh without a marker, so a non-null value after m_20258_
        // could only come from the saved tag.
        KenshiMobBase reloaded = mob(helper, 5, 1, 5, FactionId.HOLY_NATION);
        reloaded.m_20258_(tag);

        helper.m_246336_(reloaded.siege().siegeTarget() == null,
                "осадная метка пережила сейв — боец останется врагом города навсегда");
        helper.m_177412_();
    }

    // ─── Разграбление отделимо от защиты ──────────────────────────────

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void lootFocusBlocksOnlyProactiveTarget(GameTestHelper helper) {
        // Looter and victim have different factions, so the only thing blocking the first target
        // should be loot focus.
        KenshiMobBase looter = mob(helper, 2, 1, 2, FactionId.DUST_BANDITS);
        KenshiMobBase victim = mob(helper, 4, 1, 4, FactionId.HOLY_NATION);

        looter.siege().lootFocus(true); // в разгар разграбления

        // Проактивная аггро-цель на дальней живой цели — НЕ берётся.
        looter.m_6710_(victim);
        helper.m_246336_(looter.m_5448_() == null,
                "с включённым грабежом боец всё равно отвлёкся на дальнюю цель");

        // А вот обидчика, который ударил первым, цель принимает.
        looter.m_6703_(victim);
        // Recording the victim as the one who struck first must come before the target call; with
        // loot focus on, that order decides whether the target is accepted.
        looter.m_6710_(victim);
        helper.m_246336_(looter.m_5448_() == victim,
                "грабёж заблокировал САМОЗАЩИТУ — бойца можно безнаказанно резать");
        helper.m_177412_();
    }

    // ─── Осадный штаб ─────────────────────────────────────────────────

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void bombardmentIsShortestForPlayerRaid(GameTestHelper helper) {
        BlockPos center = new BlockPos(0, 64, 0);

        // All three operations share the centre and the 60, so any difference in bombardment
        // length comes only from ownerPlayer and scripted.
        SiegeDirector.Operation npcSiege = new SiegeDirector.Operation(center, 60);
        SiegeDirector.Operation playerRaid = new SiegeDirector.Operation(center, 60);
        playerRaid.ownerPlayer = UUID.randomUUID(); // синтетическая — рейд игрока
        SiegeDirector.Operation scripted =
                new SiegeDirector.Operation(center, 60);
        // With scripted set, this operation is expected to bombard at least as long as an ordinary
        // NPC siege.
        scripted.scripted = true;

        long npc = SiegeDirector.bombardTicksFor(npcSiege);
        long player = SiegeDirector.bombardTicksFor(playerRaid);
        long hub = SiegeDirector.bombardTicksFor(scripted);

        // Рейд игрока обстреливает короче всех, сценарная осада — дольше всех.
        helper.m_246336_(player < npc,
                "рейд игрока обстреливает не короче осады НПС: "
                        + player + " против " + npc);
        helper.m_246336_(npc <= hub,
                "обычная осада тянется дольше сценарной: "
                        + npc + " против " + hub);
        // Upper bound of 20 * 60 = 1200 ticks for a player raid.
        helper.m_246336_(player <= 20 * 60,
                "игрок ждёт штурма дольше игрового часа: " + player);
        helper.m_177412_();
    }

    // ─── Тревога и дисциплина ─────────────────────────────────────────

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void sackCountsAsAssaultDiscipline(GameTestHelper helper) {
        // Expected split: ASSAULT and SACK count as assaulting; BOMBARD, ENCAMP and RETREAT do
        // not.
        helper.m_246336_(SiegePhase.ASSAULT.assaulting(), "штурм перестал быть штурмом");
        helper.m_246336_(SiegePhase.SACK.assaulting(), "грабёж выпал из штурмовой дисциплины");
        helper.m_277053_(SiegePhase.BOMBARD.assaulting(), "обстрел засчитан как штурм");
        helper.m_277053_(SiegePhase.ENCAMP.assaulting(), "лагерь засчитан как штурм");
        helper.m_277053_(SiegePhase.RETREAT.assaulting(), "отступление засчитано как штурм");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void alarmFollowsOperationAndEndsOnRetreat(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(2, 1, 2));
        // Per-level data that the tests below change directly, without going through
        // SiegeDirector.
        SiegeData data = SiegeData.get(level);

        SiegeDirector.Operation op =
                new SiegeDirector.Operation(center, 60);
        // The operation is tagged with this level's dimension, the same level passed to the
        // queries.
        op.dimension = level.m_46472_();
        op.phase = SiegePhase.BOMBARD;
        // Adding the operation to the shared list makes it visible to every query on this level
        // until it is removed.
        data.operations.add(op);
        try {
            // The query point equals the operation centre, so the distance is zero and well within
            // the radius of 160.
            helper.m_246336_(
                    SiegeDirector.isUnderSiege(level, center, 160),
                    "город не считает себя осаждённым при живой операции — "
                            + "тревоги не будет");
            // Обстрел — ещё не штурм.
            helper.m_277053_(
                    SiegeDirector.isAssault(level, center, 160),
                    "обстрел засчитан как штурм — город поднимет ополчение "
                            + "раньше времени");

            // А вот штурм — реальная причина собрать ополчение.
            op.phase = SiegePhase.ASSAULT;
            // The same operation object is changed in place; only its phase decides isAssault.
            helper.m_246336_(
                    SiegeDirector.isAssault(level, center, 160),
                    "штурм идёт, а город об этом не знает");

            // Армия ушла — тревога обязана сняться, иначе гарнизон будет
            // вечно вооружённым.
            op.phase = SiegePhase.RETREAT;
            // The operation is still in the list, yet RETREAT must make isUnderSiege false.
            helper.m_277053_(
                    SiegeDirector.isUnderSiege(level, center, 160),
                    "армия отступает, а город всё ещё в тревоге — гарнизон "
                            + "так и простоит на постах");
        } finally {
            // Removing the operation in finally keeps a failed assertion from leaving a live siege
            // in SiegeData for later tests on this level.
            data.operations.remove(op);
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void shelterOrderIsPickedUpByTheGoal(GameTestHelper helper) {
        // Приказ спрятаться должен подхватываться осадным голом,
        // иначе никто никого не прячет.
        KenshiMobBase citizen = mob(helper, 2, 1, 2, FactionId.HOLY_NATION);
        // The goal is built directly on the citizen and polled by hand through m_8036_, without a
        // goal selector.
        SiegeCrewGoal goal = new SiegeCrewGoal(citizen);

        // With no hold position set, the goal must refuse to start.
        helper.m_277053_(goal.m_8036_(),
                "ПРЕДУСЛОВИЕ: без приказа осадный гол браться не должен");

        // Setting a hold position is the shelter order; the next poll must now accept it.
        citizen.siege().holdPos(helper.m_177449_(new BlockPos(6, 1, 6)));

        helper.m_246336_(goal.m_8036_(),
                "житель получил укрытие, но вести его туда некому — "
                        + "тревога вспыхнула впустую");
        helper.m_177412_();
    }
}
