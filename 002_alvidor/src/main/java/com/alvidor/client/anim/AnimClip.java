package com.alvidor.client.anim;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import javax.annotation.Nullable;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Распарсенный клип: треки по костям, ключи в порядке возрастания времени.
 */
public final class AnimClip {

    /** Один ключ: время t, значения x/y/z, признак гладкой интерполяции. */
    private static final class Key {
        /**
         * Keys are immutable; armsToTorso replaces whole keys instead of editing their values.
         */
        final float t, x, y, z;
        final boolean smooth; // ease catmullrom/smooth — интерполировать гладко, не линейно

        Key(float t, float x, float y, float z, boolean smooth) {
            this.t = t; this.x = x; this.y = y; this.z = z; this.smooth = smooth;
        }
    }

    /**
     * Never below 0.001 because of the constructor clamp, so the divisions and modulos by length
     * stay finite.
     */
    public final float length;
    public final boolean loop;
    /** Точка опоры оружия из поля weapon_pivot; копируется в weaponPivot позы. */
    public final float pivotWX, pivotWY, pivotWZ;
    /** Треки по индексу AnimPose; null, если кость не вращается в этом клипе. */
    private final Key[][] rot = new Key[AnimPose.COUNT][];
    private final Key[][] pos = new Key[AnimPose.COUNT][];
    private final Key[][] scl = new Key[AnimPose.COUNT][];
    /** Трек "bend" — сгиб сустава. */
    private final Key[][] bend = new Key[AnimPose.COUNT][];
    /** "rig": "vanilla" в JSON — Hermite-интерполяция с учётом спанов соседних сегментов. */
    public boolean vanillaRig;
    /** Длина шага из поля "stride" (0 — не задана). */
    public float stride;

    /**
     * Фаза клипа (0..1), на которой разница rotX костей 5 и 4 максимальна (right) или
     * минимальна (left). Считается один раз по 48 сэмплам и кешируется.
     */
    public float spreadPhase(boolean right) {
        if (spread == null) {
            AnimPose tmp = new AnimPose();
            // If every difference is NaN, no comparison succeeds and the defaults stay: phase 0
            // for right and 24/48 = 0.5 for left.
            float best = -1e9f, worst = 1e9f; int pBest = 0, pWorst = 24;
            for (int i = 0; i < 48; i++) {
                // Example: i = 12 gives phase 0.25, which is sampled at 0.25 * length.
                float ph = i / 48f;
                // Every sample starts from the same pose, so bones this clip does not drive carry
                // nothing over from the previous step.
                tmp.clear();
                sample(ph * length, tmp, 1f);
                float d = tmp.rotX[5] - tmp.rotX[4];
                if (d > best) { best = d; pBest = i; }
                if (d < worst) { worst = d; pWorst = i; }
            }
            // Strict comparisons keep the earliest sample when values tie.
            spread = new float[] {pBest / 48f, pWorst / 48f}; // [0]=right, [1]=left
        }
        return spread[right ? 0 : 1];
    }
    private float[] spread;

    private AnimClip(float length, boolean loop, float px, float py, float pz) {
        this.length = Math.max(0.001f, length);
        this.loop = loop;
        this.pivotWX = px; this.pivotWY = py; this.pivotWZ = pz;
    }

    public boolean has(int bone) {
        return rot[bone] != null || pos[bone] != null || scl[bone] != null || bend[bone] != null;
    }

    // ─── парсинг ─────────────────────────────────────────────────────────────

    @Nullable
    public static AnimClip parse(JsonObject o) {
        // Key times "t" are in the same units as length.
        float len = o.has("length") ? o.get("length").getAsFloat() : 1f;
        boolean loop = o.has("loop") && o.get("loop").getAsBoolean();
        float px = 0, py = 0, pz = 0;
        JsonArray wp = o.getAsJsonArray("weapon_pivot");
        if (wp != null && wp.size() >= 3) {
            px = wp.get(0).getAsFloat();
            py = wp.get(1).getAsFloat();
            pz = wp.get(2).getAsFloat();
        }
        AnimClip clip = new AnimClip(len, loop, px, py, pz);
        clip.vanillaRig = o.has("rig") && "vanilla".equals(o.get("rig").getAsString());
        clip.stride = o.has("stride") ? o.get("stride").getAsFloat() : 0f;

        JsonObject bones = o.getAsJsonObject("bones");
        // A file without a "bones" object gives no clip, and the loader skips it.
        if (bones == null) return null;

        boolean any = false;
        for (String name : bones.keySet()) {
            int idx = AnimPose.indexOf(name);
            // Unknown bone names are ignored without any message.
            if (idx < 0) continue;
            JsonObject b = bones.getAsJsonObject(name);
            if (b == null) continue;
            clip.rot[idx]  = track(b, "rot");
            clip.pos[idx]  = track(b, "pos");
            clip.scl[idx]  = track(b, "scl");
            clip.bend[idx] = track(b, "bend");
            // A bone counts only if at least one of its tracks has a key. Missing or empty arrays
            // give null tracks.
            any |= clip.has(idx);
        }
        if (!any) return null;
        // The order matters. rotQ is built from the arm keys after they are converted, so swapping
        // these calls would cache the arms in the hip frame.
        clip.armsToTorso();
        clip.buildQuats();
        return clip;
    }

    /**
     * Переводит rot-треки рук (кости 2 и 3) из системы бедра в систему груди (кость 1):
     * ключ руки умножается слева на обратное вращение груди в тот же момент времени.
     * Без трека груди ничего не делает.
     */
    private void armsToTorso() {
        if (rot[1] == null) return;
        Matrix3f rb = new Matrix3f(), ra = new Matrix3f();
        Vector3f e = new Vector3f();
        for (int arm : new int[] {2, 3}) {
            Key[] ks = rot[arm];
            if (ks == null) continue;
            for (int i = 0; i < ks.length; i++) {
                // The chest is read through eval as Euler values because rotQ is not built yet.
                // The chest keys stay unconverted, since only bones 2 and 3 change.
                float[] b = eval(rot[1], ks[i].t, loop);
                rb.rotationZYX(b[2], b[1], b[0]);
                ra.rotationZYX(ks[i].z, ks[i].y, ks[i].x);
                // The transpose of a rotation matrix is its inverse. rb is changed in place, but
                // rotationZYX rebuilds it on every pass.
                rb.transpose().mul(ra).getEulerAnglesZYX(e);
                // Only the values at each arm key's own time are converted. Between keys the arm
                // still interpolates on its own.
                ks[i] = new Key(ks[i].t, e.x, e.y, e.z, ks[i].smooth);
            }
        }
    }

    // ─── кватернион-треки ────────────────────────────────────────────────────

    /** Кеш: кость → массив кватернионов x,y,z,w по ключам, уже в hemisphere-continuity. */
    private final float[][] rotQ = new float[AnimPose.COUNT][];

    private void buildQuats() {
        Quaternionf q = new Quaternionf();
        for (int b = 0; b < AnimPose.COUNT; b++) {
            Key[] ks = rot[b];
            if (ks == null) continue;
            float[] out = new float[ks.length * 4];
            for (int i = 0; i < ks.length; i++) {
                q.rotationZYX(ks[i].z, ks[i].y, ks[i].x);
                // q и -q — одна ротация; не даём интерполяции уходить длинной дугой.
                float sgn = 1f;
                if (i > 0) {
                    // Each key is compared with the previous key as already stored, sign flip
                    // included, so the whole chain stays in one hemisphere.
                    float dot = q.x * out[(i - 1) * 4] + q.y * out[(i - 1) * 4 + 1]
                            + q.z * out[(i - 1) * 4 + 2] + q.w * out[(i - 1) * 4 + 3];
                    if (dot < 0) sgn = -1f;
                }
                out[i * 4] = q.x * sgn; out[i * 4 + 1] = q.y * sgn;
                out[i * 4 + 2] = q.z * sgn; out[i * 4 + 3] = q.w * sgn;
            }
            rotQ[b] = out;
        }
    }

    /** Длина сегмента от a до c в секундах; в лупе через шов — с добавкой length. */
    private float segSpan(Key a, Key c, boolean looping) {
        float d = c.t - a.t;
        // Across the loop seam, a at 0.9 and c at 0.1 with length 1 give d = -0.8 + 1 = 0.2.
        if (looping && d <= 1e-5f) d += length;
        return Math.max(1e-5f, d);
    }
    /** Время от a до b (в лупе — по кольцу); fallback, если оно почти нулевое. */
    private float gap(Key a, Key b, boolean looping, float fallback) {
        float d = b.t - a.t;
        // Java % keeps the sign of the dividend: -0.8 % 1 = -0.8, which becomes 0.2.
        if (looping) { d %= length; if (d < 0) d += length; }
        // With the fallback, the neighbour gap equals the span, so span / (span + gap) = 0.5.
        return d > 1e-5f ? d : fallback;
    }
    /** Индекс соседнего ключа: в лупе — по кольцу, иначе клэмп. */
    private int neighbourIndex(Key[] ks, int i, boolean looping) {
        if (!looping) return Math.max(0, Math.min(ks.length - 1, i));
        int ring = ring(ks, true);
        // The ring skips a duplicate end key. With 5 keys whose last equals the first, ring is 4,
        // i = -1 gives 3 and i = 5 gives 1.
        return ((i % ring) + ring) % ring;
    }

    /** Временные объекты для перевода кватерниона в эйлеры — свои на каждый поток. */
    private static final ThreadLocal<Quaternionf> RQ_TL = ThreadLocal.withInitial(Quaternionf::new);
    /**
     * The scratch objects never leave toEuler; callers get a new array each time.
     */
    private static final ThreadLocal<Vector3f> RE_TL = ThreadLocal.withInitial(Vector3f::new);

    /**
     * Вращение кости в эйлерах {x,y,z}, интерполяция на кватернионах. По умолчанию — линейно;
     * если хоть один из ключей сегмента помечен ease catmullrom/smooth — Catmull-Rom, а для
     * vanillaRig — Hermite с учётом спанов соседей. null — трека нет.
     */
    @Nullable
    private float[] evalRot(int b, float t, boolean looping) {
        Key[] ks = rot[b];
        float[] qs = rotQ[b];
        if (ks == null || qs == null) return null;
        float[] q = new float[4];
        if (ks.length == 1) {
            System.arraycopy(qs, 0, q, 0, 4);
        } else {
            int ia = 0;
            // This scan assumes ascending key times, and parsing does not sort them. For t before
            // the first key of an open clip, ia stays 0 and the clamp below holds that key.
            for (int i = 0; i < ks.length; i++) if (ks[i].t <= t) ia = i; else break;
            // Before the first key a looped clip wraps from the last key.
            if (looping && t < ks[0].t) { ia = ks.length - 1; t += length; }
            int ic = ia + 1;
            float f;
            if (ic >= ks.length) {
                if (!looping) {
                    System.arraycopy(qs, ia * 4, q, 0, 4);
                    return toEuler(q);
                }
                ic = 0;
                // Wrap span example: length 2, last key at 1.5, first at 0.25 gives span 0.75.
                float span = length - ks[ia].t + ks[0].t;
                f = span > 1e-5f ? (t - ks[ia].t) / span : 0f;
            } else {
                float span = ks[ic].t - ks[ia].t;
                f = span > 1e-5f ? (t - ks[ia].t) / span : 0f;
            }
            f = Math.max(0f, Math.min(1f, f));
            // кватернионы с непрерывностью по полушарию (q и -q — одна ротация)
            float[] a = sub(qs, ia, null), c = sub(qs, ic, a);
            Key ka = ks[ia], kc = ks[ic];
            // Splines need three or more keys. With two keys the segment is linear even when it is
            // marked smooth.
            if (ks.length >= 3 && (vanillaRig || ka.smooth || kc.smooth)) {
                // соседние ключи сегмента для сплайна
                int ip = ia - 1, in = ic + 1;
                int jp = neighbourIndex(ks, ip, looping), jn = neighbourIndex(ks, in, looping);
                float[] p0 = sub(qs, jp, a), p3 = sub(qs, jn, c);
                if (vanillaRig) {
                    // касательные масштабируются отношением спана сегмента к спанам соседей
                    float span = segSpan(ka, kc, looping);
                    // Example: span 0.5 and previous gap 0.5 give 0.5; a gap of 1.5 gives 0.25.
                    float ka2 = span / (span + gap(ks[jp], ka, looping, span));
                    float kc2 = span / (span + gap(kc, ks[jn], looping, span));
                    float f2 = f * f, f3 = f2 * f;
                    float h00 = 2 * f3 - 3 * f2 + 1, h10 = f3 - 2 * f2 + f;
                    float h01 = -2 * f3 + 3 * f2, h11 = f3 - f2;
                    for (int k = 0; k < 4; k++) {
                        // Hermite: a,c — сегмента, p0,p3 — соседей.
                        q[k] = h00 * a[k] + h10 * (c[k] - p0[k]) * ka2
                             + h01 * c[k] + h11 * (p3[k] - a[k]) * kc2;
                    }
                } else {
                    for (int k = 0; k < 4; k++) q[k] = catmull(p0[k], a[k], c[k], p3[k], f);
                }
            } else {
                // A blended quaternion is not unit length; toEuler normalizes it.
                for (int k = 0; k < 4; k++) q[k] = a[k] + (c[k] - a[k]) * f;
            }
        }
        return toEuler(q);
    }

    /** Кватернион q[i] (x,y,z,w), поправленный по полушарию на ref — в новый массив [4]. */
    private static float[] sub(float[] qs, int i, @Nullable float[] ref) {
        float[] q = {qs[i * 4], qs[i * 4 + 1], qs[i * 4 + 2], qs[i * 4 + 3]};
        if (ref != null && q[0] * ref[0] + q[1] * ref[1] + q[2] * ref[2] + q[3] * ref[3] < 0) {
            for (int k = 0; k < 4; k++) q[k] = -q[k];
        }
        return q;
    }

    private static float[] toEuler(float[] q) {
        Vector3f RE = RE_TL.get();
        // Normalizing is needed because linear and spline blends shrink or stretch the quaternion.
        AnimPose.eulerZYX(RQ_TL.get().set(q[0], q[1], q[2], q[3]).normalize(), RE);
        return new float[] {RE.x, RE.y, RE.z};
    }

    @Nullable
    private static Key[] track(JsonObject bone, String field) {
        if (!bone.has(field)) return null;
        JsonArray arr = bone.getAsJsonArray(field);
        if (arr == null || arr.isEmpty()) return null;
        Key[] out = new Key[arr.size()];
        for (int i = 0; i < arr.size(); i++) {
            JsonObject k = arr.get(i).getAsJsonObject();
            JsonArray v = k.getAsJsonArray("v");
            // A missing "t" puts the key at 0. A missing or short "v" gives a zero key but keeps
            // its ease.
            float t = k.has("t") ? k.get("t").getAsFloat() : 0f;
            String ease = k.has("ease") ? k.get("ease").getAsString() : "linear";
            boolean smooth = "catmullrom".equals(ease) || "smooth".equals(ease);
            out[i] = (v != null && v.size() >= 3)
                    ? new Key(t, v.get(0).getAsFloat(), v.get(1).getAsFloat(), v.get(2).getAsFloat(), smooth)
                    : new Key(t, 0, 0, 0, smooth);
        }
        return out;
    }

    // ─── сэмплинг ────────────────────────────────────────────────────────────

    /** Сэмплит в момент {@code time} с весом {@code weight} (0..1) поверх {@code out}. */
    public void sample(float time, AnimPose out, float weight) {
        sample(time, out, weight, loop); // луп берётся из клипа
    }

    /**
     * То же, но {@code looping} задаёт режим: false — после конца клипа держится последний
     * ключ (клэмп), независимо от флага loop в JSON.
     */
    public void sample(float time, AnimPose out, float weight, boolean looping) {
        // A weight of 0 or less leaves out untouched, set flags included.
        if (weight <= 0f) return;
        // NaN or infinite time is treated as 0.
        if (!Float.isFinite(time)) time = 0f;
        float t;
        if (looping && length > 1e-5f) {
            // Floor-based wrap keeps negative times in range: length 2 and time -0.5 give 1.5.
            t = time - (float) Math.floor(time / length) * length;
        } else {
            t = Math.max(0f, Math.min(time, length));
        }
        for (int b = 0; b < AnimPose.COUNT; b++) {
            if (!has(b)) continue;
            float[] r = evalRot(b, t, looping);
            float[] p = eval(pos[b], t, looping);
            float[] sc = eval(scl[b], t, looping);
            if (r != null) {
                if (weight >= 1f) { out.rotX[b] = r[0]; out.rotY[b] = r[1]; out.rotZ[b] = r[2]; }
                else {
                    // кость ещё не задана в позе — смешиваем от нуля
                    if (!out.set[b]) { out.rotX[b] = 0; out.rotY[b] = 0; out.rotZ[b] = 0; }
                    AnimPose.blendRot(out, b, r[0], r[1], r[2], weight);
                }
                out.hasRot[b] = true;
            }
            if (p != null) {
                // Position on a bone not yet set is scaled from zero: p = 4 at weight 0.5 gives 2.
                if (weight >= 1f || !out.set[b]) { out.posX[b] = p[0] * (weight >= 1 ? 1 : weight);
                    out.posY[b] = p[1] * (weight >= 1 ? 1 : weight); out.posZ[b] = p[2] * (weight >= 1 ? 1 : weight); }
                else { out.posX[b] += (p[0] - out.posX[b]) * weight; out.posY[b] += (p[1] - out.posY[b]) * weight;
                    out.posZ[b] += (p[2] - out.posZ[b]) * weight; }
                out.hasPos[b] = true;
            }
            if (sc != null) {
                // Scale blends from 1, not 0: sc = 3 at weight 0.5 gives 2.
                if (weight >= 1f || !out.set[b]) { out.sclX[b] = 1 + (sc[0] - 1) * Math.min(1, weight);
                    out.sclY[b] = 1 + (sc[1] - 1) * Math.min(1, weight); out.sclZ[b] = 1 + (sc[2] - 1) * Math.min(1, weight); }
                else { out.sclX[b] += (sc[0] - out.sclX[b]) * weight; out.sclY[b] += (sc[1] - out.sclY[b]) * weight;
                    out.sclZ[b] += (sc[2] - out.sclZ[b]) * weight; }
                out.hasScl[b] = true;
            }
            float[] bd = eval(bend[b], t, looping);
            if (bd != null) {
                if (weight >= 1f || !out.set[b] || !out.hasBend[b]) {
                    float w = Math.min(1f, weight); // сгиба ещё не было — масштабируем от нуля
                    out.bendX[b] = bd[0] * w; out.bendY[b] = bd[1] * w; out.bendZ[b] = bd[2] * w;
                } else { out.bendX[b] += (bd[0] - out.bendX[b]) * weight;
                    out.bendY[b] += (bd[1] - out.bendY[b]) * weight; out.bendZ[b] += (bd[2] - out.bendZ[b]) * weight; }
                out.hasBend[b] = true;
            } else if (weight >= 1f && (r != null || p != null)) out.hasBend[b] = false;
            // The pose takes vanillaRig from the last clip sampled at weight 0.5 or more.
            if (weight >= 0.5f) out.vanillaRig = vanillaRig;
            // This is set after all channels, so the blends above still see the pose as it was
            // before this clip.
            out.set[b] = true;
            // The pivot is copied without blending, whatever the weight.
            if (b == 6) { // кость точки опоры оружия
                out.weaponPivotX = pivotWX; out.weaponPivotY = pivotWY; out.weaponPivotZ = pivotWZ;
            }
        }
    }

    /** Ключ-сосед для сплайна: в лупе — по кольцу, иначе клэмп к краям трека. */
    private Key neighbour(Key[] ks, int i, boolean looping) {
        if (!looping) return ks[Math.max(0, Math.min(ks.length - 1, i))];
        int ring = ring(ks, true);
        return ks[((i % ring) + ring) % ring];
    }

    /** Сколько ключей в кольце лупа: последний ключ, равный первому, не считается. */
    private int ring(Key[] ks, boolean looping) {
        int n = ks.length;
        // Only values are compared, not times. Without looping the count is always n.
        return looping && n >= 3 && sameValue(ks[0], ks[n - 1]) ? n - 1 : n;
    }
    private static boolean sameValue(Key a, Key b) {
        return Math.abs(a.x - b.x) < 1e-4f && Math.abs(a.y - b.y) < 1e-4f && Math.abs(a.z - b.z) < 1e-4f;
    }

    /** Catmull-Rom между p1 и p2 (p0, p3 — соседи), f∈[0,1]. */
    private static float catmull(float p0, float p1, float p2, float p3, float f) {
        float v0 = (p2 - p0) * 0.5f;
        float v1 = (p3 - p1) * 0.5f;
        float f2 = f * f, f3 = f2 * f;
        // Cubic Hermite form: f = 0 gives p1 and f = 1 gives p2.
        return (2 * p1 - 2 * p2 + v0 + v1) * f3 + (-3 * p1 + 3 * p2 - 2 * v0 - v1) * f2 + v0 * f + p1;
    }

    @Nullable
    private float[] eval(@Nullable Key[] ks, float t, boolean looping) {
        if (ks == null) return null;
        if (ks.length == 1) return new float[] {ks[0].x, ks[0].y, ks[0].z};
        int ia = 0;
        for (int i = 0; i < ks.length; i++) if (ks[i].t <= t) ia = i; else break;
        // Before the first key a looped clip wraps from the last key.
        if (looping && t < ks[0].t) { ia = ks.length - 1; t += length; }
        int ic = ia + 1;
        float f;
        if (ic >= ks.length) {
            if (!looping) return new float[] {ks[ia].x, ks[ia].y, ks[ia].z}; // держим последний
            // интерполяция через шов к первому ключу
            ic = 0;
            float span = length - ks[ia].t + ks[0].t;
            f = span > 1e-5f ? (t - ks[ia].t) / span : 0f;
        } else {
            float span = ks[ic].t - ks[ia].t;
            f = span > 1e-5f ? (t - ks[ia].t) / span : 0f;
        }
        f = Math.max(0f, Math.min(1f, f));
        Key a = ks[ia], c = ks[ic];
        // With vanillaRig, every track of three or more keys uses Hermite, whatever its ease.
        if (vanillaRig && ks.length >= 3) {
            // Hermite с коэффициентами k = span/(span+gap).
            Key p0 = neighbour(ks, ia - 1, looping), p3 = neighbour(ks, ic + 1, looping);
            float span = segSpan(a, c, looping);
            float da = span + gap(p0, a, looping, span), dc = span + gap(c, p3, looping, span);
            float f2 = f * f, f3 = f2 * f;
            float h00 = 2 * f3 - 3 * f2 + 1, h10 = f3 - 2 * f2 + f;
            float h01 = -2 * f3 + 3 * f2, h11 = f3 - f2;
            float ka = span / da, kc = span / dc;
            return new float[] {
                h00 * a.x + h10 * (c.x - p0.x) * ka + h01 * c.x + h11 * (p3.x - a.x) * kc,
                h00 * a.y + h10 * (c.y - p0.y) * ka + h01 * c.y + h11 * (p3.y - a.y) * kc,
                h00 * a.z + h10 * (c.z - p0.z) * ka + h01 * c.z + h11 * (p3.z - a.z) * kc};
        }
        boolean smooth = (a.smooth || c.smooth) && ks.length >= 3;
        if (!smooth) return new float[] {a.x + (c.x - a.x) * f, a.y + (c.y - a.y) * f, a.z + (c.z - a.z) * f};
        Key p0 = neighbour(ks, ia - 1, looping);
        Key p3 = neighbour(ks, ic + 1, looping);
        return new float[] {catmull(p0.x, a.x, c.x, p3.x, f), catmull(p0.y, a.y, c.y, p3.y, f),
                catmull(p0.z, a.z, c.z, p3.z, f)};
    }
}
