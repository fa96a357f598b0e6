package com.alvidor.entity.ai.path;

/**
 * Типы шагов маршрута. Шаг хранится в int: младшие 4 бита — вид шага,
 * остальные биты — параметры (для прыжка).
 */
public final class Moves {
    public static final int WALK = 0;
    public static final int JUMP = 1;
    public static final int CLIMB = 2;
    public static final int PILLAR = 3;
    public static final int BRIDGE = 4;
    // Выход из воды на берег — подтип CLIMB: kind(CLIMB_EXIT) == CLIMB.
    public static final int CLIMB_EXIT = 18;

    private Moves() {}

    public static int kind(int move) {
        // The low 4 bits are the kind, so CLIMB_EXIT (18 = 0b1_0010) reads as CLIMB: 18 & 0xf = 2.
        return move & 0xf;
    }

    /**
     * Прыжок: {@link #JUMP} | dir<<4 | runup<<7 | pace<<10 | ceiling<<12 | hold<<16.
     */
    public static int jump(int dir, int runup, int pace, int hold, int ceiling) {
        // Inputs are not masked. dir and runup must fit 0..7, pace and hold 0..3, and ceiling
        // 0..15, or they spill into neighbouring fields. Example: jump(2, 1, 0, 0, 0) = 1 | 32 |
        // 128 = 161.
        return JUMP | dir << 4 | runup << 7 | pace << 10 | ceiling << 12 | hold << 16;
    }
    public static int jumpHold(int move) { return move >> 16 & 3; }
    public static int jumpDir(int move) { return move >> 4 & 7; }
    public static int jumpRunup(int move) { return move >> 7 & 7; }
    public static int jumpPace(int move) { return move >> 10 & 3; }

    public static String name(int move) {
        return switch (kind(move)) {
            case WALK -> "шаг";
            case JUMP -> "прыжок(d" + jumpDir(move) + ",r" + jumpRunup(move) + ",p" + jumpPace(move)
                    + ",h" + jumpHold(move) + ")";
            case CLIMB -> isWaterExit(move) ? "из воды" : "лаз";
            case PILLAR -> "столб";
            case BRIDGE -> "мост";
            default -> "?" + move;
        };
    }

    /** Шаг маршрута — выход из воды на берег. */
    public static boolean isWaterExit(int move) { return move == CLIMB_EXIT; }
}
