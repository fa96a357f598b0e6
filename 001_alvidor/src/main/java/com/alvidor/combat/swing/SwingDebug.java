package com.alvidor.combat.swing;

import com.alvidor.network.KenshiPackets;
import com.alvidor.network.SwingDebugPacket;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server-side recorder for swing traces. Recorded segments and boxes are sent to
 * watching players as a packet; finished swings are reported to them in chat.
 *
 * Recording calls do nothing while nobody is watching ({@link #on()}).
 */
public final class SwingDebug {

    private SwingDebug() {}

    // ── Segment and box kinds. ────────────────
    public static final byte SWEEP = 0;     // the trace's actual path
    public static final byte HIT = 1;     // struck
    public static final byte REJECT = 2;     // touched but rejected
    public static final byte BLOCKED = 3;    // struck, caught by a block
    public static final byte AIM = 4;     // where the swing was pointed

    /**
     * Held by UUID. watchers() resolves each UUID in the level being reported.
     */
    private static final Set<UUID> WATCHERS = new HashSet<>();
    /** 7 floats: origin xyz, end xyz, kind. */
    private static final List<float[]> SEGS = new ArrayList<>();
    /**
     * Same 7-float layout as SEGS, with the kind last.
     */
    private static final List<float[]> BOXES = new ArrayList<>();
    private static Vec3 origin = Vec3.f_82478_;

    /** Toggle watching swings for this player. @return true if they are now watching. */
    public static boolean toggle(ServerPlayer p) {
        // remove returns false when the player wasn't watching, and only then are they added.
        if (!WATCHERS.remove(p.m_20148_())) {
            WATCHERS.add(p.m_20148_());
            return true;
        }
        return false;
    }

    public static boolean on() {
        return !WATCHERS.isEmpty();
    }

    /** Anchor the recording; only watchers near it receive the packet. */
    public static void origin(Vec3 pos) {
        // One origin per flush. Each call replaces the previous one.
        origin = pos;
    }

    public static void seg(Vec3 a, Vec3 b, byte kind) {
        // Nothing is buffered while no one watches, so the lists stay empty.
        if (!on()) return;
        // The kind byte is stored as the seventh float.
        SEGS.add(new float[] {
                (float) a.f_82479_, (float) a.f_82480_, (float) a.f_82481_,
                (float) b.f_82479_, (float) b.f_82480_, (float) b.f_82481_,
                kind
        });
    }

    public static void box(AABB b, byte kind) {
        if (!on()) return;
        BOXES.add(new float[] {
                (float) b.f_82288_, (float) b.f_82289_, (float) b.f_82290_,
                (float) b.f_82291_, (float) b.f_82292_, (float) b.f_82293_,
                kind
        });
    }

    /** Send a chat line about the attacker's swing to watchers in range. */
    public static void note(LivingEntity attacker, String text) {
        if (!on()) return;
        Component msg = Component.m_237113_(
                "§8[замах] §7" + attacker.m_7755_().getString() + ": " + text);
        for (ServerPlayer p : watchers(attacker.m_9236_())) {
            // Squared distance against SEND_RANGE_SQ (48 blocks) avoids a square root.
            if (p.m_20280_(attacker) <= SEND_RANGE_SQ) p.m_213846_(msg);
        }
    }

    /** Send the recording to watchers near its origin, and clear. Called once per level tick. */
    public static void flush(ServerLevel level) {
        if (SEGS.isEmpty() && BOXES.isEmpty()) return;
        // The packet gets copies, so clearing the lists below leaves it intact.
        SwingDebugPacket pkt =
                new SwingDebugPacket(new ArrayList<>(SEGS),
                        new ArrayList<>(BOXES));
        for (ServerPlayer p : watchers(level)) {
            if (p.m_20182_().m_82557_(origin) <= SEND_RANGE_SQ) {
                KenshiPackets.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> p), pkt);
            }
        }
        // Cleared even when no watcher was in range, so a recording is sent at most once.
        SEGS.clear();
        BOXES.clear();
    }

    private static final double SEND_RANGE_SQ = 48.0 * 48.0;

    /**
     * Only players in this level are returned. Watchers elsewhere are skipped.
     */
    private static List<ServerPlayer> watchers(Level level) {
        List<ServerPlayer> out = new ArrayList<>();
        if (level instanceof ServerLevel sl) {
            for (UUID id : WATCHERS) {
                if (sl.m_46003_(id) instanceof ServerPlayer p) out.add(p);
            }
        }
        return out;
    }
}
