/*
 * Game tests for settlement law. rig sets the PvP mode, makes it day, activates a settlement with
 * a garrison guard and places a fake-player stranger nearby. law enacts one statute from a
 * template into the settlement's code. Each test commits a deed (theft, vandalism, trespass), then
 * checks the case in LawBook, wanted status in CrimeData or the guard's disposition. cleanup
 * undoes the saved data and resets the PvP mode, so it must run with the same Rig and statutes
 * after the checks.
 */
package com.alvidor.gametest;

import com.alvidor.crime.CrimeData;
import com.alvidor.crime.CrimeHandler;
import com.alvidor.crime.LawAuthority;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.DispositionResolver;
import com.alvidor.entity.npc.NpcDisposition;
import com.alvidor.law.Deed;
import com.alvidor.law.LawBook;
import com.alvidor.law.LawCodes;
import com.alvidor.law.LawCourt;
import com.alvidor.law.LawTemplates;
import com.alvidor.law.LawWitnesses;
import com.alvidor.law.Statute;
import com.alvidor.polity.PolityRef;
import com.alvidor.pvp.PvpConfig;
import com.alvidor.squad.Squad;
import com.alvidor.territory.SettlementGuardDirector;
import com.alvidor.territory.TerritoryData;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class LawBaseGameTest {

    private static final String PLATFORM = "gametest_platform";
    /** Высота, на которой в тесте ставятся маяк, чужак и стена. */
    private static final int FLOOR = 2;

    /**
     * Bundles the handles that the tests and cleanup need to reach the same settlement, guard and
     * stranger.
     */
    record Rig(UUID owner, Squad squad, KenshiMobBase guard, ServerPlayer stranger,
               LawAuthority law) {}

    /** Поселение под закон: день, маяк с гарнизоном, рядом чужак-фейк. */
    static Rig rig(GameTestHelper h, PvpConfig.Mode pvp) {
        // Sets a global PvP mode for the test; cleanup resets it by passing null with the same two
        // numbers.
        PvpConfig.setForTest(pvp, 120, 10);
        ServerLevel level = h.m_177100_();
        // день
        level.m_8615_(6000L);
        // A fresh owner per test keeps the settlement's law code and crimes separate from other
        // runs.
        UUID owner = UUID.randomUUID();
        // The settlement anchor sits at relative (4, FLOOR, 4), the same column the guard is
        // placed at.
        TerritoryData.get(level).activate(owner, h.m_177449_(new BlockPos(4, FLOOR, 4)));
        Squad squad = SettlementJailGameTest.guardSquad(level, owner, "lawbase");
        KenshiMobBase guard = SettlementJailGameTest.garrisonGuard(h, owner, squad, 4, 4);

        // The stranger is a FakePlayer added to the level, so no client connection is needed.
        ServerPlayer stranger = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "lawbase_stranger"));
        level.m_8834_(stranger);
        // Two blocks east of the anchor, inside the settlement.
        BlockPos s = h.m_177449_(new BlockPos(6, FLOOR, 4));
        stranger.m_6027_(s.m_123341_() + 0.5, s.m_123342_(), s.m_123343_() + 0.5);
        stranger.m_143403_(GameType.SURVIVAL);
        // The authority built here keys every crime, case and wanted lookup in these tests.
        return new Rig(owner, squad, guard, stranger, LawAuthority.atSettlement(level, owner));
    }

    /** Статья из шаблона в свод поселения, принятая сутки назад. */
    static Statute law(GameTestHelper h, Rig r, LawTemplates t) {
        ServerLevel level = h.m_177100_();
        // Statute text keys are built by prefixing "alvidor.law." to each key the template asks
        // for.
        Statute st = t.create(k -> "alvidor.law." + k);
        // put returns null on success; any other value fails the test. The enactment time is 24000
        // ticks back, so at game time 30000 it is 6000.
        h.m_246336_(LawCodes.get(level).put(r.owner(), st, level.m_46467_() - 24000L) == null,
                "шаблон " + t + " не прошёл проверку статьи");
        return st;
    }

    /**
     * With no statutes passed, as in the no-statute test, only the stranger, beacon and PvP state
     * are reset.
     */
    static void cleanup(GameTestHelper h, Rig r, Statute... laws) {
        ServerLevel level = h.m_177100_();
        // убрать статьи теста из свода
        for (Statute st : laws) LawCodes.get(level).remove(r.owner(), st.id);
        // Clears the stranger's cases and pardons them before the fake player is discarded, since
        // both are keyed by its UUID.
        LawBook.get(level).clear(r.stranger.m_20148_());
        CrimeData.get(level).pardon(r.stranger.m_20148_(), r.law);
        SettlementJailGameTest.releaseBeacon(level, r.owner, r.squad.getId());
        level.m_143261_(r.stranger, Entity.RemovalReason.DISCARDED);
        PvpConfig.setForTest(null, 120, 10);
    }

    /** Дело чужака по статье в этом поселении. */
    private static LawBook.Case caseOf(ServerLevel level, Rig r, Statute st) {
        // Finds the case by stranger UUID, the polity key of this settlement's authority and the
        // statute id; null when none exists.
        return LawBook.get(level).find(r.stranger.m_20148_(), PolityRef.of(r.law).key(), st.id);
    }

    /** Срок дела истекает сейчас, и суд разбирает просроченные дела. */
    private static void expireCase(ServerLevel level, Rig r, Statute st) {
        LawBook.Case c = caseOf(level, r, st);
        // Setting the due time to the current game time makes the court treat the case as due;
        // with no case the court still ticks.
        if (c != null) c.dueAt = level.m_46467_();
        LawCourt.tickDue(level);
    }

    /** Кража чужака в поселении. */
    private static void steal(ServerLevel level, Rig r) {
        // Records theft at place "settlement:<owner>" with label "lawbase" under this settlement's
        // authority.
        CrimeHandler.registerCrime(level, r.stranger, "settlement:" + r.owner, "lawbase",
                r.law, Deed.STEAL);
    }

    /** Разыскивается ли чужак властью поселения. */
    static boolean wanted(ServerLevel level, Rig r) {
        // Same CrimeData class as the import, written with its full name.
        return com.alvidor.crime.CrimeData.get(level).isWantedBy(r.stranger.m_20148_(), r.law);
    }

    /** Кража даёт штраф; неуплата в срок — розыск, и стражник берёт вора в цель. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void lawbaseTheftFineThenCageTurnsGarrison(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        Rig r = rig(h, PvpConfig.Mode.OPEN);
        Statute st = law(h, r, LawTemplates.THEFT);

        steal(level, r);
        int debt = LawBook.get(level).owed(r.stranger.m_20148_(), PolityRef.of(r.law));
        // The THEFT template is expected to create a fine of 150.
        h.m_246336_(debt == 150, "кража не дала штраф 150, долг " + debt);
        // Before the case expires the guard must not yet be hostile.
        h.m_246336_(DispositionResolver.resolve(r.guard, r.stranger) != NpcDisposition.HOSTILE,
                "за неоплаченный, но ещё не просроченный штраф гарнизон уже враждебен");

        // Expiry must turn the unpaid fine into a wanted status and hostility.
        expireCase(level, r, st);
        h.m_246336_(wanted(level, r), "неуплата штрафа не дала розыск");
        h.m_246336_(DispositionResolver.resolve(r.guard, r.stranger) == NpcDisposition.HOSTILE,
                "разыскиваемый вор не враг гарнизону");

        // стража поселения выбирает цели
        SettlementGuardDirector.tick(level);
        // ждём, пока стражник возьмёт вора в цель
        h.m_177361_(() -> {
            // Checked each tick until it passes or the 100-tick limit runs out; cleanup and
            // success follow only after the guard targets the stranger.
            h.m_246336_(r.guard.m_5448_() == r.stranger, "стражник не взял вора в цель: цель "
                    + r.guard.m_5448_());
            cleanup(h, r, st);
        });
    }

    /** Порча блока у маяка на глазах у стражника заводит дело. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void lawbaseVandalismOnBeaconIsSeen(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        Rig r = rig(h, PvpConfig.Mode.OPEN);
        Statute st = law(h, r, LawTemplates.VANDALISM);
        // Two blocks south of the stranger and two from the anchor diagonally.
        BlockPos wall = h.m_177449_(new BlockPos(6, FLOOR, 6));
        level.m_46597_(wall, Blocks.f_50705_.m_49966_());

        // блок ломается через событие Forge, стражник смотрит на чужака
        MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, wall,
                level.m_8055_(wall), r.stranger));
        // The guard is set to look at the stranger before the witness pass, so the witness check
        // runs with the guard facing the stranger.
        r.guard.m_21563_().m_148051_(r.stranger);
        LawWitnesses.tick(level);

        LawBook.Case c = caseOf(level, r, st);
        // The VANDALISM template is expected to create a debt of 100.
        h.m_246336_(c != null && c.debt == 100, "порча на маяке на глазах у стражника не дала дела: "
                + (c == null ? "дела нет" : c.stage + " " + c.debt));

        cleanup(h, r, st);
        h.m_177412_();
    }

    /** Вход на землю даёт требование уйти; не ушёл в срок — розыск. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void lawbaseTrespassExpelThenCage(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        Rig r = rig(h, PvpConfig.Mode.OPEN);
        Statute st = law(h, r, LawTemplates.TRESPASS);

        // снять метку KenshiLawLand и сразу проверить свидетелей
        r.stranger.getPersistentData().m_128473_("KenshiLawLand");
        // Runs the witness check for this one player immediately instead of waiting for a
        // LawWitnesses tick.
        LawWitnesses.observeNow(level, r.stranger);
        LawBook.Case c = caseOf(level, r, st);
        // Trespass must open the case at stage FIX, the demand to leave, not as a fine.
        h.m_246336_(c != null && c.stage == LawBook.Stage.FIX,
                "вход не дал требования уйти: " + (c == null ? "дела нет" : c.stage));

        expireCase(level, r, st);
        // The stranger never moves, so expiry alone must produce the wanted status.
        h.m_246336_(wanted(level, r), "не ушёл за срок — а розыска нет");
        cleanup(h, r, st);
        h.m_177412_();
    }

    /** Без статьи кража не даёт ни дела, ни розыска. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void lawbaseNoStatuteNoCrime(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        Rig r = rig(h, PvpConfig.Mode.OPEN); // код пуст: ни одной статьи

        steal(level, r);
        // No case of any kind may exist for the stranger.
        h.m_246336_(LawBook.get(level).of(r.stranger.m_20148_()).isEmpty(), "без статьи заведено дело");
        h.m_246336_(!CrimeData.get(level).isWantedAnywhere(r.stranger.m_20148_()),
                "без статьи розыск");
        cleanup(h, r);
        h.m_177412_();
    }

    /** При выключенном PvP просрочка штрафа не даёт розыска, но долг остаётся. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void lawbasePvpOffNoForce(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        // Same theft and expiry as the first test, but with PvP OFF.
        Rig r = rig(h, PvpConfig.Mode.OFF);
        Statute st = law(h, r, LawTemplates.THEFT);
        steal(level, r);
        expireCase(level, r, st);
        h.m_246336_(!wanted(level, r), "при выключенном PvP закон игрока дал розыск");
        // The debt must survive expiry even though no wanted status is given.
        h.m_246336_(LawBook.get(level).owed(r.stranger.m_20148_(), PolityRef.of(r.law)) > 0,
                "при выключенном PvP пропал долг");
        cleanup(h, r, st);
        h.m_177412_();
    }
}
