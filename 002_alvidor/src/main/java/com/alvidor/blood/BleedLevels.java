package com.alvidor.blood;

import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;

/**
 * Packs every limb's bleeding state into one int: four bits per limb
 * (bits 0-1 level 0..3, bit 2 severed, bit 3 rotting). Bleed rates are scaled
 * by the race multiplier before they are graded.
 */
public final class BleedLevels {

    private BleedLevels() {
    }

    /**
     * Four bits per limb fill a 32-bit int at eight limbs, so LimbType can hold at most eight
     * constants.
     */
    private static final int BITS = 4;
    private static final int SEVERED = 4;
    private static final int ROT = 8;

    public static final float DRIP = 0.0001f;
    public static final float FLOW = 0.60f;
    public static final float GUSH = 1.5f;

    /** 0 none [0, DRIP], 1 drip (DRIP, FLOW], 2 flow (FLOW, GUSH], 3 gush (GUSH, inf). */
    public static int level(float rate) {
        if (rate <= DRIP) {
            return 0;
        }
        // A rate exactly on a bound takes the lower level, so 0.60 is drip and 1.5 is flow.
        return rate > GUSH ? 3 : rate > FLOW ? 2 : 1;
    }

    // Severed is only marked on bleeding limbs. A degraded, non-prosthetic limb that
    // doesn't bleed is packed as rotting with level 1.
    public static int pack(LimbHealthData health, float raceMult) {
        // A null or dead body, or a multiplier of zero or below, packs as no bleeding on every
        // limb.
        if (health == null || health.isDead() || raceMult <= 0f) {
            return 0;
        }
        int mask = 0;
        for (LimbType lt : LimbType.values()) {
            int lv = level(health.getBleedRate(lt) * raceMult);
            int bits;
            if (lv > 0) {
                bits = lv | (lt.isLimb && health.isAmputated(lt) ? SEVERED : 0);
            } else if (health.getDegradeLevel(lt) > 0 && !health.isProsthetic(lt)) {
                // Level 1 keeps of() non-zero for a rotting limb.
                bits = 1 | ROT;
            } else {
                continue;
            }
            // Example: ordinal 2, gushing and severed, gives 3 | 4 = 7, which shifts by 8 to
            // 0x700.
            mask |= bits << (BITS * lt.ordinal());
        }
        return mask;
    }

    public static int of(int packed, LimbType lt) {
        // The 0b11 mask keeps the severed and rot bits out of the level.
        return (packed >>> (BITS * lt.ordinal())) & 0b11;
    }

    public static boolean rotting(int packed, LimbType lt) {
        return ((packed >>> (BITS * lt.ordinal())) & ROT) != 0;
    }

    public static boolean severed(int packed, LimbType lt) {
        return ((packed >>> (BITS * lt.ordinal())) & SEVERED) != 0;
    }
}
