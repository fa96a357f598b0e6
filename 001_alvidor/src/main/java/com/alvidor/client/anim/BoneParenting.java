/*
 * Simulates a child part hanging from a parent that rotates about the X axis at height originY.
 * The part's offset from that height is rotated, and its own rotation can be composed with the
 * parent's. For angle π/2, pivotY 0 and originY 12, the offset arm is −12, so y grows by 12 and z
 * drops by 12. The static scratch matrices mean calls must come from one thread at a time.
 */
package com.alvidor.client.anim;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix3f;
import org.joml.Vector3f;

public final class BoneParenting {
    private BoneParenting() {
    }

    public static void applyParentRotation(ModelPart part, float pivotY, float originY, float angleX, boolean rotate) {
        if (part == null || angleX == 0f)
            return;
        float cos = (float)Math.cos(angleX);
        float sin = (float)Math.sin(angleX);
        float arm = pivotY - originY;
        part.f_104201_ += arm * (cos - 1f);
        part.f_104202_ += arm * sin;
        if (!rotate)
            return;
        // The child's rotation is built as Z·Y·X, multiplied on the left by the parent's X
        // rotation, and read back as ZYX Euler angles.
        CHILD_M.rotationZYX(part.f_104205_, part.f_104204_, part.f_104203_);
        PARENT_M.rotationX(angleX).mul(CHILD_M).getEulerAnglesZYX(EULER);
        part.f_104203_ = EULER.x;
        part.f_104204_ = EULER.y;
        part.f_104205_ = EULER.z;
    }
    private static final Matrix3f PARENT_M = new Matrix3f();
    private static final Matrix3f CHILD_M = new Matrix3f();
    private static final Vector3f EULER = new Vector3f();
}
