/*
 * Checks the dodge roll on a fake server player. A roll must cost at least 22 stamina, grant
 * invulnerability at once, ignore an immediate repeat, and let the invulnerability lapse within 7
 * ticks. A roll requested with 21 stamina must neither spend stamina nor grant invulnerability.
 */
package com.alvidor.gametest;

import com.alvidor.combat.DodgeRoll;
import com.alvidor.combat.Stamina;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Стенды: кувырок даёт короткое окно неуязвимости и тратит стамину.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class DodgeRollGameTest {

    private static final String PLATFORM = "gametest_platform";

    /**
     * A fake player with a random profile is moved to local (2, 2, 2). It is not added to the
     * level.
     */
    private static ServerPlayer player(GameTestHelper helper) {
        ServerPlayer player = new FakePlayer(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "dodge_test"));
        BlockPos at = helper.m_177449_(new BlockPos(2, 2, 2));
        player.m_6027_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        return player;
    }

    /** Кувырок даёт короткую неуязвимость и при этом тратит стамину. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 60)
    public static void dodgeRollGivesShortInvulnerabilityAndCostsStamina(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        // The tank is filled first so the cost check starts from a known full value.
        Stamina.refill(player);
        float before = Stamina.get(player);

        helper.m_246336_(!DodgeRoll.invulnerable(player), "неуязвим до кувырка");
        DodgeRoll.request(player, 1.0f, 0.0f);

        // The 0.01 margin absorbs float error. The roll must have taken at least 22 stamina,
        // possibly more.
        helper.m_246336_(Stamina.get(player) <= before - 22.0f + 0.01f,
                "кувырок не списал стамину");
        helper.m_246336_(DodgeRoll.invulnerable(player), "в начале кувырка нет неуязвимости");

        float after = Stamina.get(player);
        // Stamina after the first roll is the baseline. The immediate repeat may not lower it by
        // more than 0.01.
        DodgeRoll.request(player, 1.0f, 0.0f); // повторный кувырок сразу после первого не должен списать стамину
        helper.m_246336_(Stamina.get(player) >= after - 0.01f,
                "кувырок спамится без перезарядки");

        // Seven ticks after the roll, invulnerability must already be over.
        helper.m_177306_(7L, () -> {
            helper.m_246336_(!DodgeRoll.invulnerable(player),
                    "неуязвимость держится дольше окна кувырка");
            helper.m_177412_();
        });
    }

    /** Без стамины перекат не берётся. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void dodgeRollNeedsStamina(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        // 21 is just below the 22 that the first test shows a roll costs. The request must
        // therefore be refused as a whole.
        Stamina.set(player, 21.0f);

        DodgeRoll.request(player, 1.0f, 0.0f);

        // 20.99 allows for float error. Any real deduction would fall below it.
        helper.m_246336_(Stamina.get(player) >= 20.99f,
                "кувырок без стамины списал её");
        helper.m_246336_(!DodgeRoll.invulnerable(player),
                "кувырок без стамины дал неуязвимость");
        helper.m_177412_();
    }
}
