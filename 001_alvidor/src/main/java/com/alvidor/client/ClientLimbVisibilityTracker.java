package com.alvidor.client;

import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.limb.ProstheticSeries;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Клиентские флаги видимости конечностей на каждый player UUID, упакованные в один байт.
 *
 *   bit 0 = right arm amputated
 *   bit 1 = left  arm amputated
 *   bit 2 = right leg amputated
 *   bit 3 = left  leg amputated
 *   bit 4 = right arm prosthetic
 *   bit 5 = left  arm prosthetic
 *   bit 6 = right leg prosthetic
 *   bit 7 = left  leg prosthetic
 */
@OnlyIn(Dist.CLIENT)
public final class ClientLimbVisibilityTracker {

    private ClientLimbVisibilityTracker() {}

    private static final Map<UUID, Byte> FLAGS = new ConcurrentHashMap<>();

    /** Обновить флаги для одного UUID.  {@code flags=0} = удалить запись (нет потери). */
    public static void apply(UUID uuid, byte flags) {
        // Zero means no amputation and no prosthetic, so the entry is removed and every getter
        // returns false.
        if (flags == 0) FLAGS.remove(uuid);
        else            FLAGS.put(uuid, flags);
    }

    /** Prosthetic series of each limb, 4 bits a limb (15 = none), as the server sends it. */
    private static final Map<UUID, Short> SERIES = new ConcurrentHashMap<>();

    /** As {@link #apply(UUID, byte)}, keeping the limbs' prosthetic series as well. */
    public static void apply(UUID uuid, byte flags, short series) {
        apply(uuid, flags);
        if (flags == 0) SERIES.remove(uuid);
        else            SERIES.put(uuid, series);
    }

    private static boolean bit(UUID uuid, int i) {
        // A negative byte widens to a negative int, but the mask tests only bit i. Bit 7, the left
        // leg prosthetic, therefore still reads correctly.
        return (FLAGS.getOrDefault(uuid, (byte) 0) & (1 << i)) != 0;
    }

    /**
     * Bits 0 to 3 mark amputation and bits 4 to 7 a prosthetic on the same limb. For example, 0x11
     * means the right arm is amputated and has a prosthetic.
     */
    public static boolean rightArmAmputated(UUID uuid) { return bit(uuid, 0); }
    public static boolean leftArmAmputated(UUID uuid)  { return bit(uuid, 1); }
    public static boolean rightLegAmputated(UUID uuid) { return bit(uuid, 2); }
    public static boolean leftLegAmputated(UUID uuid)  { return bit(uuid, 3); }

    public static boolean rightArmProsthetic(UUID uuid) { return bit(uuid, 4); }
    public static boolean leftArmProsthetic(UUID uuid)  { return bit(uuid, 5); }
    public static boolean rightLegProsthetic(UUID uuid) { return bit(uuid, 6); }
    public static boolean leftLegProsthetic(UUID uuid)  { return bit(uuid, 7); }

    /** Prosthetic series on one limb, or null when it has none or nothing was sent. */
    @Nullable
    public static ProstheticSeries series(UUID uuid, LimbType lt) {
        // Nibble order as the server packs it: right arm, left arm, right leg, left leg.
        int k = switch (lt) {
            case RIGHT_ARM -> 0;
            case LEFT_ARM -> 1;
            case RIGHT_LEG -> 2;
            case LEFT_LEG -> 3;
            default -> -1;
        };
        Short s = SERIES.get(uuid);
        if (k < 0 || s == null) return null;
        int n = (s >> (4 * k)) & 0xF;
        return n == 15 ? null : ProstheticSeries.of(n);
    }

    /** Сброс всех записей. */
    public static void clear() { FLAGS.clear(); SERIES.clear(); }
}
