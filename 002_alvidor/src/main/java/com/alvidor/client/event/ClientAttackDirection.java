package com.alvidor.client.event;

import com.alvidor.combat.swing.AttackDir;
import com.alvidor.item.armor.Jetpack;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Slash direction for the swing, read from mouse motion: mostly horizontal
 * swipes read as RIGHT or LEFT by sign; mostly vertical swipes read as UP
 * (upward) or THRUST (downward).
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class ClientAttackDirection {
    private ClientAttackDirection() {}

    /** Decayed mouse travel needed to register a swipe. */
    private static final double THRESHOLD = 14.0D;
    /** Exponential decay weight so the swipe reads a short window, not the whole pull. */
    private static final double DECAY = 0.55D;

    /**
     * Keeps the last registered direction until a new swipe crosses the threshold.
     */
    private static AttackDir current = AttackDir.RIGHT;
    private static double accX;
    private static double accY;
    /**
     * NaN marks "no previous sample"; only lastX is checked.
     */
    private static double lastX = Double.NaN;
    private static double lastY = Double.NaN;

    public static AttackDir current() {
        return current;
    }

    @SubscribeEvent
    public static void onClientTick(final TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Cursor motion in menus or with a free cursor is discarded, and `current` is kept.
        if (mc.f_91074_ == null || mc.f_91080_ != null || !mc.f_91067_.m_91600_()) {
            lastX = Double.NaN;
            accX = 0;
            accY = 0;
            return;
        }
        // Gliding with a jetpack always thrusts.
        if (mc.f_91074_.m_21255_() && Jetpack.wears(mc.f_91074_)) {
            current = AttackDir.THRUST;
            lastX = Double.NaN;
            accX = accY = 0;
            return;
        }
        double x = mc.f_91067_.m_91589_();
        double y = mc.f_91067_.m_91594_();
        if (!Double.isNaN(lastX)) {
            // With a steady 7 px per tick, the running sum goes 7, 10.85, 12.97, 14.13, crossing
            // 14 on the fourth tick. A single 14 px jump registers at once.
            accX = accX * DECAY + (x - lastX);
            accY = accY * DECAY + (y - lastY);
            // Compares squared lengths, which avoids a square root.
            if (accX * accX + accY * accY >= THRESHOLD * THRESHOLD) {
                // Ties count as horizontal.
                if (Math.abs(accX) >= Math.abs(accY)) {
                    // Mostly horizontal: direction by sign.
                    current = accX > 0 ? AttackDir.RIGHT : AttackDir.LEFT;
                } else {
                    // Mostly vertical: upward is UP, downward is THRUST.
                    current = accY < 0 ? AttackDir.UP : AttackDir.THRUST;
                }
                // Reset so the next swipe needs fresh travel.
                accX = accY = 0;
            }
        }
        lastX = x;
        lastY = y;
    }
}
