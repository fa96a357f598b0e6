/*
 * Stores a pose for seven bones and provides the operations that combine poses. Each bone's
 * rotation, position, scale and joint bend live in parallel arrays indexed by the bone constants,
 * and boolean flags record which channels an animation wrote. blend and blendBone interpolate one
 * pose toward another. Rotations go through quaternions using per-thread scratch objects, while
 * the other channels are interpolated linearly. fade pulls the pose back toward zero, mirror swaps
 * the left and right sides, and applyTo passes the result to PoseApplier. The static dbg fields
 * are volatile so that values written on one thread are visible when read on another.
 */
package com.alvidor.client.anim;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** 7 块骨的姿态缓冲:旋转(弧度)、位移、缩放,以及肘/膝的弯曲角 bendXyz。 */
public final class AnimPose {
    /**
     * The order of this array defines the bone indices, so the constants below and the indexOf
     * results must stay in step with it.
     */
    public static final String[] BONES = {"head","body","right_arm","left_arm","right_leg","left_leg","weapon"};
    public static final int COUNT = BONES.length;
    public static final int HEAD=0, BODY=1, R_ARM=2, L_ARM=3, R_LEG=4, L_LEG=5, WEAPON=6;

    /**
     * Each array has one slot per bone, and rotations are in radians.
     */
    public final float[] rotX = new float[COUNT], rotY = new float[COUNT], rotZ = new float[COUNT];
    public final float[] posX = new float[COUNT], posY = new float[COUNT], posZ = new float[COUNT];
    public final float[] sclX = new float[COUNT], sclY = new float[COUNT], sclZ = new float[COUNT];
    /**
     * blendBone uses this flag to skip bones that neither pose touched, and any() reads only this
     * flag.
     */
    public final boolean[] set = new boolean[COUNT];   // 任一通道被动画写过即为真
    // 各通道是否被动画写过
    public final boolean[] hasRot = new boolean[COUNT], hasPos = new boolean[COUNT];
    public final boolean[] hasScl = new boolean[COUNT];
    // 关节弯曲角
    public final float[] bendX = new float[COUNT], bendY = new float[COUNT], bendZ = new float[COUNT];
    public final boolean[] hasBend = new boolean[COUNT];
    /**
     * copyFrom copies this flag and clear resets it to false; blend takes the other pose's value
     * once the weight reaches 0.5.
     */
    public boolean vanillaRig;
    // 程序化姿态参数
    public float procPitch, procRoll, procDip, procKnee;
    public float procHipYaw, procChestYaw;
    public float procHeadX, procHeadY, procHeadZ;
    public float procKneeR, procKneeL;
    // 武器枢轴偏移
    public float weaponPivotX, weaponPivotY, weaponPivotZ;

    /** 身体随视线俯仰的部分(视线俯仰角的 55%,弧度)。 */
    public static float bodyPitch(LivingEntity entity) {
        // 0.017453292 is π/180, which turns the degrees from m_146909_ into radians. For example,
        // 30° becomes 0.5236 rad, which times 0.55 gives about 0.288.
        return entity.m_146909_() * 0.017453292f * 0.55f;
    }

    // 调试数据
    public static volatile String dbgEntity = "";
    public static volatile float dbgHeadPitch, dbgBodyPitch, dbgBodyBefore, dbgBodyAfter, dbgWaist;
    public static volatile String dbgBodyPos = "", dbgArmPos = "", dbgHeadPos = "";
    public static volatile String dbgArmRotClip = "", dbgArmRotFinal = "";
    public static volatile boolean dbgArmSet;
    public static volatile long armLogUntil;
    static long armLogLast;

    /// 单骨状态快照(旋转、位移、弯曲及标志位,不含缩放)。
    public float[] snapshot(int i) {
        // The 13 slots are three rotations, three positions, set, hasRot, hasPos, three bends and
        // hasBend, with booleans stored as 1 or 0. Scale, hasScl and the proc and pivot fields are
        // not captured, so restore leaves them as they are.
        return new float[]{rotX[i], rotY[i], rotZ[i], posX[i], posY[i], posZ[i],
                set[i]?1:0, hasRot[i]?1:0, hasPos[i]?1:0, bendX[i], bendY[i], bendZ[i], hasBend[i]?1:0};
    }
    /**
     * The array must use the layout written by snapshot and have at least 13 elements.
     */
    public void restore(int i, float[] s) {
        rotX[i] = s[0]; rotY[i] = s[1]; rotZ[i] = s[2];
        posX[i] = s[3]; posY[i] = s[4]; posZ[i] = s[5];
        set[i] = s[6] != 0; hasRot[i] = s[7] != 0; hasPos[i] = s[8] != 0;
        bendX[i] = s[9]; bendY[i] = s[10]; bendZ[i] = s[11]; hasBend[i] = s[12] != 0;
    }

    public static int indexOf(String b) {
        // This is a linear search with exact string matching; unknown names return -1, so callers
        // must check the result before using it as an index.
        for (int i = 0; i < COUNT; i++) if (BONES[i].equals(b)) return i;
        return -1;
    }

    public void clear() {
        for (int i = 0; i < COUNT; i++) {
            rotX[i] = rotY[i] = rotZ[i] = 0;
            posX[i] = posY[i] = posZ[i] = 0;
            // Scale resets to 1, the identity, rather than to 0.
            sclX[i] = sclY[i] = sclZ[i] = 1;
            hasRot[i] = hasPos[i] = hasScl[i] = set[i] = false;
            bendX[i] = bendY[i] = bendZ[i] = 0; hasBend[i] = false;
        }
        vanillaRig = false;
        procPitch = procRoll = procDip = procKnee = procHipYaw = procChestYaw = 0;
        procHeadX = procHeadY = procHeadZ = procKneeR = procKneeL = 0;
        weaponPivotX = weaponPivotY = weaponPivotZ = 0;
    }

    public void copyFrom(AnimPose o) {
        System.arraycopy(o.rotX,0,rotX,0,COUNT); System.arraycopy(o.rotY,0,rotY,0,COUNT);
        System.arraycopy(o.rotZ,0,rotZ,0,COUNT);
        System.arraycopy(o.posX,0,posX,0,COUNT); System.arraycopy(o.posY,0,posY,0,COUNT);
        System.arraycopy(o.posZ,0,posZ,0,COUNT);
        System.arraycopy(o.set,0,set,0,COUNT);
        System.arraycopy(o.hasRot,0,hasRot,0,COUNT); System.arraycopy(o.hasPos,0,hasPos,0,COUNT);
        System.arraycopy(o.sclX,0,sclX,0,COUNT); System.arraycopy(o.sclY,0,sclY,0,COUNT);
        System.arraycopy(o.sclZ,0,sclZ,0,COUNT); System.arraycopy(o.hasScl,0,hasScl,0,COUNT);
        System.arraycopy(o.bendX,0,bendX,0,COUNT); System.arraycopy(o.bendY,0,bendY,0,COUNT);
        System.arraycopy(o.bendZ,0,bendZ,0,COUNT); System.arraycopy(o.hasBend,0,hasBend,0,COUNT);
        vanillaRig = o.vanillaRig;
        procPitch = o.procPitch; procRoll = o.procRoll; procDip = o.procDip; procKnee = o.procKnee;
        procHipYaw = o.procHipYaw; procChestYaw = o.procChestYaw;
        procHeadX = o.procHeadX; procHeadY = o.procHeadY; procHeadZ = o.procHeadZ;
        procKneeR = o.procKneeR; procKneeL = o.procKneeL;
        weaponPivotX = o.weaponPivotX; weaponPivotY = o.weaponPivotY; weaponPivotZ = o.weaponPivotZ;
    }

    /// 逐骨混合;权重 ≥ 0.5 时改用 o 的 vanillaRig。
    public void blend(AnimPose o, float w) {
        // A weight of zero or less leaves the pose completely unchanged, including vanillaRig.
        if (w <= 0) return;
        for (int i = 0; i < COUNT; i++) blendBone(o, i, w);
        // vanillaRig is not interpolated; it switches to the other pose's value at the halfway
        // weight.
        if (w >= 0.5f) vanillaRig = o.vanillaRig;
    }

    /// 旋转插值:转成四元数(取最短路径)做归一化线性插值,再转回 ZYX 欧拉角。
    static void blendRot(AnimPose p, int i, float x, float y, float z, float w) {
        Scratch s = SCRATCH.get();
        Quaternionf qa = s.a, qb = s.b; Vector3f e = s.e;
        // JOML's rotationZYX takes its angles in Z, Y, X order, which is why the arguments appear
        // reversed.
        qa.rotationZYX(p.rotZ[i], p.rotY[i], p.rotX[i]);
        qb.rotationZYX(z, y, x);
        // q and -q describe the same rotation, so flipping qb when the dot product is negative
        // makes the interpolation follow the shorter arc.
        if (qa.dot(qb) < 0) qb.set(-qb.x, -qb.y, -qb.z, -qb.w);
        // This is normalized linear interpolation rather than slerp: the angular speed is not
        // uniform across w, but the result is still a unit rotation. At w=0 it returns qa and at
        // w=1 it returns qb.
        qa.set(qa.x + (qb.x - qa.x) * w, qa.y + (qb.y - qa.y) * w,
                qa.z + (qb.z - qa.z) * w, qa.w + (qb.w - qa.w) * w).normalize();
        eulerZYX(qa, e);
        p.rotX[i] = e.x; p.rotY[i] = e.y; p.rotZ[i] = e.z;
    }

    /// 四元数 → ZYX 欧拉角,与 rotationZYX 对应。
    public static Vector3f eulerZYX(Quaternionf q, Vector3f out) {
        float x = q.x, y = q.y, z = q.z, w = q.w;
        // The resulting angles are consistent with rotationZYX, but they can come back as a
        // different yet equivalent set of three angles from those that went in.
        out.x = (float) Math.atan2(y * z + w * x, 0.5f - x * x - y * y);
        // Rounding can push the asin argument slightly past ±1, so it is clamped to prevent NaN;
        // the Y angle therefore stays within [-π/2, π/2].
        out.y = (float) Math.asin(Math.max(-1f, Math.min(1f, -2f * (x * z - w * y))));
        out.z = (float) Math.atan2(x * y + w * z, 0.5f - y * y - z * z);
        return out;
    }

    /** 每线程复用的 JOML 临时对象,避免热路径上的分配。 */
    private static final class Scratch {
        final Quaternionf a = new Quaternionf(), b = new Quaternionf();
        final Vector3f e = new Vector3f();
    }
    /**
     * Each thread gets its own Scratch, so blendRot calls on different threads never share
     * quaternions.
     */
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    public static final float MAX_BEND = 1.4f;

    /// 单骨混合。
    public void blendBone(AnimPose o, int i, float w) {
        if (w <= 0) return;
        // Bones that neither pose has marked are skipped, so their stale values are neither
        // blended nor flagged.
        if (!o.set[i] && !set[i]) return;   // 这骨两端都没动 → 保持自身,不碰
        // 本骨己方没有旋转轨:从零姿态开始插值
        if (!set[i] || !hasRot[i]) { rotX[i]=0; rotY[i]=0; rotZ[i]=0; }
        blendRot(this, i, o.rotX[i], o.rotY[i], o.rotZ[i], w);
        // Position and scale are interpolated whatever the hasPos and hasScl flags say; unwritten
        // channels hold the clear() defaults of 0 for position and 1 for scale.
        posX[i] += (o.posX[i]-posX[i])*w; posY[i] += (o.posY[i]-posY[i])*w; posZ[i] += (o.posZ[i]-posZ[i])*w;
        sclX[i] += (o.sclX[i]-sclX[i])*w; sclY[i] += (o.sclY[i]-sclY[i])*w; sclZ[i] += (o.sclZ[i]-sclZ[i])*w;
        // The flags are ORed, so a bone written by either pose remains marked after the blend.
        set[i] |= o.set[i]; hasRot[i] |= o.hasRot[i]; hasPos[i] |= o.hasPos[i];
        hasScl[i] |= o.hasScl[i];
        if (hasBend[i] || o.hasBend[i]) {   // 弯曲角各自插值(没弯的一侧记 0,两侧都没弯才跳过)
            // A side without a bend counts as 0. For example, with no bend here (bendX is 0 after
            // clear) and o.bendX=1 at w=0.5, the result is 0 + (1 - 0) × 0.5 = 0.5.
            bendX[i] += ((o.hasBend[i] ? o.bendX[i] : 0) - (hasBend[i] ? bendX[i] : 0)) * w + (hasBend[i] ? 0 : 0);
            bendY[i] += ((o.hasBend[i] ? o.bendY[i] : 0) - (hasBend[i] ? bendY[i] : 0)) * w;
            bendZ[i] += ((o.hasBend[i] ? o.bendZ[i] : 0) - (hasBend[i] ? bendZ[i] : 0)) * w;
            hasBend[i] |= o.hasBend[i];
        }
    }

    /// 左右镜像整个姿态。
    public void mirror() {
        // 对调左右臂/腿,再沿身体中线镜像:Y/Z 旋转、X 位移和侧向弯曲取反
        swap(R_ARM, L_ARM);
        swap(R_LEG, L_LEG);
        for (int i = 0; i < COUNT; i++) {
            // After the swap, negating the Y and Z rotations and the X position mirrors each bone
            // across the body's center plane. X rotation, bendX and the proc pitch, dip and knee
            // values are left unchanged.
            rotY[i] = -rotY[i];
            rotZ[i] = -rotZ[i];
            posX[i] = -posX[i];
            bendY[i] = -bendY[i];
            bendZ[i] = -bendZ[i];
        }
        weaponPivotX = -weaponPivotX;
        float t = procRoll; procRoll = -t;
        t = procHipYaw; procHipYaw = -t;
        t = procChestYaw; procChestYaw = -t;
    }

    private void swap(int a, int b) {
        swapF(rotX,a,b); swapF(rotY,a,b); swapF(rotZ,a,b);
        swapF(posX,a,b); swapF(posY,a,b); swapF(posZ,a,b);
        swapF(sclX,a,b); swapF(sclY,a,b); swapF(sclZ,a,b);
        swapF(bendX,a,b); swapF(bendY,a,b); swapF(bendZ,a,b);
        swapB(set,a,b); swapB(hasRot,a,b); swapB(hasPos,a,b); swapB(hasScl,a,b); swapB(hasBend,a,b);
    }
    private static void swapF(float[] v, int a, int b){ float t=v[a]; v[a]=v[b]; v[b]=t; }
    private static void swapB(boolean[] v, int a, int b){ boolean t=v[a]; v[a]=v[b]; v[b]=t; }

    /** 设某骨的三轴旋转并标记。 */
    public void setRot(int bone, float x, float y, float z) {
        // Setting a rotation marks both hasRot and set.
        rotX[bone] = x; rotY[bone] = y; rotZ[bone] = z;
        hasRot[bone] = true; set[bone] = true;
    }

    /** 设某骨的弯曲角 x,清零 Y/Z 分量。 */
    public void setBend(int bone, float x) {
        // setBend also raises set, so a bone that only has a bend still counts for blendBone and
        // any().
        bendX[bone] = x; bendY[bone] = 0; bendZ[bone] = 0;
        hasBend[bone] = true; set[bone] = true;
    }

    /// 向零姿态淡出:f=1 不变,f=0 归零;旋转走四元数插值,位移/弯曲线性缩放,缩放不动。
    public void fade(float f) {
        // Any f of 1 or more returns immediately; scale and all flags are never changed here, so
        // at f=0 the bones are still marked as set even though their values are zero.
        if (f >= 1) return;
        for (int i = 0; i < COUNT; i++) {
            float rx = rotX[i], ry = rotY[i], rz = rotZ[i];
            // Zeroing first and then blending toward the saved angles with weight f leaves the
            // rotation a fraction f of the way from zero. For example, f=0.5 gives roughly half
            // the original angle.
            rotX[i] = rotY[i] = rotZ[i] = 0;                       // 从零姿态插值到原旋转
            blendRot(this, i, rx, ry, rz, f);
            posX[i] *= f; posY[i] *= f; posZ[i] *= f;
            bendX[i] *= f; bendY[i] *= f; bendZ[i] *= f;
        }
    }

    /**
     * Only set is consulted. A bone counts once any writer, setBend included, has raised it.
     */
    public boolean any() { for (boolean b : set) if (b) return true; return false; }

    /** Puts this pose on the model: {@link PoseApplier#apply}. */
    public void applyTo(HumanoidModel<?> m, LivingEntity entity, float netHeadYaw, float headPitch) {
        // This call only delegates; PoseApplier.apply does all the work of writing to the model.
        PoseApplier.apply(this, m, entity, netHeadYaw, headPitch);
    }
}
