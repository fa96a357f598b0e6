/*
 * Game test for the lockpick law path: a witness activates territory at the test position and
 * publishes two articles, one for lockpicking and one for stealing. An offender then breaks a
 * freshly placed lock through LockpickHandler.breakLockAt. The checks expect the lock to stop
 * blocking, and the law book to hold a lockpick record for the offender under the witness's polity
 * key but no theft record.
 */
package com.alvidor.lock;

import com.alvidor.law.Cond;
import com.alvidor.law.LawBook;
import com.alvidor.law.LawCodes;
import com.alvidor.law.Statute;
import com.alvidor.law.Step;
import com.alvidor.polity.Polity;
import com.alvidor.polity.PolityRef;
import com.alvidor.territory.TerritoryData;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class LockpickLawGameTest {

    @GameTest(m_177046_ = "gametest_platform", m_177043_ = "lawlockpick", m_177042_ = 60)
    public static void lawLockpickRecordsBreakWithoutTheft(GameTestHelper h) {
        ServerLevel level = h.m_177100_();

        FakePlayer offender = new FakePlayer(level,
                new GameProfile(UUID.randomUUID(), "lockpicker"));
        FakePlayer witness = new FakePlayer(level,
                new GameProfile(UUID.randomUUID(), "lock_witness"));

        BlockPos relPos = h.m_177449_(new BlockPos(2, 2, 2));
        // The offender's coordinates are relPos plus 0.5 on x and 1.5 on z, and the witness gets
        // 3.5 on z, so both lie on one line two blocks apart.
        offender.m_6027_(relPos.m_123341_() + 0.5D, relPos.m_123342_(), relPos.m_123343_() + 1.5D);
        witness.m_6027_(relPos.m_123341_() + 0.5D, relPos.m_123342_(), relPos.m_123343_() + 3.5D);

        TerritoryData land = TerritoryData.get(level);
        LawCodes code = LawCodes.get(level);
        LawBook book = LawBook.get(level);
        LockRegistry locks = LockRegistry.get(level);
        PolityRef judge = Polity.of(witness);

        Statute lockpick = article(Cond.Kind.DID_LOCKPICK);
        Statute theft = article(Cond.Kind.DID_STEAL);

        // Both articles get an effective value 24000 below the m_46467_ result, so it lies behind
        // the reading taken when the lock is broken.
        long effective = level.m_46467_() - 24000L;
        h.m_246336_(level.m_7967_(witness),
                "свидетель не появился");

        h.m_177306_(10L, () -> {
            try {
                land.activate(witness.m_20148_(), relPos);
                h.m_246336_(code.put(witness.m_20148_(), lockpick, effective) == null,
                        "статья о взломе не опубликована");
                h.m_246336_(code.put(witness.m_20148_(), theft, effective) == null,
                        "статья о краже не опубликована");

                level.m_46597_(relPos, Blocks.f_50087_.m_49966_());
                // The lock gets a random UUID that matches neither player, on the block set at
                // relPos just before.
                locks.place(relPos, UUID.randomUUID(), LockTier.EASY);
                LockpickHandler.breakLockAt(level, offender, relPos);

                h.m_277053_(locks.isBlocking(relPos),
                        "замок остался заперт");
                h.m_246336_(book.find(offender.m_20148_(), judge.key(), lockpick.id) != null,
                        "взлом не зарегистрирован");
                h.m_246336_(book.find(offender.m_20148_(), judge.key(), theft.id) == null,
                        "взлом засчитан как кража");
                h.m_177412_();
            } finally {
                // Cleanup runs whether the checks pass or throw, and undoes the lock, both
                // articles, the offender's records, the witness's land and the two fake players,
                // so nothing stays in the level-wide stores.
                locks.remove(relPos);
                code.remove(witness.m_20148_(), lockpick.id);
                code.remove(witness.m_20148_(), theft.id);
                book.clear(offender.m_20148_());
                land.releaseOwner(witness.m_20148_());
                witness.m_146870_();
                offender.m_146870_();
            }
        });
    }

    /**
     * Builds a one-condition article: its name is the kind's constant name (DID_LOCKPICK for the
     * lockpick case), it has one group holding only Cond.of(kind), and one REMEMBER step with
     * zeros and Next.NONE.
     */
    private static Statute article(Cond.Kind kind) {
        Statute article = new Statute();
        article.name = kind.name();
        article.groups.add(List.of(Cond.of(kind)));
        article.steps.add(new Step(Step.Kind.REMEMBER, 0, 0, Step.Next.NONE, 0));
        return article;
    }
}
