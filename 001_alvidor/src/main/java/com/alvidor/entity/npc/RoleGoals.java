/*
 * assign returns at once for every role, and defaultRoleFor always returns NONE, so neither
 * changes the mob.
 */
package com.alvidor.entity.npc;

import com.alvidor.entity.KenshiMobBase;

public final class RoleGoals {

    private RoleGoals() {}

    public static void assign(KenshiMobBase mob, BehaviorRole role) {
        switch (role) {
            default:
                return;
        }
    }

    public static BehaviorRole defaultRoleFor(KenshiMobBase mob) {
        return BehaviorRole.NONE;
    }
}
