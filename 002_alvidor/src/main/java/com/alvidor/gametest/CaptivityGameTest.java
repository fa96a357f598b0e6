/*
 * Game tests for the captivity rules: carrying a captive on the shoulder, caging, enslavement,
 * release, ransom, recruiting, escape from a work camp, and escape debt under the law. Each test
 * builds a Rig: a random land owner, a fake player holder whose UUID is that same owner's, and a
 * cage placed beside a settlement beacon. The test then drives Captivity, the cage block entity
 * and CrimeData directly, and checks the CaptiveBook record after each step. A null result from a
 * Captivity action is read as success and a non-null one as a refusal. Every test tears down
 * through cleanup in finally and calls m_177412_ only after all checks pass.
 */
package com.alvidor.gametest;

import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.captivity.CaptiveBook;
import com.alvidor.captivity.Captivity;
import com.alvidor.captivity.SlaveryToll;
import com.alvidor.carry.CarrySystem;
import com.alvidor.character.KenshiCharacter;
import com.alvidor.crime.CrimeData;
import com.alvidor.crime.CrimeHandler;
import com.alvidor.crime.LawAuthority;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.law.Deed;
import com.alvidor.law.Step;
import com.alvidor.polity.Polity;
import com.alvidor.pvp.PvpConfig;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.territory.TerritoryData;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Плен: перенос на плече, клетка, неволя, выкуп, вербовка, побег и долг побега.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class CaptivityGameTest {

    /**
     * Shared by every test annotation in the class, together with the "captivity" batch name.
     */
    private static final String PLATFORM = "gametest_platform";

    /**
     * The holder is created with the owner's UUID, so it counts as the land owner.
     * Polity.of(level, owner), pf.leaderOf(owner) and the recruit's owner check all resolve to it.
     */
    private record Rig(UUID owner, ServerPlayer holder, BlockPos cage) {}

    private static Rig rig(GameTestHelper h) {
        // A fresh random owner per test keeps territory and treasury entries apart from other
        // tests. cleanup must release this owner again.
        UUID owner = UUID.randomUUID();
        BlockPos cage = SettlementJailGameTest.beaconWithCage(h, owner);
        return new Rig(owner, player(h, owner, "captivity_holder", 2, 2), cage);
    }

    private static ServerPlayer player(GameTestHelper h, UUID id, String name, int x, int z) {
        ServerLevel level = h.m_177100_();
        // The profile id passed in becomes the player's UUID, which is how the rig's holder shares
        // the owner's id.
        ServerPlayer p = new FakePlayer(level, new GameProfile(id, name));
        level.m_8834_(p);
        BlockPos at = h.m_177449_(new BlockPos(x, 2, z));
        // Adding 0.5 to x and z stands the player in the middle of the block at the relative point
        // (x, 2, z).
        p.m_6027_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        return p;
    }

    private static void cleanup(GameTestHelper h, Rig r, ServerPlayer... extra) {
        ServerLevel level = h.m_177100_();
        // The territory the beacon claimed for the owner is released first. The holder and any
        // extra players are then removed as DISCARDED. Extra players must be passed in, since the
        // rig only knows the holder.
        TerritoryData.get(level).releaseOwner(r.owner);
        level.m_143261_(r.holder, Entity.RemovalReason.DISCARDED);
        for (ServerPlayer p : extra) {
            level.m_143261_(p, Entity.RemovalReason.DISCARDED);
        }
        // Puts the PVP mode back to null after tests that set OPEN or CHOICE, so a mode does not
        // carry into the next test in the batch.
        PvpConfig.setForTest(null, 120, 10);
    }

    private static CageBlockEntity cage(GameTestHelper h, Rig r) {
        // The block entity is looked up again on every call instead of being stored. The cast
        // throws ClassCastException if the block at r.cage holds a different block entity.
        return (CageBlockEntity) h.m_177100_().m_7702_(r.cage);
    }

    /** NPC: на плече - «несут», в клетке - «держат», затем неволя и освобождение. */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "captivity", m_177042_ = 100)
    public static void captivityNpcCarriedCagedEnslavedFreed(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        Rig r = rig(h);
        try {
            KenshiMobBase bandit = SettlementJailGameTest.human(h, 3, 3, FactionId.DUST_BANDITS);

            // Lifting alone, before any cage is involved, must create a CARRIED record for the
            // bandit.
            Captivity.onLift(r.holder, bandit);
            CaptiveBook.Rec rec = CaptiveBook.get(level).of(bandit.m_20148_());
            h.m_246336_(rec != null && rec.where == CaptiveBook.Where.CARRIED,
                    "на плече у чужого - не «несут»");

            // Держателем пленника в клетке считается хозяин земли
            h.m_246336_(cage(h, r).imprison(bandit, r.holder), "в клетку не сел");
            rec = CaptiveBook.get(level).of(bandit.m_20148_());
            h.m_246336_(rec != null && rec.where == CaptiveBook.Where.CAGED,
                    "в клетке - не «держат»");
            // The record's holder must belong to the owner's polity. Because the holder player
            // shares the owner's UUID, any other id here means the cage chose its own holder.
            h.m_246336_(Polity.is(level, Polity.of(level, r.owner), rec.holder),
                    "держит не хозяин земли: " + rec.holder);

            // Success is a null result. The record then carries enslaved = true, which is checked
            // on the next line.
            h.m_246336_(Captivity.enslave(r.holder, bandit.m_20148_()) == null,
                    "в неволю не перевёлся");
            h.m_246336_(CaptiveBook.get(level).of(bandit.m_20148_()).enslaved, "не невольник");

            // Истёкший срок клетки невольника не выпускает.
            cage(h, r).npcLock();
            // The cage term ended one tick ago, so an occupied cage after 30 server ticks can
            // only be because of enslavement.
            cage(h, r).setJailUntil(level.m_46467_() - 1);   // срок клетки уже истёк
            // The cage is fetched anew on each of the 30 ticks, which fits well within the 100
            // tick timeout.
            for (int i = 0; i < 30; i++) cage(h, r).serverTick();
            h.m_246336_(cage(h, r).isOccupied(), "невольника выпустил срок клетки");
            // Freeing must clear two places at once: the cage occupant and the CaptiveBook entry.
            // The next check tests both.
            h.m_246336_(Captivity.free(r.holder, bandit.m_20148_()) == null, "отпустить не вышло");
            h.m_246336_(!cage(h, r).isOccupied() && CaptiveBook.get(level).of(bandit.m_20148_()) == null,
                    "отпущенный всё ещё в книге или клетке");
        } finally {
            cleanup(h, r);
        }
        h.m_177412_();
    }

    /**
     * Приговорённый к неволе садится в клетку уже невольником, а не простым пленником.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "captivity", m_177042_ = 100)
    public static void captivityLawSentenceEnslavesOnCaging(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        Rig r = rig(h);
        try {
            // A Step of kind ENSLAVE exposes its kind's available flag. The test stops early if
            // the enslavement rung is still switched off.
            h.m_246336_(new Step(Step.Kind.ENSLAVE, 0, 0,
                            Step.Next.NONE, 24).kind.available,
                    "ступень «Неволя» всё ещё недоступна");

            KenshiMobBase thief = SettlementJailGameTest.human(h, 3, 3, FactionId.DUST_BANDITS);
            // The sentence is recorded against the owner's polity before caging. imprison(thief)
            // is then called without a holder and must still find the sentence and mark the record
            // enslaved.
            Captivity.sentence(level, thief, Polity.of(level, r.owner));
            h.m_246336_(cage(h, r).imprison(thief), "в клетку не сел");
            h.m_246336_(CaptiveBook.get(level).of(thief.m_20148_()).enslaved,
                    "приговорённый к неволе сел как простой пленник");
            // Frees the thief so the cage is empty before the rig is torn down.
            Captivity.free(r.holder, thief.m_20148_());
        } finally {
            cleanup(h, r);
        }
        h.m_177412_();
    }

    /** Выкуп списывается из казны пленника и уходит в казну держателя. */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "captivity", m_177042_ = 100)
    public static void captivityRansomFromTreasuryFreesPlayer(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        Rig r = rig(h);
        ServerPlayer captive = player(h, UUID.randomUUID(), "captivity_captive", 6, 6);
        PlayerFactionData pf = PlayerFactionData.get(level);
        try {
            // The ransom flow runs under OPEN mode. The peaceful case under CHOICE is covered by
            // its own test below.
            PvpConfig.setForTest(PvpConfig.Mode.OPEN, 120, 10);
            h.m_246336_(cage(h, r).imprison(captive, r.holder), "игрок в клетку не сел");
            cage(h, r).npcLock();
            // Sets the price at 200.
            h.m_246336_(Captivity.setRansom(r.holder, captive.m_20148_(), 200) == null,
                    "выкуп не назначился");
            // Worked numbers: the captive's treasury gets 300 and the ransom is 200. Afterwards it
            // must hold 100, and the holder's treasury must hold before + 200.
            pf.depositTreasury(pf.leaderOf(captive.m_20148_()), 300L);
            // Read after the deposit and before paying, because the holder's treasury need not
            // start at zero.
            long before = pf.treasuryBalance(pf.leaderOf(r.owner));

            // The captive pays for itself here: the same player is both the payer and the id being
            // ransomed.
            h.m_246336_(Captivity.ransom(captive, captive.m_20148_()) == null, "выкуп не прошёл");
            h.m_246336_(!cage(h, r).isOccupied(), "выкупленный всё ещё в клетке");
            h.m_246336_(CaptiveBook.get(level).of(captive.m_20148_()) == null, "выкупленный всё ещё в книге");
            h.m_246336_(pf.treasuryBalance(pf.leaderOf(captive.m_20148_())) == 100L,
                    "из казны списано не 200");
            h.m_246336_(pf.treasuryBalance(pf.leaderOf(r.owner)) == before + 200L,
                    "держатель не получил выкуп");
        } finally {
            // казна не должна пережить тест
            pf.withdrawTreasury(captive.m_20148_());
            pf.withdrawTreasury(r.owner);
            cleanup(h, r, captive);
        }
        h.m_177412_();
    }

    /**
     * Мирного игрока нельзя перевести в неволю, и другой игрок его не удерживает.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "captivity", m_177042_ = 100)
    public static void captivityPeacefulPlayerIsReleased(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        Rig r = rig(h);
        ServerPlayer captive = player(h, UUID.randomUUID(), "captivity_peaceful", 6, 6);
        try {
            // Under CHOICE mode this freshly made fake player is the peaceful case the test title
            // names.
            PvpConfig.setForTest(PvpConfig.Mode.CHOICE, 120, 10);
            h.m_246336_(cage(h, r).imprison(captive, r.holder), "игрок в клетку не сел");
            cage(h, r).npcLock();
            // Here a non-null refusal is the expected result.
            h.m_246336_(Captivity.enslave(r.holder, captive.m_20148_()) != null, "мирного перевели в неволю");

            // A single Captivity.tick must empty the cage and drop the record, even though a
            // holder placed the player there.
            Captivity.tick(level.m_7654_().m_129783_());
            h.m_246336_(!cage(h, r).isOccupied() && CaptiveBook.get(level).of(captive.m_20148_()) == null,
                    "мирного игрока держит другой игрок");
        } finally {
            cleanup(h, r, captive);
        }
        h.m_177412_();
    }

    /**
     * Невольник утром выходит в лагерь; ушедший далеко за зону перестаёт быть невольником.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "captivity", m_177042_ = 200)
    public static void captivityEnslavedPlayerCanEscapeUnseen(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        Rig r = rig(h);
        ServerPlayer captive = player(h, UUID.randomUUID(), "captivity_slave", 6, 6);
        // The current day time is saved so finally can restore it after the test sets it to 100.
        long dayWas = level.m_46468_();
        try {
            PvpConfig.setForTest(PvpConfig.Mode.OPEN, 120, 10);
            h.m_246336_(cage(h, r).imprison(captive, r.holder), "игрок в клетку не сел");
            cage(h, r).npcLock();
            h.m_246336_(Captivity.enslave(r.holder, captive.m_20148_()) == null, "в неволю не перевёлся");

            CaptiveBook.Rec rec = CaptiveBook.get(level).of(captive.m_20148_());
            h.m_246336_(rec != null && rec.enslaved, "записи неволи нет");
            // An enslaved captive has no ransom price, so ransomOf must give 0.
            h.m_246336_(Captivity.ransomOf(level, rec) == 0, "у невольника есть цена выкупа");

            level.m_8615_(100);  // утро - невольника выводят на работы
            // One tick at that time must move the record from CAGED to CAMP.
            Captivity.tick(level.m_7654_().m_129783_());
            rec = CaptiveBook.get(level).of(captive.m_20148_());
            h.m_246336_(rec != null && rec.where == CaptiveBook.Where.CAMP,
                    "утром не вышел на работы: " + (rec == null ? "записи нет" : rec.where));

            // Уводим невольника далеко за зону лагеря
            BlockPos far = h.m_177449_(new BlockPos(4, 2, 4)).m_7918_(300, 0, 300);
            // The captive is placed 300 blocks out on both x and z from the relative point (4, 2,
            // 4), at the block centre.
            captive.m_6027_(far.m_123341_() + 0.5, far.m_123342_(), far.m_123343_() + 0.5);

            // Runs at most three ticks and stops as soon as the record is gone. For example, if
            // the first tick drops it, the loop ends after one pass.
            for (int i = 0; i < 3 && CaptiveBook.get(level).of(captive.m_20148_()) != null; i++) {
                Captivity.tick(level.m_7654_().m_129783_());
            }
            h.m_246336_(CaptiveBook.get(level).of(captive.m_20148_()) == null,
                    "ушедший за зону невольник всё ещё в книге");
            // The book and Captivity.enslaved must both agree that the player is no longer
            // enslaved.
            h.m_246336_(!Captivity.enslaved(level, captive.m_20148_()), "после побега всё ещё невольник");
        } finally {
            // Restores the saved day time even if a check failed.
            level.m_8615_(dayWas);
            cleanup(h, r, captive);
        }
        h.m_177412_();
    }

    /**
     * Готовый пленник вербуется: сильный навык падает по кривой неволи, слабый не трогается.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "captivity", m_177042_ = 100)
    public static void captivityConvertTollWeakensStrongKeepsWeak(GameTestHelper h) {
        h.m_177100_();
        Rig r = rig(h);
        try {
            // Кривая цены неволи
            h.m_246336_(SlaveryToll.after(100) == 49 && SlaveryToll.after(70) == 45
                    && SlaveryToll.after(40) == 38 && SlaveryToll.after(25) == 25
                    && SlaveryToll.after(10) == 10, "кривая цены неволи изменилась");

            KenshiMobBase strong = SettlementJailGameTest.human(h, 3, 3, FactionId.DUST_BANDITS);
            KenshiCharacter ch = KenshiCharacter.of(strong);
            // The curve leaves low values as they are: after(25) is 25 and after(10) is 10. Higher
            // values drop, for example after(40) to 38 and after(70) to 45. So MELEE_ATTACK at 90
            // should fall, while ATHLETICS at 12 should stay.
            ch.setSkill(KenshiSkill.MELEE_ATTACK, 90);
            ch.setSkill(KenshiSkill.ATHLETICS, 12);

            h.m_246336_(cage(h, r).imprison(strong), "в клетку не сел");
            cage(h, r).npcLock();
            // Before loyalty is raised, convert must refuse, so a non-null result is expected.
            h.m_246336_(Captivity.convert(r.holder, strong) != null, "не готовый вступил");

            // Готовность в тесте выставляется сразу
            strong.captive.loyalty = 90f;
            // Loyalty is written straight into the captive field, so the stage must be recomputed
            // before captiveStage is read. A stage of 3 or more is what the test treats as ready.
            strong.refreshCaptiveStageSync();
            h.m_246336_(strong.captiveStage() >= 3, "стадия не дошла до готовности: " + strong.captiveStage());
            Component refusal = Captivity.convert(r.holder, strong);
            h.m_246336_(refusal == null, "готовый пленник не вступил: "
                    + (refusal == null ? "" : refusal.getString()));
            // The holder's UUID equals the owner's, so the recruit's owner must be that UUID.
            h.m_246336_(strong.getOwnerUUID().isPresent()
                    && strong.getOwnerUUID().get().equals(r.holder.m_20148_()), "не стал бойцом игрока");

            // Сильный навык упал по кривой, слабый не тронут.
            int atk = KenshiCharacter.of(strong).skill(KenshiSkill.MELEE_ATTACK);
            int ath = KenshiCharacter.of(strong).skill(KenshiSkill.ATHLETICS);
            // The expected value is the curve's own after(90). The bounds of 40 to 89 also require
            // that it really dropped and stayed in the middle range.
            h.m_246336_(atk == SlaveryToll.after(90) && atk < 90 && atk >= 40,
                    "сильный навык не упал до средних: " + atk);
            h.m_246336_(ath == 12, "слабый навык пострадал: " + ath);
            h.m_246336_(!cage(h, r).isOccupied(), "завербованный остался в клетке");
        } finally {
            cleanup(h, r);
        }
        h.m_177412_();
    }

    /**
     * Несомый на плече не может слезть сам; положенный носильщиком выходит из книги.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "captivity", m_177042_ = 100)
    public static void captivityNoClimbingOffShoulder(GameTestHelper h) {
        Rig r = rig(h);
        ServerPlayer captive = player(h, UUID.randomUUID(), "captivity_carried", 2, 3);
        try {
            // The captive must first be mounted on the holder with m_7998_. onLift then records it
            // as carried.
            h.m_246336_(captive.m_7998_(r.holder, true), "на плечо не посадить");
            Captivity.onLift(r.holder, captive);

            // Попытка слезть самому не должна сработать.
            captive.m_8127_();
            // After m_8127_ the captive's m_20202_ must still be the holder.
            h.m_246336_(captive.m_20202_() == r.holder, "несомый слез сам");

            // Putting the captive down goes through CarrySystem on the carrier's side.
            CarrySystem.dropCarriedPlayer(r.holder);
            h.m_246336_(captive.m_20202_() == null, "носильщик не смог положить");

            // A Captivity.tick runs before the book is checked. After it, no "carried" record may
            // remain.
            Captivity.tick(h.m_177100_().m_7654_().m_129783_());
            h.m_246336_(CaptiveBook.get(h.m_177100_()).of(captive.m_20148_()) == null,
                    "положенного всё ещё «несут»");
        } finally {
            cleanup(h, r, captive);
        }
        h.m_177412_();
    }

    /**
     * Долг побега досиживается только у той власти, от которой беглец сбежал; чужая тюрьма
     * сажает лишь по своему делу.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "captivity", m_177042_ = 100)
    public static void captivityEscapeDebtServedOnlyByItsAuthority(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        Rig r = rig(h);
        ServerPlayer p = player(h, UUID.randomUUID(), "captivity_runner", 6, 6);
        CrimeData crime = CrimeData.get(level);
        LawAuthority a = LawAuthority.of(FactionId.HOLY_NATION);   // от неё сбежал
        LawAuthority b = LawAuthority.of(FactionId.UNITED_CITIES); // чужая власть
        try {
            PvpConfig.setForTest(PvpConfig.Mode.OPEN, 120, 10);

            // Сидел у своей; сбежал
            long now = level.m_46467_();
            // Worked numbers: the player is jailed until now + 6000 and escapes at now. The
            // remaining 6000 ticks become a debt owed to authority a only, and jailedUntil drops
            // to 0.
            crime.jail(p.m_20148_(), a, "city:test_a", "A", now + 6000);
            crime.markEscaped(p.m_20148_(), a, "city:test_a", "A", now);
            h.m_246336_(crime.jailedUntil(p.m_20148_()) == 0L,
                    "сбежавший всё ещё «сидит» - плашка считала бы отсидку на воле");
            h.m_246336_(crime.escapeDebtTo(p.m_20148_(), a) == 6000
                            && crime.escapeDebtTo(p.m_20148_(), b) == 0,
                    "долг побега не у той власти");

            // Другая власть сажает его по своему делу
            crime.addCase(p.m_20148_(), "city:test_b", "B", b, Deed.STEAL, "test", 1200, 0, false, now);
            // Jailing by b must give exactly b's own case term of 1200, not 1200 + 6000. It must
            // also leave the escape from a open.
            int jailB = CrimeHandler.jailPlayer(level, cage(h, r), p, b, "city:test_b", "B", null);
            h.m_246336_(jailB == 1200, "чужая тюрьма досадила побег от другой власти: " + jailB);
            h.m_246336_(crime.escapedFrom(p.m_20148_(), a), "побег от первой власти закрыт чужой тюрьмой");
            // The cage's term and CrimeData's term must point to the same tick after jailing.
            h.m_246336_(cage(h, r).jailUntil() == crime.jailedUntil(p.m_20148_()),
                    "срок клетки и срок закона разошлись");

            // Своя власть досаживает остаток побега
            cage(h, r).releaseRansom();
            // The cage and the sentence are both cleared before the second jailing, so authority a
            // starts from an empty cell.
            crime.releaseSentence(p.m_20148_());
            // Authority a has no new case, so the 6000 returned is the escape debt alone. Serving
            // it must close escapedFrom for a.
            int jailA = CrimeHandler.jailPlayer(level, cage(h, r), p, a, "city:test_a", "A", null);
            h.m_246336_(jailA == 6000 && !crime.escapedFrom(p.m_20148_(), a),
                    "своя власть не досадила остаток побега: " + jailA);
            cage(h, r).releaseRansom();
        } finally {
            // The sentence, the escape record and the cases with both authorities are all cleared,
            // because CrimeData outlives the test.
            crime.releaseSentence(p.m_20148_());
            crime.clearEscape(p.m_20148_());
            crime.pardon(p.m_20148_(), a);
            crime.pardon(p.m_20148_(), b);
            cleanup(h, r, p);
        }
        h.m_177412_();
    }
}
