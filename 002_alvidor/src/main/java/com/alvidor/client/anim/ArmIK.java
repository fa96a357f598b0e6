/*
 * Poses the arms by writing rotation fields directly onto the model's ModelPart objects and sets
 * joint bends through the BendablePart cast. aim and charge apply fixed bow and crossbow poses
 * calculated from the head angles and, for charge, the use progress. solve is a two-bone inverse
 * kinematics solver: it clamps the reach, places the middle joint using the law of cosines, builds
 * an orthonormal frame along the upper segment and converts that frame to ZYX Euler angles. All
 * calls share the same static scratch vectors and matrix, so they must not run at the same time.
 */
package com.alvidor.client.anim;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CrossbowItem;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/// 两段 IK 求解及弓弩瞄准姿态。
public final class ArmIK {
    private static final float UPPER = 4f, LOWER = 5f;  // 默认上段/下段长度
    private ArmIK() {}

    // 求解时复用的临时向量(非线程安全)
    private static final Vector3f S = new Vector3f(), D = new Vector3f(), U = new Vector3f(),
        E = new Vector3f(), F = new Vector3f(), X = new Vector3f(), Y = new Vector3f(),
        Z = new Vector3f(), T = new Vector3f(), EUL = new Vector3f(), TMP = new Vector3f();
    private static final Matrix3f R = new Matrix3f();

    /** 弓/弩瞄准:双臂指向视线方向;draw 为拉弓进度。 */
    public static void aim(HumanoidModel<?> m, LivingEntity e, float netHeadYaw, float headPitch, boolean crossbow, float draw) {
        // The head angles arrive in degrees and are converted to radians; for example, 90° becomes
        // 1.5708.
        float yaw = netHeadYaw * 0.017453292f, pitch = headPitch * 0.017453292f;
        // Any arm value other than LEFT counts as right-handed, and s flips the sign of the
        // side-specific offsets.
        boolean right = e.m_5737_() != HumanoidArm.LEFT;
        ModelPart main = right ? m.f_102811_ : m.f_102812_;
        ModelPart off = right ? m.f_102812_ : m.f_102811_;
        float s = right ? 1f : -1f;
        if (crossbow) {
            // 弩:主手握弩,副手前伸托住
            main.f_104204_ = -0.3f * s + yaw;
            off.f_104204_ = 0.6f * s + yaw;
            // -1.5707964 is -π/2, which raises the arm to horizontal before pitch is added; the
            // crossbow's main arm tilts an extra 0.1.
            main.f_104203_ = -1.5707964f + pitch + 0.1f;
            off.f_104203_ = -1.5f + pitch;
        } else {
            // 弓:一手持弓前伸,另一手随拉弓进度回拉
            main.f_104204_ = -0.1f * s + yaw;
            // draw is clamped to [0, 1] here. For example, draw=0.5 gives (0.1 + 0.2) × s + yaw.
            off.f_104204_ = (0.1f + 0.4f * Math.max(0f, Math.min(1f, draw))) * s + yaw;
            main.f_104203_ = -1.5707964f + pitch;
            off.f_104203_ = -1.5707964f + pitch;
        }
        // Roll is zeroed on both arms so that no earlier value carries over.
        main.f_104205_ = 0f;
        off.f_104205_ = 0f;
        ((BendablePart) main).alvidor$clearBend();
        ((BendablePart) off).alvidor$setBend(crossbow ? -0.35f : -0.6f * draw, 0f, 0f);
    }

    /** 弩上弦姿态:副手随蓄力进度抬起。 */
    public static void charge(HumanoidModel<?> m, LivingEntity e) {
        boolean right = e.m_5737_() != HumanoidArm.LEFT;
        ModelPart main = right ? m.f_102811_ : m.f_102812_;
        ModelPart off = right ? m.f_102812_ : m.f_102811_;
        // The main arm's yaw is mirrored according to handedness.
        main.f_104204_ = right ? -0.8f : 0.8f;
        main.f_104203_ = -0.97079635f;
        main.f_104205_ = 0f;
        // The off arm starts from the main arm's value and is then pulled toward -π/2 as progress
        // rises.
        off.f_104203_ = main.f_104203_;
        off.f_104205_ = 0f;
        float f = CrossbowItem.m_40939_(e.m_21211_());
        // For example, f=25 with m_21252_ at 10 gives 10/25 = 0.4. With f=0, the min yields 0, so
        // f2 is 0.
        float f2 = Math.max(0f, Math.min(f, e.m_21252_())) / Math.max(1f, f);   // 蓄力进度 0..1,分母至少 1 防除零
        // For example, f2=0.4 gives 0.4 + 0.18 = 0.58, with the sign set by side.
        off.f_104204_ = (0.4f + 0.45000002f * f2) * (right ? 1f : -1f);
        // This interpolates toward -π/2 by f2; at f2=1 the value is exactly -π/2.
        off.f_104203_ += (-1.5707964f - off.f_104203_) * f2;
        ((BendablePart) main).alvidor$clearBend();
        ((BendablePart) off).alvidor$clearBend();
    }

    /// 用默认臂长求解手臂 IK。
    public static void solve(ModelPart arm, Vector3f target, float side) { solve(arm, target, side, UPPER, LOWER, false); }
    /// 两段 IK:让末端够到 target,写入根骨旋转和关节弯曲角;knee 为真时按膝关节朝向弯曲。
    public static void solve(ModelPart arm, Vector3f target, float side, float upper, float lower, boolean knee) {
        S.set(arm.f_104200_, arm.f_104201_, arm.f_104202_);
        D.set(target).sub(S);
        float dist = D.length();
        // If the target is effectively at the root, the method returns and leaves the part's
        // rotation and bend untouched.
        if (dist < 0.001f) return;
        D.div(dist);
        // 距离夹到可达范围内
        dist = Math.max(Math.abs(upper - lower) + 0.1f, Math.min(upper + lower - 0.05f, dist));
        // 关节弯曲方向的参考向量
        if (knee) U.set(side * 0.15f, 0, -1);
        else U.set(side * 0.6f, 1, 0.3f);
        // Removing the component of U that lies along D leaves a bend-plane direction
        // perpendicular to the reach.
        U.sub(T.set(D).mul(U.dot(D)));
        if (U.lengthSquared() < 1e-6f) U.set(0, 0, 1).sub(T.set(D).mul(D.z));   // 参考向量与目标方向平行时的退路
        U.normalize();
        // 余弦定理求根部夹角,得到关节位置 E
        float cosA = (upper * upper + dist * dist - lower * lower) / (2f * upper * dist);
        float a = (float) Math.acos(Math.max(-1f, Math.min(1f, cosA)));
        // E lies at distance upper from S, rotated by angle a from D toward U.
        E.set(D).mul((float) Math.cos(a) * upper).add(T.set(U).mul((float) Math.sin(a) * upper)).add(S);
        // D.mul scales D in place; D is not read after this line.
        F.set(S).add(D.mul(dist)).sub(E).normalize();   // 下段方向
        // Y runs along the upper segment, Z is U made perpendicular to Y, and X = Y × Z, which
        // completes a right-handed frame.
        Y.set(E).sub(S).normalize();
        Z.set(U).sub(T.set(Y).mul(U.dot(Y)));
        if (Z.lengthSquared() < 1e-6f) {
            Z.set(0, 0, knee ? -1f : 1f).sub(T.set(Y).mul(knee ? -Y.z : Y.z));
        }
        Z.normalize();
        // For knees, Z is flipped so the joint bends the opposite way to an elbow.
        if (knee) Z.negate();
        Y.cross(Z, X).normalize();
        float cos = Math.max(-1f, Math.min(1f, F.dot(Y)));
        // The bend is the angle between the lower and upper segments; it is 0 when straight,
        // negative for arms and positive for knees.
        float bend = (float) Math.acos(cos) * (knee ? 1f : -1f);
        // The columns X, Y and Z form the rotation, and its ZYX Euler angles are written to the
        // part's three rotation fields.
        R.set(X, Y, Z);
        R.getEulerAnglesZYX(EUL);
        arm.f_104203_ = EUL.x;
        arm.f_104204_ = EUL.y;
        arm.f_104205_ = EUL.z;
        ((BendablePart) arm).alvidor$setBend(bend, 0, 0);
    }
}
