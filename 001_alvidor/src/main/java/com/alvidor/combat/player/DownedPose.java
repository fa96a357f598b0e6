package com.alvidor.combat.player;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.player.Player;

/**
 * Collision sizes and eye heights for KO'd and prone players.
 */
public final class DownedPose {

    private DownedPose() {}

    /** Short, wide stance for a KO'd body. */
    public static final EntityDimensions KO =
            EntityDimensions.m_20398_(0.6F, 0.4F);

    public static final float KO_EYE = 0.2F;

    /** Conscious prone stance. */
    public static final EntityDimensions PRONE =
            EntityDimensions.m_20398_(0.6F, 0.55F);

    public static final float PRONE_EYE = 0.35F;

    /** Pick radius (blocks) for downed bodies. */
    public static final float DOWNED_PICK_RADIUS = 0.35F;

    /** A player no taller than the prone stance counts as downed. */
    public static boolean looksDowned(Entity e) {
        // The 0.01 margin absorbs float rounding against the prone height. The shorter KO stance
        // also qualifies. Non-players never count.
        return e instanceof Player && e.m_20206_() <= PRONE.f_20378_ + 0.01F;
    }

    /**
     * Hitbox for the KO or prone pose, or null for the normal size.
     */
    @Nullable
    public static EntityDimensions sizeFor(boolean down, boolean prone) {
        // KO wins when both flags are set. Null means keep the entity's normal dimensions.
        return down ? KO : prone ? PRONE : null;
    }

    public static float eyeFor(boolean down) {
        // Any state that is not KO yields the prone eye height, so call this only while a reduced
        // pose applies.
        return down ? KO_EYE : PRONE_EYE;
    }
}
