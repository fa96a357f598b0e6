/*
 * Decides when a KenshiMobBase speaks, taking lines from KenshiSpeech by the mob's faction and
 * rolling chances with the mob's own RandomSource. combat compares the previous and current draw
 * state and blood values that the caller passes in on each call. citizenAmbient ties its idle and
 * greeting checks to m_19879_, so different mobs fire on different ticks.
 */
package com.alvidor.entity;

import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public final class MobSpeechTriggers {
    private MobSpeechTriggers() {}

    public static void combat(KenshiMobBase mob, boolean wasDraw, boolean shouldDraw,
                              boolean hasTarget, boolean isLowBlood, float blood, float prevBlood) {
        RandomSource random = mob.getRng();
        // 10% chance only on the call where the state switches from not drawn to drawn.
        if (!wasDraw && shouldDraw && random.m_188501_() < 0.10f) {
            mob.say(KenshiSpeech.onTarget(random, mob.getFactionId()), KenshiMobSpeech.Mood.AGGRESSIVE);
        }
        // A blood drop of more than 0.5 since the previous call counts as a hit. When blood is low
        // the chance is 22% for a rage line, otherwise 12%; a failed low-blood roll says nothing.
        if (blood < prevBlood - 0.5f) {
            if (isLowBlood && random.m_188501_() < 0.22f) {
                mob.say(KenshiSpeech.onLowHp(random, mob.getFactionId()), KenshiMobSpeech.Mood.RAGE);
            } else if (!isLowBlood && random.m_188501_() < 0.12f) {
                mob.say(KenshiSpeech.onHit(random, mob.getFactionId()), KenshiMobSpeech.Mood.AGGRESSIVE);
            }
        }
        // Rolled only every 20th tick, at 1%, while a target exists and blood is not low.
        if (hasTarget && !isLowBlood && mob.f_19797_ % 20 == 0 && random.m_188501_() < 0.01f) {
            mob.say(KenshiSpeech.onCombat(random, mob.getFactionId()), KenshiMobSpeech.Mood.AGGRESSIVE);
        }
    }

    public static void citizenAmbient(KenshiMobBase mob) {
        if (!mob.isCitizen() || mob.isCombatMode() || mob.isKnockedOut() || mob.isChatting()) return;
        RandomSource random = mob.getRng();
        // The offset spreads mobs across the 600-tick cycle. For example, m_19879_ 1234 fires when
        // f_19797_ % 600 is 34.
        if (mob.f_19797_ % 600 == (mob.m_19879_() % 600) && random.m_188501_() < 0.35f) {
            mob.say(KenshiSpeech.citizenIdle(random, mob.getFactionId()));
        }
        // Multiplying by 7 gives a phase different from the idle line. The box widens by 8
        // horizontally and 3 vertically, and players with m_5833_ true are left out.
        if (mob.f_19797_ % 1200 == ((mob.m_19879_() * 7) % 1200) && random.m_188501_() < 0.30f) {
            AABB greetBox = mob.m_20191_().m_82377_(8.0, 3.0, 8.0);
            List<Player> nearPlayers =
                mob.m_9236_().m_6443_(Player.class, greetBox,
                    p -> !p.m_5833_());
            if (!nearPlayers.isEmpty()) {
                mob.say(KenshiSpeech.citizenGreetPlayer(random, mob.getFactionId()));
            }
        }
    }
}
