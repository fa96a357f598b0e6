package com.alvidor.client.anim;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/**
 * A model part that bends at its joint. Every {@link ModelPart} implements it through
 * {@code mixin.render.ModelPartBendMixin}, so a cast from ModelPart always succeeds in game.
 * <p>
 * The joint is where {@link BendRenderer} cuts the cubes: the vertical middle of the first cube,
 * at that cube's centre in x and z. The part above the joint follows the part's own pose, the
 * lower piece turns further by the bend quaternion about the joint. Bounds arrays are read as
 * min x, y, z, then max x, y, z, in model pixels.
 */
public interface BendablePart {

    /** Sets the bend as ZYX Euler angles in radians, like a part's own rotation. All zero clears it. */
    void alvidor$setBend(float x, float y, float z);

    void alvidor$clearBend();

    /** True while a non-zero bend is set. */
    boolean alvidor$bent();

    /** The bend as a quaternion x, y, z, w; the identity when not bent. */
    float[] alvidor$bendQuat();

    /** The part's own cubes, children not included. */
    List<ModelPart.Cube> alvidor$cubes();

    /** The direct children by name. */
    Map<String, ModelPart> alvidor$children();

    /** Bounds of the first cube, or null when the part has no cubes. */
    float[] alvidor$firstCube();

    /** Bounds spanning all cubes of the part, or null when it has none. */
    float[] alvidor$bounds();

    /**
     * Moves the pose, already in the part's frame, into the frame of the lower piece: turns it by
     * the bend about the joint. Does nothing when the part is not bent.
     */
    void alvidor$toLowerPiece(PoseStack ps);

    /**
     * Follows the bend of an arm down to the hand. The pose must already be in the arm's frame;
     * afterwards an item placed at the hand sits in the bent forearm.
     */
    static void toHand(ModelPart arm, PoseStack ps, LivingEntity entity) {
        if (arm == null) return;
        ((BendablePart) arm).alvidor$toLowerPiece(ps);
    }
}
