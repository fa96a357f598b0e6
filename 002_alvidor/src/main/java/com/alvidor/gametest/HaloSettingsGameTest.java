/*
 * Checks HaloSettings with two fake players, one expected to be eligible and one not. It covers
 * defaults, clamping of speed to the range 0.25–3.0, writes ignored for a non-holder, and NaN
 * replaced by 1.0. Both players are removed from the level in finally, even when an assertion
 * throws.
 */
package com.alvidor.gametest;

import com.alvidor.cosmetic.HaloSettings;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Ростовые: настраивать знак может только обладатель, а скорость зажимается
 * в допустимые пределы. Игроки — настоящие {@link FakePlayer}'ы.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class HaloSettingsGameTest {

    /**
     * Each call uses a fresh random UUID, so the two players never share an id between themselves
     * or across runs.
     */
    private static ServerPlayer player(ServerLevel level, String nick) {
        ServerPlayer p = new net.minecraftforge.common.util.FakePlayer(level, new GameProfile(UUID.randomUUID(), nick));
        // FakePlayer не добавляется в мир сам.
        level.m_8834_(p);
        return p;
    }

    @GameTest(m_177046_ = "gametest_platform", m_177042_ = 60)
    public static void haloSettingsOnlyForOwnersAndClamped(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        ServerPlayer owner = player(level, "HaloKeeper");
        ServerPlayer other = player(level, "simple_player");
        try {
            h.m_246336_(HaloSettings.eligible(owner) && !HaloSettings.eligible(other),
                    "обладатель знака определён неверно");

            h.m_246336_(HaloSettings.of(owner).enabled() && HaloSettings.of(owner).speed() == 1.0f,
                    "по умолчанию знак не включён на обычной скорости");

            // 9 is above the upper bound, so the stored speed must read back as exactly 3.0;
            // enabled is switched off in the same call.
            HaloSettings.set(owner, false, 9f);
            h.m_246336_(!HaloSettings.of(owner).enabled() && HaloSettings.of(owner).speed() == 3.0f,
                    "настройка не записалась или скорость не зажата сверху");

            // 0.01 is below the lower bound and must read back as exactly 0.25, while enabled is
            // turned back on.
            HaloSettings.set(owner, true, 0.01f);
            h.m_246336_(HaloSettings.of(owner).enabled() && HaloSettings.of(owner).speed() == 0.25f,
                    "скорость не зажата снизу");

            // Настройка чужого игрока не сохраняется: у него всегда значения по умолчанию.
            HaloSettings.set(other, false, 2f);
            h.m_246336_(HaloSettings.of(other).enabled() && HaloSettings.of(other).speed() == 1.0f,
                    "чужой игрок без знака смог его настроить");

            // NaN заменяется базовой скоростью.
            h.m_246336_(HaloSettings.clamp(Float.NaN) == 1.0f,
                    "нечисло скорости не заменено");
        } finally {
            // Done in finally so that a failed assertion does not leave the fake players in the
            // shared level for later tests.
            level.m_143261_(owner, Entity.RemovalReason.DISCARDED);
            level.m_143261_(other, Entity.RemovalReason.DISCARDED);
        }
        // Success is reported only after cleanup; a failed assertion throws and never reaches this
        // line.
        h.m_177412_();
    }
}
