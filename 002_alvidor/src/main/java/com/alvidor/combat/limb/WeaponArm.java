package com.alvidor.combat.limb;

import com.alvidor.combat.BodyRules;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.mixin.player.PlayerMainHandAccessor;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Which arms an entity can use to hold items, based on its limb data. On the client, players without
 *  limb data fall back to a streamed per-player arm state. */
public final class WeaponArm {
    private WeaponArm() {}

    /** Client-side arm state of players without local limb data. Bit 1 = RIGHT_ARM, bit 2 = LEFT_ARM down. */
    private static final Map<UUID, Byte> CLIENT_ARMS_DOWN = new ConcurrentHashMap<>();

    /** True if the given arm can be used. */
    public static boolean usable(LivingEntity e, LimbType arm) {
        LimbHealthData l = BodyRules.limbs(e);
        if (l != null) {
            // Limb data, when present, always wins over the streamed state.
            return l.isUsable(arm);
        }
        // Client without limb data: read the streamed arm state; an untracked player has both arms.
        if (e instanceof Player p && p.m_9236_().m_5776_()) {
            byte down = CLIENT_ARMS_DOWN.getOrDefault(p.m_20148_(), (byte) 0);
            // Any type other than RIGHT_ARM tests bit 2, the left-arm bit.
            return (down & (arm == LimbType.RIGHT_ARM ? 1 : 2)) == 0;
        }
        // Entities with no limb data and no streamed state count every arm as usable.
        return true;
    }

    /** True when the natural arm is unusable but the other arm is. */
    public static boolean byBody(LivingEntity e, HumanoidArm natural) {
        LimbType nat = (natural == HumanoidArm.RIGHT) ? LimbType.RIGHT_ARM : LimbType.LEFT_ARM;
        LimbType other = (nat == LimbType.RIGHT_ARM) ? LimbType.LEFT_ARM : LimbType.RIGHT_ARM;
        // With both arms down this is false, so the hand only moves when there is a working arm to
        // move to.
        return !usable(e, nat) && usable(e, other);
    }

    /** Whether the entity's main hand has moved to the other side: the mob's stored flag, or for a player
     *  whether the natural arm is unusable while the other works. */
    public static boolean swapped(LivingEntity e) {
        // Mobs use their stored flag, which refresh() keeps in line with byBody().
        if (e instanceof KenshiMobBase mob) return mob.m_21526_();
        if (e instanceof Player p) return byBody(p, natural(p));
        return false;
    }

    /** The player's chosen main hand. */
    public static HumanoidArm natural(Player p) {
        // A stored value of 0 means left; any other value means right.
        return p.m_20088_().m_135370_(PlayerMainHandAccessor.alvidor$mainHandKey())
                == 0 ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
    }

    /** Can the body hold a main-hand item? Needs at least one usable arm. */
    public static boolean canHoldMain(LivingEntity e) {
        return usable(e, LimbType.RIGHT_ARM) || usable(e, LimbType.LEFT_ARM);
    }

    /** Can the body hold an off-hand item? Needs both arms usable. */
    public static boolean canHoldOff(LivingEntity e) {
        // The main hand takes one arm, so the off hand needs the second.
        return usable(e, LimbType.RIGHT_ARM) && usable(e, LimbType.LEFT_ARM);
    }

    /** Updates a mob's left-handed flag to match which arms are usable. */
    public static void refresh(KenshiMobBase mob) {
        // True only when the right arm is down and the left works. If both are down, the mob goes
        // back to right-handed.
        boolean left = byBody(mob, HumanoidArm.RIGHT);
        // Writes only on change, so an unchanged body leaves the flag alone.
        if (mob.m_21526_() != left) mob.m_21559_(left);
    }

    /** Disabled-arm bits: 1 = RIGHT_ARM down, 2 = LEFT_ARM down. */
    public static byte armsDown(LivingEntity e) {
        // Right arm down and left fine gives 1; both down gives 3. This is the same layout
        // CLIENT_ARMS_DOWN stores.
        return (byte) ((usable(e, LimbType.RIGHT_ARM) ? 0 : 1) | (usable(e, LimbType.LEFT_ARM) ? 0 : 2));
    }

    /** Stores a streamed arm state for a player (0 removes the entry). */
    public static void setClient(UUID id, byte armsDown) {
        // Removing rather than storing 0 keeps the map to players with a disabled arm; reads give
        // the same result either way.
        if (armsDown == 0) CLIENT_ARMS_DOWN.remove(id);
        else CLIENT_ARMS_DOWN.put(id, armsDown);
    }

    /** Drops all client-side arm states. */
    public static void clearClient() {
        // Afterwards every player without limb data reads as having both arms until a new state is
        // set.
        CLIENT_ARMS_DOWN.clear();
    }
}
