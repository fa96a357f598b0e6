package com.alvidor.war.siege;

import com.alvidor.block.door.AbstractSlidingDoorBlockEntity;
import com.alvidor.block.door.DoorInteractions;
import com.alvidor.combat.BodyRules;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.ruin.Ruin;
import com.alvidor.skills.KenshiSkill;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;

/**
 * Door-breaking by raiders: picking a lock takes time with skill-based odds, and a door that holds
 * out too long is wrecked instead.
 */
public final class BreakIn {
    private BreakIn() {
    }

    /**
     * Ticks of picking after which the door is smashed instead.
     */
    static final long SMASH_AFTER = 600;

    /**
     * Picking state keyed by the door's master pos, so every raider working the same door shares it.
     */
    private static final Map<Long, Float> PROGRESS = new HashMap<>();
    private static final Map<Long, Long> STARTED = new HashMap<>();

    /**
     * Whether this mob is a siege raider that may not pass the door's lock.
     */
    public static boolean raider(Level level, BlockPos door, @Nullable UUID lockKeyId, KenshiMobBase m) {
        return m.siege().clash() != null && !DoorInteractions.mobMayPassLock(level, door, lockKeyId, m);
    }

    /** Whether this mob is in a siege clash. */
    public static boolean raider(KenshiMobBase m) {
        return m.siege().clash() != null;
    }

    /**
     * One working tick. Returns true once the lock is picked and the door unlocked, or when the door
     * is wrecked after {@link #SMASH_AFTER} ticks.
     */
    public static boolean work(ServerLevel level, KenshiMobBase m, BlockPos master,
                               AbstractSlidingDoorBlockEntity be, int dt) {
        long k = master.m_121878_();
        long now = level.m_46467_();
        // putIfAbsent returns null only on the first tick for this door, and that is when the
        // clock starts.
        Long started = STARTED.putIfAbsent(k, now);
        if (started == null) {
            started = now;
        }
        m.m_21563_().m_24946_(master.m_123341_() + 0.5, master.m_123342_() + 1.0, master.m_123343_() + 0.5);

        // Chance is per second. Example: chance 0.1 with dt 20 adds 0.1 per call, so about ten
        // seconds. Every raider on the same door adds to the shared total.
        float p = PROGRESS.getOrDefault(k, 0f) + be.lockTier().chance(BodyRules.skill(m, KenshiSkill.LOCKPICKING), false) * dt / 20f;
        if (p >= 1f) {
            be.forceUnlock();
            DoorInteractions.broadcast(level, master, be);
            level.m_5594_(null, master, SoundEvents.f_12012_, SoundSource.BLOCKS, 0.8f, 1.5f);
            // State is dropped before returning, so the next break-in at this door starts from
            // zero.
            forget(k);
            return true;
        }
        // 600 ticks is 30 seconds at 20 ticks per second, counted from the first work call. Pauses
        // do not reset it.
        if (now - started > SMASH_AFTER) {
            m.m_6674_(InteractionHand.MAIN_HAND);
            forget(k);
            return Ruin.wreck(level, master, m, m.m_20182_());
        }
        PROGRESS.put(k, p);
        // With dt ticks between calls, this fires once per 20-tick window. Example: dt 5 fires
        // when now % 20 is 0 to 4.
        if (now % 20 < dt) {
            // about once a second: swing and play the picking sound
            m.m_6674_(InteractionHand.MAIN_HAND);
            level.m_5594_(null, master, SoundEvents.f_12524_, SoundSource.BLOCKS, 0.5f, 1.4f);
        }
        return false;
    }

    private static void forget(long k) {
        PROGRESS.remove(k);
        STARTED.remove(k);
    }

    /**
     * Entries for doors that stop being worked stay until this is called.
     */
    public static void clearAll() {
        PROGRESS.clear();
        STARTED.clear();
    }
}
