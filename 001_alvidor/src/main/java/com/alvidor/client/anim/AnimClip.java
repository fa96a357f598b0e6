/*
 * Parses a JSON clip into per-bone rotation, position and scale keyframe tracks and samples them
 * at a time into an AnimPose, blending by weight over what earlier layers already wrote. parse
 * fills the tracks through track and gives null when no recognised bone carries any track. sample
 * wraps or clamps the time and calls eval per track. eval finds the key pair around the time and
 * interpolates linearly or along a Catmull-Rom curve whose outer keys come from neighbour and
 * ring. The pose's set flags decide whether a layer overwrites a bone or blends into it.
 */
package com.alvidor.client.anim;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import javax.annotation.Nullable;

/**
 * Один клип поз: набор треков по костям, времени и интерполяции. JSON-схема:
 * { "length":s, "loop":bool, "weapon_pivot":[x,y,z], "bones":{ "<кость>":{ "rot":[{t,v,ease}], "pos":[...], "scl":[...] } } }.
 * ease: linear / catmullrom / smooth (последние два — гладко).
 */
public final class AnimClip {

    /** Один ключ трека: момент t, значение v, тип интерполяции-«к этому ключу» (k.smooth). */
    private static final class Key {
        /**
         * x, y, z are the three components of v; eval uses Catmull-Rom for a segment when either
         * of its end keys is smooth.
         */
        final float t, x, y, z;
        final boolean smooth;
        Key(float t, float x, float y, float z, boolean smooth) { this.t = t; this.x = x; this.y = y; this.z = z; this.smooth = smooth; }
    }

    public final float length;
    public final boolean loop;
    public final float pivotWX, pivotWY, pivotWZ;   // из weapon_pivot

    /**
     * Rows are indexed by AnimPose.indexOf and are either null or non-empty. Keys keep file order
     * unsorted, while eval's search assumes ascending t.
     */
    private final Key[][] rot, pos, scl;             // [bone][...], null если нет трека

    private AnimClip(float length, boolean loop, float pivotWX, float pivotWY, float pivotWZ) {
        // Clamping keeps the modulo in sample and the spans in eval off zero; a length of 0
        // becomes 0.001.
        this.length = Math.max(0.001f, length);
        this.loop = loop;
        this.pivotWX = pivotWX; this.pivotWY = pivotWY; this.pivotWZ = pivotWZ;
        this.rot = new Key[AnimPose.COUNT][];
        this.pos = new Key[AnimPose.COUNT][];
        this.scl = new Key[AnimPose.COUNT][];
    }

    public boolean has(int bone) { return rot[bone] != null || pos[bone] != null || scl[bone] != null; }

    @Nullable
    public static AnimClip parse(JsonObject o) {
        // Defaults are length 1, no loop and a zero pivot; weapon_pivot counts only with at least
        // three entries.
        float len = o.has("length") ? o.get("length").getAsFloat() : 1f;
        boolean loop = o.has("loop") && o.get("loop").getAsBoolean();
        float px = 0, py = 0, pz = 0;
        JsonArray wp = o.getAsJsonArray("weapon_pivot");
        if (wp != null && wp.size() >= 3) { px = wp.get(0).getAsFloat(); py = wp.get(1).getAsFloat(); pz = wp.get(2).getAsFloat(); }
        AnimClip clip = new AnimClip(len, loop, px, py, pz);
        JsonObject bones = o.getAsJsonObject("bones");
        if (bones == null) return null;
        boolean any = false;
        for (String name : bones.keySet()) {
            int idx = AnimPose.indexOf(name);
            // Names AnimPose.indexOf does not know give a negative index and are ignored.
            if (idx < 0) continue;
            JsonObject bo = bones.getAsJsonObject(name);
            if (bo == null) continue;
            clip.rot[idx] = track(bo, "rot");
            clip.pos[idx] = track(bo, "pos");
            clip.scl[idx] = track(bo, "scl");
            any |= clip.has(idx);
        }
        // A clip whose known bones have no tracks at all is discarded as null.
        return any ? clip : null;
    }

    @Nullable
    private static Key[] track(JsonObject bo, String field) {
        if (!bo.has(field)) return null;
        JsonArray ja = bo.getAsJsonArray(field);
        if (ja == null || ja.isEmpty()) return null;
        Key[] out = new Key[ja.size()];
        for (int i = 0; i < ja.size(); i++) {
            JsonObject k = ja.get(i).getAsJsonObject();
            JsonArray v = k.getAsJsonArray("v");
            // A missing t means 0, and any ease other than catmullrom or smooth is linear.
            float t = k.has("t") ? k.get("t").getAsFloat() : 0f;
            String ease = k.has("ease") ? k.get("ease").getAsString() : "linear";
            // catmullrom/smooth — кривая Кэтмулла-Рома (через соседние ключи); иначе линейно.
            boolean smooth = "catmullrom".equals(ease) || "smooth".equals(ease);
            // A key with v missing or shorter than three becomes (0, 0, 0) rather than being
            // dropped.
            out[i] = (v != null && v.size() >= 3)
                    ? new Key(t, v.get(0).getAsFloat(), v.get(1).getAsFloat(), v.get(2).getAsFloat(), smooth)
                    : new Key(t, 0, 0, 0, smooth);
        }
        return out;
    }

    /** Удобство: семплировать клип с ЕГО loop. */
    public void sample(float time, AnimPose out, float weight) {
        sample(time, out, weight, this.loop);
    }

    /** Семплирует в t=time с весом weight (0..1) поверх out. loopOverride задаёт зацикливание вместо loop клипа. */
    public void sample(float time, AnimPose out, float weight, boolean loopOverride) {
        if (weight <= 0f) return;
        // Looped, time 5 with length 2 gives 1; open, time is capped at length. A negative result
        // then gets length added once in either mode, so -0.5 gives 1.5.
        float t = loopOverride ? (time % length) : Math.min(time, length);
        if (t < 0f) t += length;
        boolean loop = loopOverride;
        for (int b = 0; b < AnimPose.COUNT; b++) {
            if (!has(b)) continue;
            float[] r = eval(rot[b], t, loop);
            float[] p = eval(pos[b], t, loop);
            float[] s = eval(scl[b], t, loop);
            if (r != null) {
                // Overwriting writes the value scaled by the weight, so rotation 20 at weight 0.5
                // gives 10. Blending moves from the stored value, so stored 10, target 20, weight
                // 0.25 gives 12.5. Weights of 1 or more always overwrite.
                if (weight >= 1f || !out.set[b]) { out.rotX[b] = r[0] * (weight >= 1f ? 1f : weight); out.rotY[b] = r[1] * (weight >= 1f ? 1f : weight); out.rotZ[b] = r[2] * (weight >= 1f ? 1f : weight); }
                else { out.rotX[b] += (r[0] - out.rotX[b]) * weight; out.rotY[b] += (r[1] - out.rotY[b]) * weight; out.rotZ[b] += (r[2] - out.rotZ[b]) * weight; }
                out.hasRot[b] = true;
            }
            if (p != null) {
                if (weight >= 1f || !out.set[b]) { out.posX[b] = p[0] * (weight >= 1f ? 1f : weight); out.posY[b] = p[1] * (weight >= 1f ? 1f : weight); out.posZ[b] = p[2] * (weight >= 1f ? 1f : weight); }
                else { out.posX[b] += (p[0] - out.posX[b]) * weight; out.posY[b] += (p[1] - out.posY[b]) * weight; out.posZ[b] += (p[2] - out.posZ[b]) * weight; }
                out.hasPos[b] = true;
            }
            // A first scale layer of 2 at weight 0.5 gives 1.5.
            if (s != null) {
                // Первый слой масштаба блендится от единицы, последующие — от уже набранного значения.
                if (weight >= 1f || !out.set[b]) { out.sclX[b] = 1f + (s[0] - 1f) * Math.min(1f, weight); out.sclY[b] = 1f + (s[1] - 1f) * Math.min(1f, weight); out.sclZ[b] = 1f + (s[2] - 1f) * Math.min(1f, weight); }
                else { out.sclX[b] += (s[0] - out.sclX[b]) * weight; out.sclY[b] += (s[1] - out.sclY[b]) * weight; out.sclZ[b] += (s[2] - out.sclZ[b]) * weight; }
                out.hasScl[b] = true;
            }
            // sample only raises this flag, so every later sample into the same pose blends this
            // bone instead of overwriting it.
            out.set[b] = true;
            // Bone 6 takes the clip's pivot unweighted whenever the clip has a track for it, so
            // the last such clip sampled wins.
            if (b == 6) { out.weaponPivotX = pivotWX; out.weaponPivotY = pivotWY; out.weaponPivotZ = pivotWZ; }
        }
    }

    /** Ключ для касательной Кэтмулл-Рома: вне диапазона — зажим (открытый клип) или перенос кольца (loop). */
    private Key neighbour(Key[] ks, int i, boolean loop) {
        // Open clips clamp, so -1 reads key 0 and n reads key n-1. Looped clips wrap over the
        // ring, where with ring 4, index -1 reads key 3 and 5 reads key 1.
        if (!loop) return ks[Math.max(0, Math.min(ks.length - 1, i))];
        int ring = ring(ks, true);
        return ks[((i % ring) + ring) % ring];
    }

    /** Размер кольца зацикленного трека: финальный ключ, совпадающий со стартовым, исключаем. */
    private int ring(Key[] ks, boolean loop) {
        int n = ks.length;
        // A closing key equal to the first within 1e-4 per component is left out of the ring, so
        // wrapping does not pass through the same point twice.
        return (loop && n >= 3 && sameValue(ks[0], ks[n - 1])) ? n - 1 : n;
    }

    private static boolean sameValue(Key a, Key b) {
        return Math.abs(a.x - b.x) < 1e-4f && Math.abs(a.y - b.y) < 1e-4f && Math.abs(a.z - b.z) < 1e-4f;
    }

    /** Кривая Кэтмулла-Рома (сплайн через точки): касательные v_i = (next − prev) / 2. */
    private static float catmull(float p0, float p1, float p2, float p3, float f) {
        // The curve returns p1 at f = 0 and p2 at f = 1.
        float m1 = (p2 - p0) * 0.5f;        // касательная в p1
        float m2 = (p3 - p1) * 0.5f;        // касательная в p2
        float f2 = f * f, f3 = f2 * f;
        return (2 * p1 - 2 * p2 + m1 + m2) * f3 + (-3 * p1 + 3 * p2 - 2 * m1 - m2) * f2 + m1 * f + p1;
    }

    @Nullable
    private float[] eval(@Nullable Key[] ks, float t, boolean loop) {
        if (ks == null) return null;
        // A single key is constant over the whole clip.
        if (ks.length == 1) return new float[]{ks[0].x, ks[0].y, ks[0].z};
        int ia = 0;
        // ia ends at the last key whose t is at or before the time.
        for (int i = 0; i < ks.length; i++) { if (ks[i].t <= t) ia = i; else break; }
        // Before the first key: an open clip holds the first key, a looped one wraps from the last key.
        if (t < ks[0].t) {
            if (!loop) return new float[]{ks[0].x, ks[0].y, ks[0].z};
            // Shifting t by length lets the wrap segment from the last key to the first use the
            // formula below. With length 2, keys at 0.5 and 1.5 and t 0.2, t becomes 2.2, span is
            // 1 and f is 0.7.
            ia = ks.length - 1;
            t += length;
        }
        int ic = ia + 1;
        float f;
        // Past the last key, an open clip holds it, while a looped clip interpolates toward key 0
        // across the clip end.
        if (ic >= ks.length) {
            if (!loop) return new float[]{ks[ia].x, ks[ia].y, ks[ia].z};
            ic = 0;
            float span = (length - ks[ia].t) + ks[0].t;
            // Keys closer than 1e-5 give f = 0, so the value jumps straight to the later key.
            f = span > 0.00001f ? (t - ks[ia].t) / span : 0f;
        } else {
            float span = ks[ic].t - ks[ia].t;
            f = span > 0.00001f ? (t - ks[ia].t) / span : 0f;
        }
        Key a = ks[ia], c = ks[ic];
        // Хоть один край помечен smooth и ключей ≥3 → кривая Кэтмулла-Рома через соседние ключи; иначе линейно.
        if ((a.smooth || c.smooth) && ks.length >= 3) {
            // At an open clip's ends ia-1 or ic+1 falls outside, so neighbour repeats the end key
            // as the outer point.
            Key b = neighbour(ks, ia - 1, loop), d = neighbour(ks, ic + 1, loop);
            return new float[]{ catmull(b.x, a.x, c.x, d.x, f), catmull(b.y, a.y, c.y, d.y, f), catmull(b.z, a.z, c.z, d.z, f) };
        }
        return new float[]{ a.x + (c.x - a.x) * f, a.y + (c.y - a.y) * f, a.z + (c.z - a.z) * f };
    }
}
