/*
 * Game tests for city capture. Five of the seven tests build a CitySites.City at the structure's
 * corner, take its Settlement key, and attach residents, a standard, defense records or a capture
 * window to that key. They then call CityCapture.transfer or openWindow and read the results back
 * from CityOwnership, the mobs and the other per-level stores. Each of these five tests releases
 * its key in a finally block, because ownership is stored per level under that key. The other two
 * tests use fixed inputs: Slaughter.broken on fixed head counts, and the city beacon's push
 * reaction.
 */
package com.alvidor.gametest;

import com.alvidor.alife.Settlement;
import com.alvidor.alife.WorldSim;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.StandardBlockEntity;
import com.alvidor.city.CityCapture;
import com.alvidor.city.Slaughter;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.siege.CityDefenseData;
import com.alvidor.factions.FactionId;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Тесты захвата города: смена владельца, выселение не-людей, переход аванпостов вместе
 * с городом, порог бегства защитников, сброс данных резни и неподвижность маяка.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class CityCaptureGameTest {

    /**
     * Template name shared by every test annotation in this class.
     */
    private static final String PLATFORM = "gametest_platform";

    /**
     * NPC взял город без сопротивления: власть сменилась, окно захвата закрыто,
     * житель и знамя перешли к новому хозяину.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void npcCaptureRunsTheWholeHandover(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corner = helper.m_177449_(new BlockPos(2, 1, 2));
        // The world time is appended to the city name, so runs at different times use different
        // names. The corner's coordinates are passed in the constructor's own order, and
        // HOLY_NATION is the faction that holds the city before the capture.
        CitySites.City city = new CitySites.City(
                "GT_Capture_" + level.m_46467_(), corner.m_123341_(), corner.m_123343_(),
                corner.m_123342_(), 12, 1, true, WorldFaction.HOLY_NATION);
        String key = Settlement.key(city);
        CityOwnership own = CityOwnership.get(level);

        // Житель города, шек, без фракции и со слотом охраны в этом городе.
        KenshiMobBase resident = KenshiEntities.SHEK_MALE.get().m_20615_(level);
        // Every later step dereferences the resident, so its creation is asserted first.
        helper.m_246336_(resident != null, "не удалось создать жителя");
        resident.m_7678_(corner.m_123341_() + 1.5, corner.m_123342_(), corner.m_123343_() + 0.5, 0.0F, 0.0F);
        resident.m_6518_(level, level.m_6436_(corner), MobSpawnType.COMMAND, null, null);
        // The resident starts with FactionId.NONE and is tied to the city only through the guard
        // home key. If it ends with SHEK_KINGDOM, only the transfer can have set that.
        resident.setFactionId(FactionId.NONE);
        resident.brain().setGuardHome(key);
        resident.brain().setGuardSlot(5);
        level.m_7967_(resident);

        // Знамя прежней власти
        BlockPos standardPos = helper.m_177449_(new BlockPos(3, 2, 3));
        level.m_7731_(standardPos, KenshiBlocks.STANDARD.get().m_49966_(), 3);
        // Check 4 reads this block entity again after the transfer, so the test stops here if the
        // standard was not placed.
        if (!(level.m_7702_(standardPos) instanceof StandardBlockEntity standard)) {
            helper.m_177284_("знамя не встало");
            return;
        }
        // The standard begins as HOLY_NATION's, with a null holder. Check 4 then needs both a new
        // faction and a holder that is still null.
        standard.setOwner(FactionId.HOLY_NATION, null);
        // A SHEK_KINGDOM window is opened at the current time, so check 2 can only pass if the
        // transfer closes it.
        own.openVulnerability(key, WorldFaction.SHEK_KINGDOM, null, level.m_46467_());

        try {
            // One call to transfer performs the whole handover that the four checks below inspect.
            CityCapture.transfer(level, city, CityOwnership.Holder.of(WorldFaction.SHEK_KINGDOM));

            // 1) власть сменилась
            if (CityOwnership.currentFaction(level, city) != WorldFaction.SHEK_KINGDOM) {
                helper.m_177284_("владение не перешло");
            }
            // 2) окно захвата закрыто
            if (own.vulnerabilityOf(key, level.m_46467_()) != null) {
                helper.m_177284_("окно захвата осталось открытым после взятия");
            }
            // 3) житель перешёл вместе с городом
            if (resident.getFactionId() != FactionId.SHEK_KINGDOM) {
                helper.m_177284_("житель остался " + resident.getFactionId()
                        + " при новом хозяине");
            }
            // 4) знамя в городе перекрашено новому хозяину и ни у кого не в руках
            if (!(level.m_7702_(standardPos) instanceof StandardBlockEntity after)
                    || after.faction() != FactionId.SHEK_KINGDOM || after.holder() != null) {
                helper.m_177284_("знамя в городе не перекрашено новому хозяину");
            }
            helper.m_177412_();
        } finally {
            // The release and the discard run even when a check fails, so neither the ownership
            // entry nor the mob is left behind for other tests.
            own.release(key);
            resident.m_146870_();
        }
    }

    /**
     * Святая Нация при захвате выселяет не-людей: у них сбрасывается {@code guardHome}
     * и они не становятся её подданными. Люди переходят к Нации.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void holyNationCaptureExpelsNonHumans(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corner = helper.m_177449_(new BlockPos(2, 1, 2));
        CitySites.City city = new CitySites.City(
                "GT_HolyTake_" + level.m_46467_(), corner.m_123341_(), corner.m_123343_(),
                corner.m_123342_(), 12, 1, true, WorldFaction.SHEK_KINGDOM);
        String key = Settlement.key(city);
        CityOwnership own = CityOwnership.get(level);

        // Both residents go through spawnResident. They sit at +1.5 and -1.5 on X with guard slots
        // 5 and 6, so the two spawns do not overlap.
        KenshiMobBase shek = spawnResident(helper, level, corner,
                KenshiEntities.SHEK_MALE.get(), key, 5, 1.5);
        KenshiMobBase human = spawnResident(helper, level, corner,
                KenshiEntities.HUMAN.get(), key, 6, -1.5);

        // The window is opened for HOLY_NATION, the same faction the transfer below hands the city
        // to.
        own.openVulnerability(key, WorldFaction.HOLY_NATION, null, level.m_46467_());
        try {
            CityCapture.transfer(level, city, CityOwnership.Holder.of(WorldFaction.HOLY_NATION));

            if (CityOwnership.currentFaction(level, city) != WorldFaction.HOLY_NATION) {
                helper.m_177284_("владение не перешло");
            }
            // не-человек выселен: не подданный Нации и без дома охраны
            if (shek.getFactionId() == FactionId.HOLY_NATION
                    || !shek.brain().guardHome().isEmpty()) {
                helper.m_177284_("шек остался жителем Святой Нации");
            }
            // человек перешёл к Нации
            if (human.getFactionId() != FactionId.HOLY_NATION) {
                helper.m_177284_("человек не стал подданным Нации: " + human.getFactionId());
            }
            helper.m_177412_();
        } finally {
            own.release(key);
            shek.m_146870_();
            human.m_146870_();
        }
    }

    /** Создаёт жителя города без фракции, со слотом охраны и смещением по X. */
    private static KenshiMobBase spawnResident(GameTestHelper helper,
                                               ServerLevel level, BlockPos corner,
                                               EntityType<? extends KenshiMobBase> type, String key,
                                               int slot, double offsetX) {
        // Same setup as the inline resident in the first test. Creation is asserted, the mob is
        // positioned with offsetX from the corner, finalized, given no faction and bound to the
        // key and slot, and then added to the level.
        KenshiMobBase mob = type.m_20615_(level);
        helper.m_246336_(mob != null, "не удалось создать жителя");
        mob.m_7678_(corner.m_123341_() + offsetX, corner.m_123342_(), corner.m_123343_() + 0.5, 0.0F, 0.0F);
        mob.m_6518_(level, level.m_6436_(corner), MobSpawnType.COMMAND, null, null);
        // With the faction reset to NONE, any faction the mob has later comes from the transfer
        // and not from its spawn defaults.
        mob.setFactionId(FactionId.NONE);
        mob.brain().setGuardHome(key);
        mob.brain().setGuardSlot(slot);
        level.m_7967_(mob);
        return mob;
    }

    /**
     * Аванпост не открывает собственное окно захвата и не меняет хозяина сам по себе:
     * он переходит вместе с родительским городом.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void outpostFollowsItsCity(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corner = helper.m_177449_(new BlockPos(2, 1, 2));
        // A single timestamp names both settlements, so the city and its outpost share the same
        // suffix.
        long now = level.m_46467_();
        CitySites.City city = new CitySites.City("GT_Parent_" + now, corner.m_123341_(),
                corner.m_123343_(), corner.m_123342_(), 12, 1, true, WorldFaction.HOLY_NATION);
        // Аванпост ставится далеко от города, со сдвигом от времени мира.
        CitySites.City outpost = new CitySites.City("GT_Outpost_" + now,
                corner.m_123341_() + 5000 + (int) (now % 100_000), corner.m_123343_(),
                corner.m_123342_(), 8, 1, false, WorldFaction.HOLY_NATION);
        String townKey = Settlement.key(city);
        String outKey = Settlement.key(outpost);
        CityOwnership own = CityOwnership.get(level);
        WorldSim sim = WorldSim.get(level);

        // Both settlements are registered in WorldSim. The outpost's parentCityKey is then set to
        // the town key, and that link is the only thing tying the outpost to the city.
        sim.settlement(city);
        sim.settlement(outpost).parentCityKey = townKey;
        try {
            // 1) у аванпоста не открывается своё окно захвата
            if (CityCapture.openWindow(level, outpost, WorldFaction.SHEK_KINGDOM, null)
                    || own.vulnerabilityOf(outKey, level.m_46467_()) != null) {
                helper.m_177284_("у аванпоста открылось собственное окно захвата");
            }

            // Прямая передача аванпоста не должна менять его хозяина.
            CityCapture.transfer(level, outpost, CityOwnership.Holder.of(WorldFaction.SHEK_KINGDOM));
            // A null holder for the outpost key means the direct transfer recorded no owner for
            // it.
            if (CityOwnership.holderOfKey(level, outKey) != null) {
                helper.m_177284_("аванпост сменил хозяина сам по себе");
            }
            // The outpost is given a player holder of its own before the city changes hands. Check
            // 2 then shows that the city's transfer carries the outpost along even though it
            // already has a separate holder.
            own.captureByPlayer(outKey, UUID.randomUUID());
            CityCapture.transfer(level, city, CityOwnership.Holder.of(WorldFaction.SHEK_KINGDOM));

            // 2) переход города увёл и аванпост
            if (CityOwnership.currentFaction(level, outpost) != WorldFaction.SHEK_KINGDOM) {
                helper.m_177284_("город взят, а аванпост остался за "
                        + CityOwnership.currentFaction(level, outpost));
            }
            helper.m_177412_();
        } finally {
            // Both keys are released, since the test wrote ownership entries under the town key
            // and the outpost key.
            own.release(townKey);
            own.release(outKey);
        }
    }

    /**
     * Порог бегства {@link Slaughter#broken}: при 20% оставшихся защитники держатся,
     * при 10% — бегут.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 20)
    public static void defendersHoldUntilFifteenPercent(GameTestHelper helper) {
        // 4 из 20: ещё держатся
        if (Slaughter.broken(4, 20)) {
            // 4 of 20 is 20%, and broken must return false for it.
            helper.m_177284_("20% защитников уже бегут");
        }
        // 2 из 20: бегут
        if (!Slaughter.broken(2, 20)) {
            // 2 of 20 is 10%, and broken must return true for it. The boundary therefore lies
            // above 2 and at or below 4 of 20. The value 3 of 20, which the method name points to,
            // is not checked.
            helper.m_177284_("10% защитников всё ещё держатся");
        }
        // Reached only as the final step, after both threshold checks.
        helper.m_177412_();
    }

    /**
     * После смены хозяина данные о прежней резне сбрасываются, чтобы город можно было
     * сломить снова; время последней резни сохраняется.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void recapturedCityCanBeBrokenAgain(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corner = helper.m_177449_(new BlockPos(2, 1, 2));
        CitySites.City city = new CitySites.City("GT_Recapture_" + level.m_46467_(),
                corner.m_123341_(), corner.m_123343_(), corner.m_123342_(), 12, 1, true, WorldFaction.HOLY_NATION);
        String key = Settlement.key(city);
        CityOwnership own = CityOwnership.get(level);
        CityDefenseData dd = CityDefenseData.get(level);
        // The same UUID is the recorded slaughterer and the first new owner, so the test covers a
        // city taken by the player who broke it.
        UUID leader = UUID.randomUUID();
        try {
            // Искусственное состояние: город уже сломлен резнёй.
            CityDefenseData.Rec rec = dd.rec(key);
            // These fields fake a routed city after a slaughter: a peak of 20 defenders, 17 kills
            // by the leader, and the last slaughter at the current time.
            rec.routed = true;
            rec.garrisonPeak = 20;
            rec.slaughterBy = leader;
            rec.slaughterKills = 17;
            rec.lastSlaughter = level.m_46467_();

            // Ownership changes twice, first to the player and then to SHEK_KINGDOM. The checks
            // read the state after the second transfer.
            CityCapture.transfer(level, city, CityOwnership.Holder.ofPlayer(leader));
            CityCapture.transfer(level, city, CityOwnership.Holder.of(WorldFaction.SHEK_KINGDOM));

            // The record is fetched again by key, so the checks hold whether transfer changes the
            // old record or replaces it.
            rec = dd.rec(key);
            if (rec.routed) {
                helper.m_177284_("флаг бегства прежней власти пережил смену хозяина — новая резня не откроет окно");
            }
            if (rec.garrisonPeak != 0) {
                helper.m_177284_("пик гарнизона прежней власти остался: " + rec.garrisonPeak);
            }
            if (rec.slaughterBy != null) {
                helper.m_177284_("резня записана на прежнего хозяина");
            }
            // lastSlaughter is the one field that must survive the changes of owner, unlike the
            // three cleared above.
            if (rec.lastSlaughter == 0) {
                helper.m_177284_("траур жителей сброшен — город начнёт заселяться сразу после резни");
            }
            helper.m_177412_();
        } finally {
            own.release(key);
        }
    }

    /**
     * Город без резерва стражи и без живых стражников беззащитен и принимает знамя;
     * живой стражник это отменяет.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void undefendedCityIsOpenForFlag(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corner = helper.m_177449_(new BlockPos(2, 1, 2));
        CitySites.City city = new CitySites.City("GT_Empty_" + level.m_46467_(),
                corner.m_123341_(), corner.m_123343_(), corner.m_123342_(), 12, 1, true, WorldFaction.HOLY_NATION);
        String key = Settlement.key(city);
        CityOwnership own = CityOwnership.get(level);
        // The Settlement object from WorldSim is kept, so its guard reserve can be emptied
        // directly and later passed to mayClaim.
        Settlement reserve = WorldSim.get(level).settlement(city);
        KenshiMobBase guard = null;
        try {
            // Полный резерв стражи — город защищён.
            if (CityCapture.undefended(level, city)) {
                helper.m_177284_("город с полным резервом стражи посчитан беззащитным");
            }
            // Ownership moves to SHEK_KINGDOM before the reserve is emptied, so the next checks
            // run against a city the Shek hold.
            CityCapture.transfer(level, city, CityOwnership.Holder.of(WorldFaction.SHEK_KINGDOM));
            reserve.guard = 0;
            if (!CityCapture.undefended(level, city)) {
                helper.m_177284_("пустой город не открыт для знамени");
            }

            // Один живой стражник делает город защищённым.
            guard = KenshiEntities.HUMAN.get().m_20615_(level);
            helper.m_246336_(guard != null, "не удалось создать стражника");
            guard.m_7678_(corner.m_123341_() + 1.5, corner.m_123342_(), corner.m_123343_() + 0.5, 0.0F, 0.0F);
            guard.m_6518_(level, level.m_6436_(corner), MobSpawnType.COMMAND, null, null);
            guard.brain().setGuardHome(key);
            guard.brain().setGuardSlot(5);
            level.m_7967_(guard);
            if (CityCapture.undefended(level, city)) {
                helper.m_177284_("город со стражником на ногах посчитан беззащитным");
            }
            // The variable is cleared after the discard, so the finally block does not discard the
            // same guard a second time.
            guard.m_146870_();
            guard = null;

            // Открытое окно на пустой город принимает знамя игрока.
            UUID player = UUID.randomUUID();
            // The window is opened for PLAYER_HELD with a fresh player UUID. mayClaim then gets
            // that same faction and player, the current time, and the reserve, which is now 0.
            CityCapture.openWindow(level, city, WorldFaction.PLAYER_HELD, player);
            if (!own.mayClaim(key, WorldFaction.PLAYER_HELD, player,
                    level.m_46467_(), reserve.guard)) {
                helper.m_177284_("окно на пустой город открыто, а знамя воткнувшего не принимается");
            }
            helper.m_177412_();
        } finally {
            if (guard != null) guard.m_146870_();
            // The window is closed before the ownership entry for the key is released.
            own.closeVulnerability(key);
            own.release(key);
        }
    }

    /** Маяк города не сдвигается поршнями. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 20)
    public static void beaconDoesNotMoveWithPistons(GameTestHelper helper) {
        // Only the block's default state is checked. No piston is placed in the world.
        BlockState state = KenshiBlocks.CITY_BEACON.get().m_49966_();
        // PushReaction.BLOCK means pistons can neither push nor pull the block. Any other reaction
        // fails the test.
        if (state.m_60811_() != PushReaction.BLOCK) {
            helper.m_177284_("маяк двигается поршнем — территорию снесут одним нажатием рычага");
        }
        helper.m_177412_();
    }
}
