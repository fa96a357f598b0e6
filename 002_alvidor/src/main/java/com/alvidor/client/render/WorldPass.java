package com.alvidor.client.render;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Marks the span of world rendering.
 */
@OnlyIn(Dist.CLIENT)
public final class WorldPass {

    /**
     * Not a counter: any end() clears it, whatever number of begin() calls came before.
     */
    private static boolean inside;

    private WorldPass() {
    }

    public static void begin() {
        inside = true;
    }

    public static void end() {
        inside = false;
    }

    /** True between {@link #begin()} and {@link #end()}. */
    public static boolean inside() {
        return inside;
    }
}
