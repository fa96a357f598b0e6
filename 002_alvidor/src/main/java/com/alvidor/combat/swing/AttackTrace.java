package com.alvidor.combat.swing;

import com.alvidor.combat.limb.BodyRig;

import javax.annotation.Nullable;

import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Кадры взмаха клинка: в каждой строке два конца лезвия — черен (stern) и
 * острие (spitze), каждый в трёх осях, в пикселях модели; по желанию ещё
 * нормаль плоскости взмаха.
 *
 * <p>{@link #sampleWorld} даёт мировые концы клинка, {@link #sampleNormal} —
 * мировую нормаль плоскости взмаха.
 */
public final class AttackTrace {

    /** Строка: stern(x,y,z) + spitze(x,y,z) [+ nx,ny,nz] в пикселях модели. */
    private final float[][] blade;
    /** Доля длины лезвия, на которую черен выдвигается назад при замахе из-за спины. */
    private static final float HILT_BACK_EXTEND = 0.15F;
    /** Трейс конечности: не растягивается под длину оружия. */
    public final boolean limb;

    private AttackTrace(float[][] blade, boolean limb) {
        this.blade = blade;
        this.limb = limb;
    }

    public static AttackTrace of(float[][] blade) {
        return new AttackTrace(blade, false);
    }

    public static AttackTrace of(float[][] blade, boolean limb) {
        return new AttackTrace(blade, limb);
    }

    /** Во сколько раз растянуть лезвие, чтобы его длина совпала с длиной оружия в руке. */
    private static float lengthScale(LivingEntity mob, float sx, float sy, float sz, float tx, float ty, float tz) {
        float len = (float) Math.sqrt((tx - sx) * (tx - sx) + (ty - sy) * (ty - sy) + (tz - sz) * (tz - sz));
        // A blade of near-zero length would divide by zero, so it keeps its trace length.
        if (len < 0.001f) return 1f;
        return WeaponLength.of(mob.m_21205_()) * 16f / len;
    }

    /** Левша: трейс зеркалится по X. */
    static boolean mirrored(LivingEntity mob) {
        return mob.m_5737_() == HumanoidArm.LEFT;
    }

    /** Число интервалов; сэмплов позиций {@link #ticks()} + 1. */
    public int ticks() {
        return blade.length - 1;
    }

    /** Мировые концы лезвия (stern, spitze) в момент {@code time}; в {@code out}. */
    public void sampleWorld(LivingEntity mob, float time, Vec3[] out) {
        sampleWorld(mob, time, out, true);
    }

    /**
     * Мировые концы лезвия в момент {@code time}; при {@code stretched} лезвие
     * растягивается под длину оружия, а черен выдвигается назад.
     */
    public void sampleWorld(LivingEntity mob, float time, Vec3[] out, boolean stretched) {
        // Clamping keeps i + 1 within the rows and f below 1. With 5 rows the latest time is
        // 3.999, so i = 3 blends rows 3 and 4. A one-row trace clamps to 0.
        float t = Math.max(0f, Math.min(time, blade.length - 1.001f));
        int i = (int) t;
        float f = t - i;
        float[] a = blade[i];
        // The min guards a single-row trace, where both ends of the blend are row 0.
        float[] b = blade[Math.min(i + 1, blade.length - 1)];
        float sx = lerp(a[0], b[0], f), sy = lerp(a[1], b[1], f), sz = lerp(a[2], b[2], f);
        float tx = lerp(a[3], b[3], f), ty = lerp(a[4], b[4], f), tz = lerp(a[5], b[5], f);
        // A left-handed mob mirrors only the X of both ends. Y and Z keep their sign.
        if (mirrored(mob)) {
            sx = -sx;
            tx = -tx;
        }
        // Stretch factor: a 10 px trace blade and a weapon that WeaponLength.of puts at 1.25 (×16
        // = 20 px) give k = 2. Limb traces and unstretched samples keep k = 1.
        float k = stretched && !limb ? lengthScale(mob, sx, sy, sz, tx, ty, tz) : 1f;
        // The hilt backs off only when the stern is behind the body. At sz = -1 the pull is 0, at
        // sz = -2.5 it is 0.075, and from sz = -4 it is the full 0.15 of the blade.
        float back = stretched && !limb
                ? HILT_BACK_EXTEND * Math.max(0f, Math.min(1f, (-sz - 1f) / 3f))
                : 0f;
        // The hilt shift uses the unstretched stern→tip vector, so it does not grow with k. The
        // caller's out needs at least two slots.
        out[0] = toWorld(mob, sx - (tx - sx) * back, sy - (ty - sy) * back, sz - (tz - sz) * back);
        out[1] = toWorld(mob, sx + (tx - sx) * k, sy + (ty - sy) * k, sz + (tz - sz) * k);
    }

    /**
     * Мировая нормаль плоскости взмаха в момент {@code time}, либо {@code null},
     * если у трейса нет столбцов нормали или она вырождена.
     */
    @Nullable
    public Vec3 sampleNormal(LivingEntity mob, float time) {
        // Only the first row is checked for the three normal columns.
        if (blade.length == 0 || blade[0].length < 9) return null;
        float t = Math.max(0f, Math.min(time, blade.length - 1.001f));
        int i = (int) t;
        float f = t - i;
        float[] a = blade[i];
        float[] b = blade[Math.min(i + 1, blade.length - 1)];
        float nx = lerp(a[6], b[6], f);
        float ny = lerp(a[7], b[7], f);
        float nz = lerp(a[8], b[8], f);
        if (mirrored(mob)) nx = -nx;
        Vec3 n = toWorldDir(mob, nx, ny, nz);
        double len = n.m_82553_();
        // A normal that comes out near zero has no direction and is reported as null.
        if (len < 1e-6) return null;
        return n.m_82490_(1.0 / len);
    }

    /** Направление из пикселей модели в мир: наклон корпуса, затем поворот по телу. */
    private Vec3 toWorldDir(LivingEntity mob, float vx, float vy, float vz) {
        float s = BodyRig.scale(mob);
        // Model Y runs downward, so a direction flips its sign. A direction gets no 1.501 offset
        // and no waist pivot, unlike toWorld.
        double px = vx / 16.0 * s, pz = vz / 16.0 * s, py = -vy / 16.0 * s;
        float lean = AttackMoves.leanFor(mob.m_146909_());
        double c = Math.cos(lean), sn = Math.sin(lean);
        double py2 = py * c + pz * sn;
        double pz2 = -py * sn + pz * c;
        float yaw = mob.f_20883_ * (float) Math.PI / 180f;
        double cos = Math.cos(yaw), sin = Math.sin(yaw);
        // At yaw 0, model +X maps to world +X and model +Z maps to world -Z.
        return new Vec3(px * cos + pz2 * sin, py2, px * sin - pz2 * cos);
    }

    /** Точка из пикселей модели в локальный кадр сущности (y вверх от ног). */
    private Vec3 toLocal(LivingEntity mob, float x, float y, float z) {
        float s = BodyRig.scale(mob);
        double px = x / 16.0 * s, pz = z / 16.0 * s;
        double py = (1.501 - y / 16.0) * s;
        return new Vec3(px, py, pz);
    }

    private static float lerp(float a, float b, float f) {
        return a + (b - a) * f;
    }

    /** Пиксели модели → мир: наклон корпуса вокруг пояса, затем поворот по телу и сдвиг к позиции. */
    private Vec3 toWorld(LivingEntity mob, float x, float y, float z) {
        float s = BodyRig.scale(mob);
        double px = x / 16.0 * s, pz = z / 16.0 * s;
        // Model Y grows downward from a point 1.501 × scale above the feet. For example, y = 24 px
        // gives (1.501 - 1.5) · s = 0.001 · s.
        double py = (1.501 - y / 16.0) * s;
        float lean = AttackMoves.leanFor(mob.m_146909_());
        double c = Math.cos(lean), sn = Math.sin(lean);
        // The lean pivots around waist height, so a point at the waist keeps its Y.
        double waistY = (1.501 - AttackMoves.waistPixels(mob) / 16.0) * s;
        double pyRel = py - waistY;
        py = pyRel * c + pz * sn + waistY;
        pz = -pyRel * sn + pz * c;
        float yaw = mob.f_20883_ * (float) Math.PI / 180f;
        double cos = Math.cos(yaw), sin = Math.sin(yaw);
        return new Vec3(mob.m_20185_() + px * cos + pz * sin,
                mob.m_20186_() + py,
                mob.m_20189_() + px * sin - pz * cos);
    }
}
