/*
 * Enumerates siege roles, with NONE as the role a component starts with and for which it saves no
 * role or sector.
 */
package com.alvidor.entity.siege;

/**
 * 攻城单位角色。NONE=非攻城角色单位。
 * <p>随 SiegeComponent 落盘；无法识别的名称读回为 NONE。
 */
public enum SiegeRole {
    NONE, WALL_SENTRY, GROUND_GUARD, SORTIE, REPAIR, SHELTER, FLEE, TURRET_GUNNER;

    public static SiegeRole fromString(String name) {
        // Matching is exact and case-sensitive, as with valueOf, so "sortie" yields NONE.
        try { return valueOf(name); } catch (IllegalArgumentException e) { return NONE; }
    }
}
