package com.alvidor.gametest;

import com.alvidor.block.CityBeaconBlock;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.StandardBlock;
import com.alvidor.block.StandardBlockEntity;
import com.alvidor.city.CityCapture;
import com.alvidor.city.Slaughter;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.entity.siege.CityDefenseData;
import com.alvidor.entity.siege.SiegeDirector;
import com.alvidor.entity.siege.SiegePhase;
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
 * Сквозные проверки захвата города: передача владения вместе с жителями и знаменем,
 * окно захвата после слома гарнизона, аванпосты, сброс записей обороны и
 * неподвижность маяка.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class CityCaptureGameTest {

    /**
     * Name of the structure template that every test in this class builds on.
     */
    private static final String PLATFORM = "gametest_platform";

    /**
     * Полная передача города. {@link CityCapture#transfer} должен сменить владение,
     * закрыть окно захвата, перевести приписанных жителей и перекрасить знамя в городе
     * под нового хозяина.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void npcCaptureRunsTheWholeHandover(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos at = h.m_177449_(new BlockPos(2, 1, 2));
        // The current game time goes into the name, so each run gets its own city key. Ownership,
        // reserves and defense records are fetched per level, so a fixed name would let runs
        // collide.
        CitySites.City city = new CitySites.City("GT_Capture_" + level.m_46467_(),
                at.m_123341_(), at.m_123343_(), at.m_123342_(), 12, 1, true, WorldFaction.HOLY_NATION);
        String cityKey = PatrolSim.key(city);

        CityOwnership own = CityOwnership.get(level);
        KenshiMobBase resident = KenshiEntities.HUMAN.get().m_20615_(level);
        h.m_246336_(resident != null, "не удалось создать жителя");
        resident.m_7678_(at.m_123341_() + 1.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0F, 0.0F);
        resident.m_6518_(level, level.m_6436_(at), MobSpawnType.COMMAND, null, null);
        // The resident starts with no faction, so the later check proves that transfer reassigned
        // it and that it did not simply start out as the new owner's.
        resident.setFactionId(FactionId.NONE);
        // The resident is tied to the city only through the guard home key. This link is what
        // transfer must follow to find it.
        resident.brain().setGuardHome(cityKey);
        resident.brain().setGuardSlot(5);
        level.m_7967_(resident);

        BlockPos banner = h.m_177449_(new BlockPos(3, 2, 3));
        level.m_7731_(banner, KenshiBlocks.STANDARD.get().m_49966_(), 3);
        if (!(level.m_7702_(banner) instanceof StandardBlockEntity flag)) {
            h.m_177284_("знамя не встало");
            return;
        }
        // The banner starts under the old owner with no holder. The later check needs both the
        // faction and the holder to change.
        flag.setOwner(FactionId.HOLY_NATION, null);

        // The window is opened before the transfer so the test can confirm that transfer closes
        // it.
        own.openVulnerability(cityKey, WorldFaction.SHEK_KINGDOM, null, level.m_46467_());
        try {
            CityCapture.transfer(level, city, CityOwnership.Holder.of(WorldFaction.SHEK_KINGDOM));

            // Владение города перешло к новой фракции.
            if (CityOwnership.currentFaction(level, city) != WorldFaction.SHEK_KINGDOM)
                h.m_177284_("владение не перешло");
            // После взятия окно захвата закрыто.
            if (own.vulnerabilityOf(cityKey, level.m_46467_()) != null)
                h.m_177284_("окно захвата осталось открытым после взятия");
            // Приписанный к городу житель переходит к новому хозяину.
            if (resident.getFactionId() != FactionId.SHEK_KINGDOM)
                h.m_177284_("житель остался " + resident.getFactionId() + " при новом хозяине");
            // Знамя в городе принадлежит новой фракции и не закреплено за игроком.
            if (!(level.m_7702_(banner) instanceof StandardBlockEntity f)
                    || f.faction() != FactionId.SHEK_KINGDOM || f.holder() != null)
                h.m_177284_("знамя в городе не перекрашено новому хозяину");
            h.m_177412_();
        } finally {
            // Cleanup runs even when an assertion fails, so no ownership or stray resident is left
            // in the level for later tests.
            own.release(cityKey);
            resident.m_146870_();
        }
    }

    /**
     * Игрок штурмует город с намерением захвата: после слома гарнизона армия остаётся
     * у города, открывается окно захвата, и знамя игрока принимается.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void playerCaptureSiegeOpensWindowForFlag(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos at = h.m_177449_(new BlockPos(2, 1, 2));
        CitySites.City city = new CitySites.City("GT_Hold_" + level.m_46467_(),
                at.m_123341_(), at.m_123343_(), at.m_123342_(), 12, 1, true, WorldFaction.HOLY_NATION);
        String cityKey = PatrolSim.key(city);
        CityOwnership own = CityOwnership.get(level);

        java.util.UUID player = java.util.UUID.randomUUID();
        // This creates the garrison reserve, so the guard count read later is the reserve's real
        // figure rather than an absent one.
        PatrolSim.get(level).reserve(city); // заводит резерв гарнизона города
        SiegeDirector.Operation op = new SiegeDirector.Operation(at, 12);
        op.dimension = level.m_46472_();
        op.faction = FactionId.PLAYER;
        op.ownerPlayer = player;
        op.captureIntent = true;
        op.phase = SiegePhase.ASSAULT;

        try {
            long now = level.m_46467_();
            boolean wipe = SiegeDirector.onGarrisonBroken(level, op, city, true, now);
            // При намерении захвата армия остаётся у города и ждёт знамени.
            if (!wipe)
                h.m_177284_("армия за городом ушла грабить вместо того, чтобы ждать знамя");
            // Слом гарнизона открывает окно захвата.
            if (own.vulnerabilityOf(cityKey, now) == null)
                h.m_177284_("гарнизон сломан, а окно захвата не открыто — знамя не встанет");

            // Знамя принимается, даже если в резерве ещё числится стража.
            int guard = PatrolSim.get(level).reserve(city).guard;
            // The live guard count is passed on purpose. The claim must succeed even while the
            // reserve still lists guards.
            if (!own.mayClaim(cityKey, WorldFaction.PLAYER_HELD, player, now, guard))
                h.m_177284_("знамя сломавшего не принимается: в резерве ещё " + guard + " стражи");
            h.m_177412_();
        } finally {
            // The window is closed and the ownership released separately, since this test opened
            // the window directly.
            own.closeVulnerability(cityKey);
            own.release(cityKey);
        }
    }

    /**
     * Аванпост следует за своим городом: собственного окна захвата у него нет, сам по
     * себе он хозяина не меняет, а при взятии родительского города переходит вместе с ним.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void outpostFollowsItsCity(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos at = h.m_177449_(new BlockPos(2, 1, 2));
        long now = level.m_46467_();
        // Аванпост ставится далеко от родителя, чтобы их участки не пересекались.
        CitySites.City parent = new CitySites.City("GT_Parent_" + now,
                at.m_123341_(), at.m_123343_(), at.m_123342_(), 12, 1, true, WorldFaction.HOLY_NATION);
        // The x offset is at least 5000 and varies by run. For example, at game time 123456 it is
        // 5000 + 23456 = 28456 blocks, so the outpost area never overlaps the parent's.
        CitySites.City outpost = new CitySites.City("GT_Outpost_" + now,
                at.m_123341_() + 5000 + (int) (now % 100000), at.m_123343_(), at.m_123342_(), 8, 1, false,
                WorldFaction.HOLY_NATION);
        String parentKey = PatrolSim.key(parent);
        String outpostKey = PatrolSim.key(outpost);

        CityOwnership own = CityOwnership.get(level);
        PatrolSim sim = PatrolSim.get(level);
        sim.reserve(parent);
        // This link to the parent key is the only thing that makes the outpost follow its city.
        sim.reserve(outpost).parentCityKey = parentKey;

        try {
            // У аванпоста нет собственного окна захвата.
            if (CityCapture.openWindow(level, outpost, WorldFaction.SHEK_KINGDOM, null)
                    || own.vulnerabilityOf(outpostKey, level.m_46467_()) != null)
                h.m_177284_("у аванпоста открылось собственное окно захвата");

            // Передача самого аванпоста не делает его чьим-то владением.
            CityCapture.transfer(level, outpost, CityOwnership.Holder.of(WorldFaction.SHEK_KINGDOM));
            if (CityOwnership.holderOfKey(level, outpostKey) != null)
                h.m_177284_("аванпост сменил хозяина сам по себе");

            // The outpost is given to a player before the parent is taken. This way the parent's
            // transfer is shown to override an existing holder, not just fill an empty slot.
            own.captureByPlayer(outpostKey, java.util.UUID.randomUUID());

            // Взятие родительского города забирает и аванпост.
            CityCapture.transfer(level, parent, CityOwnership.Holder.of(WorldFaction.SHEK_KINGDOM));
            if (CityOwnership.currentFaction(level, outpost) != WorldFaction.SHEK_KINGDOM)
                h.m_177284_("город взят, а аванпост остался за " + CityOwnership.currentFaction(level, outpost));
            h.m_177412_();
        } finally {
            own.release(parentKey);
            own.release(outpostKey);
        }
    }

    /**
     * Порог бегства защитников: при 20% оставшихся они ещё держатся, при 10% — бегут.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 20)
    public static void defendersHoldUntilFifteenPercent(GameTestHelper h) {
        // Of 20 defenders, 4 left is 20% and must not break.
        if (Slaughter.broken(4, 20)) h.m_177284_("20% защитников уже бегут");
        // Of 20 defenders, 2 left is 10% and must break. The break point therefore lies above 2
        // and at or below 4 survivors.
        if (!Slaughter.broken(2, 20)) h.m_177284_("10% защитников всё ещё держатся");
        h.m_177412_();
    }

    /**
     * Город, сменивший хозяина, можно сломать снова: записи о бегстве, пике гарнизона
     * и резне прежней власти сбрасываются, а время последней резни сохраняется.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void recapturedCityCanBeBrokenAgain(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos at = h.m_177449_(new BlockPos(2, 1, 2));
        CitySites.City city = new CitySites.City("GT_Recapture_" + level.m_46467_(),
                at.m_123341_(), at.m_123343_(), at.m_123342_(), 12, 1, true, WorldFaction.HOLY_NATION);
        String key = PatrolSim.key(city);
        CityOwnership own = CityOwnership.get(level);
        CityDefenseData dd = CityDefenseData.get(level);
        java.util.UUID prior = java.util.UUID.randomUUID();

        try {
            // Прежняя история города: гарнизон бежал после резни.
            CityDefenseData.Rec rec = dd.rec(key);
            // These values seed the old regime's history with nonzero values, so a reset is
            // visible.
            rec.routed = true;
            rec.garrisonPeak = 20;
            rec.slaughterBy = prior;
            rec.slaughterKills = 17;
            rec.lastSlaughter = level.m_46467_();

            // The city passes first to the player recorded as the slaughterer and then to a
            // faction. The reset is checked after ownership has left the slaughterer's hands.
            CityCapture.transfer(level, city, CityOwnership.Holder.ofPlayer(prior));
            CityCapture.transfer(level, city, CityOwnership.Holder.of(WorldFaction.SHEK_KINGDOM));

            // The record is fetched again rather than reusing the old reference. The checks then
            // hold whether transfer resets fields in place or replaces the record.
            rec = dd.rec(key);
            // Флаг бегства не переживает смену хозяина.
            if (rec.routed)
                h.m_177284_("флаг бегства прежней власти пережил смену хозяина — новая резня не откроет окно");
            // Пик гарнизона прежней власти сброшен.
            if (rec.garrisonPeak != 0)
                h.m_177284_("пик гарнизона прежней власти остался: " + rec.garrisonPeak);
            // A kept slaughterer id would credit the new regime's city to the previous owner.
            if (rec.slaughterBy != null) h.m_177284_("резня записана на прежнего хозяина");
            // Время последней резни сохраняется, чтобы город не заселялся сразу.
            if (rec.lastSlaughter == 0L)
                h.m_177284_("траур жителей сброшен — город начнёт заселяться сразу после резни");
            h.m_177412_();
        } finally {
            own.release(key);
        }
    }

    /**
     * Город без резерва стражи и без живых стражников считается беззащитным, и знамя
     * открывшего окно принимается.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void undefendedCityIsOpenForFlag(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos at = h.m_177449_(new BlockPos(2, 1, 2));
        CitySites.City city = new CitySites.City("GT_Empty_" + level.m_46467_(),
                at.m_123341_(), at.m_123343_(), at.m_123342_(), 12, 1, true, WorldFaction.HOLY_NATION);
        String cityKey = PatrolSim.key(city);
        CityOwnership own = CityOwnership.get(level);
        // This object is kept because the test later sets its guard count directly and expects
        // undefended to see the change.
        PatrolSim.CityReserve reserve = PatrolSim.get(level).reserve(city);
        KenshiMobBase sentry = null;

        try {
            if (CityCapture.undefended(level, city))
                h.m_177284_("город с полным резервом стражи посчитан беззащитным");

            CityCapture.transfer(level, city, CityOwnership.Holder.of(WorldFaction.SHEK_KINGDOM));
            // The reserve is emptied only after the first check, so the same city is tested both
            // full and empty.
            reserve.guard = 0; // резерв стражи опустел
            if (!CityCapture.undefended(level, city))
                h.m_177284_("пустой город не открыт для знамени");

            // Живой стражник, приписанный к городу, делает его защищённым.
            sentry = KenshiEntities.HUMAN.get().m_20615_(level);
            h.m_246336_(sentry != null, "не удалось создать стражника");
            sentry.m_7678_(at.m_123341_() + 1.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0F, 0.0F);
            sentry.m_6518_(level, level.m_6436_(at), MobSpawnType.COMMAND, null, null);
            // Only the guard home key links the sentry to the city. Without it the sentry would
            // not count as a defender.
            sentry.brain().setGuardHome(cityKey);
            sentry.brain().setGuardSlot(5);
            level.m_7967_(sentry);
            if (CityCapture.undefended(level, city))
                h.m_177284_("город со стражником на ногах посчитан беззащитным");
            // The sentry is removed and the variable cleared, so the city is undefended again for
            // the claim below. The cleanup block then does not remove the sentry a second time.
            sentry.m_146870_();
            sentry = null;

            java.util.UUID intruder = java.util.UUID.randomUUID();
            CityCapture.openWindow(level, city, WorldFaction.PLAYER_HELD, intruder);
            // The claim uses the reserve's guard count, which is now zero, matching the empty city
            // the window was opened on.
            if (!own.mayClaim(cityKey, WorldFaction.PLAYER_HELD, intruder, level.m_46467_(), reserve.guard))
                h.m_177284_("окно на пустой город открыто, а знамя воткнувшего не принимается");
            h.m_177412_();
        } finally {
            if (sentry != null) sentry.m_146870_();
            own.closeVulnerability(cityKey);
            own.release(cityKey);
        }
    }

    /**
     * Маяк города не сдвигается поршнем.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 20)
    public static void beaconDoesNotMoveWithPistons(GameTestHelper h) {
        BlockState beacon = KenshiBlocks.CITY_BEACON.get().m_49966_();
        // BLOCK means a piston can neither push nor pull the block, so the beacon stays where it
        // was placed.
        if (beacon.m_60811_() != PushReaction.BLOCK)
            h.m_177284_("маяк двигается поршнем — территорию сносят одним нажатием рычага");
        h.m_177412_();
    }
}
