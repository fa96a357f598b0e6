package com.alvidor.block.machine;

import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.SkillXpHandler;
import com.alvidor.skills.Skills;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Direct work by a player on a machine: each pulse advances the machine's cycle, using the
 * player's Labouring level, and finished cycles award Labouring XP.
 */
final class MachineWorkSessions {
    private MachineWorkSessions() {}

    /**
     * There is one session per player UUID, shared across every machine that player works.
     */
    private static final class Session { long lastPulse; }
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

    /**
     * Apply one direct work pulse. Each pulse carries the ticks elapsed since the player's last pulse
     * (at least 1, capped at 5, so rare clicks can't bank unbounded work).
     */
    static void pulse(ServerLevel level, ServerPlayer player, AbstractMachineBlockEntity be) {
        long now = level.m_46467_();
        Session s = SESSIONS.computeIfAbsent(player.m_20148_(), k -> new Session());
        // Example: pulses 3 ticks apart give dt = 3, and two pulses in one tick still give 1. A
        // new session starts with lastPulse 0, so its first pulse is capped at 5.
        int dt = (int) Math.min(Math.max(1L, now - s.lastPulse), 5L);
        s.lastPulse = now;

        int lvl = Skills.get(player, KenshiSkill.LABOURING);
        boolean done = false;
        // All dt ticks run even after one finishes a cycle, so one pulse can finish more than one
        // cycle.
        for (int i = 0; i < dt; i++) if (be.tickWork(level, lvl)) done = true;
        if (done) {
            level.m_5594_(null, be.m_58899_(), SoundEvents.f_12019_, SoundSource.BLOCKS, 0.6f, 1.1f);
            player.m_5661_(Component.m_237115_("alvidor.msg.machine.produced"), true);
            // XP is awarded once per pulse that finished at least one cycle, not once per cycle.
            SkillXpHandler.award(
                    player, KenshiSkill.LABOURING, 0.25f);
        } else if (now % 10L == 0L) {
            level.m_5594_(null, be.m_58899_(), SoundEvents.f_12446_, SoundSource.BLOCKS, 0.5f, 0.8f);
        }
    }
}
