package com.alvidor.combat.player;

import com.alvidor.animal.KenshiAnimalEntity;
import com.alvidor.combat.limb.BodyZones;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.KenshiMobBase;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * Single definition of the *downed* (KO / prone) body pose: its dimensions,
 * eye heights, the "is this humanoid downed" check and the widened strike box.
 * Downed-ness is read from the entity's current height, not a stored flag.
 */
public final class DownedPose {
    private DownedPose() {}

    /** KO (unconscious, lying). */
    public static final EntityDimensions KO = EntityDimensions.m_20398_(0.6F, 0.4F);
    public static final float KO_EYE = 0.2F;

    /** Prone (dazed). */
    public static final EntityDimensions PRONE = EntityDimensions.m_20398_(0.6F, 0.55F);
    public static final float PRONE_EYE = 0.35F;

    /**
     * Extra horizontal inflate of the strike box for a downed humanoid, added
     * to the caller's tolerance.
     */
    public static final float DOWNED_PICK_RADIUS = 0.35F;
    public static final float BODY_HALF = 0.85F;

    /** A player, or a Kenshi mob whose type is taller than 1.2, currently no taller than the prone height. */
    public static boolean looksDowned(Entity e) {
        // The mob test uses the type's height rather than the current box, so a mob that is lying
        // down still qualifies as humanoid.
        boolean humanoid = e instanceof Player
                || (e instanceof KenshiMobBase && e.m_6095_().m_20679_() > 1.2F);
        // The 0.01 slack lets heights up to 0.56 count, so both a prone (0.55) and a KO (0.4) box
        // pass.
        return humanoid && e.m_20206_() <= PRONE.f_20378_ + 0.01F;
    }

    /**
     * The bounding box a limb strike can match: the live box inflated by
     * {@code tolerance}, plus the downed margin — and, when the target is an
     * animal, the union of its anatomical part boxes (grown by
     * {@code tolerance} too) so every limb is reachable.
     */
    public static AABB strikeBox(Entity e, double tolerance) {
        double r = tolerance + (looksDowned(e) ? DOWNED_PICK_RADIUS : 0);
        // Only X and Z get the downed margin. For example, tolerance 0.1 on a downed player widens
        // each side by 0.45 but grows Y by only 0.1.
        AABB box = e.m_20191_().m_82377_(r, tolerance, r);
        if (e instanceof KenshiAnimalEntity && e instanceof LivingEntity le) {
            // Each part box is merged into the result, so it covers the live box and every limb
            // even where they do not overlap.
            for (Map.Entry<LimbType, AABB> part : BodyZones.partBounds(le, null, 0f)) {
                box = box.m_82367_(part.getValue().m_82400_(tolerance));
            }
        }
        return box;
    }

    /**
     * The dims a downed state forces, or {@code null} for "no override".
     * KO takes precedence over prone.
     */
    @Nullable
    public static EntityDimensions sizeFor(boolean down, boolean prone) {
        return down ? KO : prone ? PRONE : null;
    }

    /**
     * Any value other than down yields the prone eye height, so call this only when one of the two
     * states holds.
     */
    public static float eyeFor(boolean down) {
        return down ? KO_EYE : PRONE_EYE;
    }
}
