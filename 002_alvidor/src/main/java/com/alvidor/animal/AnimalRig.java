/*
 * Loads an animal skeleton from a JSON resource once per rig name, caches it, and derives the leg
 * measurements that animation reads. load builds the part list parent-first and reads each leg's
 * pair, side and segment from its name. The constructor then indexes the names and counts the leg
 * pairs, and loadClips resolves clip part names through that index, so it must run after
 * construction. Later passes set splay flags, two-bone IK links, insect leg data, foot points, hip
 * height, swing limit and body half-size, in a fixed order because each pass reads flags the
 * earlier ones set. Finally the "motion" keys overwrite Motion fields, and a positive sweep turns
 * every leg part splayed and drops its IK link.
 */
package com.alvidor.animal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alvidor.combat.limb.LimbType;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Анатомический скелет животного из {@code assets/alvidor/rigs/animal_*.json}.
 * <p>
 * Длина ноги, legPairs и bodyHalf* выводятся из геометрии самих данных.
 */
public final class AnimalRig {

    /**
     * Один part модели в bb-пикселях.
     * <p>
     * {@code bend} — нога одним сегментом ({@code legNs} без суффикса
     * {@code _upper/_lower/_foot}).
     */
    public static final class Part {
        public final String name;
        public final int parent;                 // индекс или -1
        public final float ox, oy, oz, rx, ry, rz;
        /**
         * Six values per cube, taken from entries 2 to 7 of each JSON cube array: position x, y, z
         * then size x, y, z.
         */
        public final float[][] cubes;            // {x, y, z, sx, sy, sz}
        public final LimbType limb;
        /**
         * Pair number from the single digit in the part name, so at most ten pairs can be told
         * apart.
         */
        public final int legPair;                // 0 = передние, -1 = не нога
        public final int side;                   // +1 = left, -1 = right
        public final int legSeg;                 // 0 upper, 1 lower, 2 foot (-1 не нога)
        /**
         * Set by load: first from the leg's own shape, then copied across every segment of the
         * same pair and side, and forced true for all legs when motion.sweep is positive.
         */
        public boolean splayed;                   // раскинутая нога
        public boolean bend;                      // нога одним сегментом
        /**
         * For IK legs this is thigh + shin + footH; for insect legs thigh + shin; otherwise the
         * bottom of the first cube, at least 1.
         */
        public float legLen;                      // уровень ступни (от оси hip), px
        // Опорная точка ступни в системе координат модели.
        public float footX, footZ;
        public float footHalfD;

        /**
         * Estimated from the first cube of the upper segment, then replaced by joint-offset
         * distances when the leg becomes an IK or insect chain.
         */
        public float thigh, shin;  // длины thigh/shin для two-bone IK
        public int lowerIdx = -1;     // индекс сегмента _lower или -1
        public int footIdx = -1;      // индекс сегмента _foot или -1
        public float footH;           // ступня над осью, px
        public boolean ikChain;       // нога thigh→_lower→_foot
        public boolean insect;        // сегмент насекомой ноги
        /**
         * Filled only by the insect pass; null on every other part.
         */
        public float[] kneeLocal;     // колено в системе бедра
        public float[] tipLocal;      // кончик ноги в системе голени

        Part(String name, int parent, float[] o, float[] r, float[][] cubes, LimbType limb,
             int legPair, int side, int legSeg) {
            this.name = name;
            this.parent = parent;
            this.ox = o[0];
            this.oy = o[1];
            this.oz = o[2];
            this.rx = r[0];
            this.ry = r[1];
            this.rz = r[2];
            this.cubes = cubes;
            this.limb = limb;
            this.legPair = legPair;
            this.side = side;
            this.legSeg = legSeg;
        }
    }

    /**
     * Name to list position, filled by the constructor; if two parts share a name the later
     * position wins.
     */
    public final Map<String, Integer> index = new HashMap<>();
    public final List<Part> parts;
    /** Пропорции анимации. */
    public static final class Motion {
        public float strideMul = 1f, swing = 28, runSwing = 42, knee = 34;
        public float bob = 0.8f, roll = 3f, headBob = 4f, tail = 12, lunge = 3;
        public float soleFit = 1f;
        public float sweep = 0;        // >0: все ноги раскинутые, без IK
        public float insect = 0;       // >0: насекомые ноги
        public float rigidToe = 0;     // >0: жёсткая ступня
        public float attackTime = 1;
        public float restBendF = 0, restBendH = 0;
        public float elbowsBack = 0;
        public float crouchMul = 1;
        public float straightStance = 0;
        public String attack = "bite";
        public String attack2 = "bite";
        public String gait = "walk";
    }
    public final Motion motion = new Motion();

    /** Клип анимации: по каждому part'у трек поворотов. */
    public static final class Clip {
        public final float len;
        public final int fps;
        public final int frames;     // число кадров
        /**
         * An entry is -1 when the clip names a part the rig does not have, because idx returns -1
         * for unknown names.
         */
        final int[] part;            // индекс part анимации
        final float[][] rot;         // повороты по кадрам
        final float[] body;          // трек корпуса, size = frames*3

        Clip(float len, int fps, int[] part, float[][] rot, float[] body) {
            this.len = len;
            this.fps = fps;
            this.part = part;
            this.rot = rot;
            this.body = body;
            // Three body floats per frame; a remainder is dropped, so 10 floats give 3 frames.
            this.frames = body.length / 3;
        }
    }
    public final Map<String, Clip> clips = new HashMap<>();
    @Nullable public Clip clip(String name) {
        return clips.get(name);
    }

    public final int legPairs;
    public float hipPx;          // высота hip над землёй, px
    public float maxSwing = 30f;
    public float bodyHalfW = 4, bodyHalfH = 3;  // полуразмеры корпуса в px
    /**
     * Null until hasInsectLegs first runs; the insect flags it reads are all set during load, so
     * the cached answer stays valid.
     */
    private Boolean insectLegs;

    public boolean hasInsectLegs() {
        if (insectLegs == null)
            insectLegs = parts.stream().anyMatch(p -> p.insect && p.legSeg == 0);
        return insectLegs;
    }

    /**
     * Длина шага в блоках.
     * @param s масштаб модели
     */
    public float stride(float s) {
        // Example: hipPx 12, scale 1, s 1 gives 0.75 blocks of leg; swing 28 under the cap 30 ×
        // 1.1 = 33 keeps 28°, sin ≈ 0.469, so 2 × 0.75 × 0.469 / 0.62 ≈ 1.13 blocks times
        // strideMul, never below 0.3.
        float legBlocks = hipPx / 16f * scale * s;
        float a = (float) Math.toRadians(Math.min(motion.swing, maxSwing * 1.1f));
        return Math.max(0.3f, 2f * legBlocks * (float) Math.sin(a) / 0.62f * motion.strideMul);
    }

    public int idx(String name) {
        Integer i = index.get(name);
        return i == null ? -1 : i;
    }

    private static final Map<String, AnimalRig> CACHE = new ConcurrentHashMap<>();

    /**
     * computeIfAbsent runs load once per rig name; if load throws, nothing is stored and the next
     * call tries again.
     */
    public static AnimalRig get(String rig) {
        return CACHE.computeIfAbsent(rig, AnimalRig::load);
    }

    private AnimalRig(List<Part> parts, float scale) {
        this.parts = parts;
        this.scale = scale;
        // legPairs is the highest pair number plus one, so a rig with only leg0 and leg2 parts
        // reports 3.
        int pairs = 0;
        for (int i = 0; i < parts.size(); i++) {
            index.put(parts.get(i).name, i);
            if (parts.get(i).legPair >= 0)
                pairs = Math.max(pairs, parts.get(i).legPair + 1);
        }
        legPairs = pairs;
    }

    /** Масштаб модели. */
    public final float scale;

    /**
     * Needs the index filled by the constructor; a clip's parts are stored in the JSON object's
     * key order, and "len" and "fps" must be present for any clip that is kept.
     */
    private void loadClips(JsonObject o) {
        if (!o.has("clips")) return;
        for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("clips").entrySet()) {
            JsonObject c = e.getValue().getAsJsonObject();
            JsonObject ps = c.getAsJsonObject("parts");
            int[] part = new int[ps.size()];
            float[][] rot = new float[ps.size()][];
            int j = 0;
            for (Map.Entry<String, JsonElement> pe : ps.entrySet()) {
                part[j] = idx(pe.getKey());
                JsonArray a = pe.getValue().getAsJsonArray();
                rot[j] = new float[a.size()];
                for (int k = 0; k < a.size(); k++) rot[j][k] = a.get(k).getAsFloat();
                j++;
            }
            JsonArray b = c.getAsJsonArray("body");
            float[] body = new float[b.size()];
            for (int k = 0; k < b.size(); k++) body[k] = b.get(k).getAsFloat();
            // клип без хотя бы двух кадров корпуса пропускается
            if (body.length >= 6)
                clips.put(e.getKey(), new Clip(c.get("len").getAsFloat(), c.get("fps").getAsInt(), part, rot, body));
        }
    }

    private static AnimalRig load(String rig) {
        String path = "/assets/alvidor/rigs/animal_" + rig + ".json";
        InputStream in = AnimalRig.class.getResourceAsStream(path);
        if (in == null) throw new IllegalStateException("нет модели " + path);
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
            JsonObject limbs = o.has("limbs") ? o.getAsJsonObject("limbs") : new JsonObject();
            List<Part> parts = new ArrayList<>();
            Map<String, Integer> idx = new HashMap<>();
            for (JsonElement pe : o.getAsJsonArray("parts")) {
                JsonObject p = pe.getAsJsonObject();
                String name = p.get("name").getAsString();
                // A parent is looked up among names already added, so each parent must come before
                // its children in the "parts" array.
                int parent = p.get("parent").isJsonNull() ? -1 : idx.get(p.get("parent").getAsString());
                JsonArray cs = p.getAsJsonArray("cubes");
                float[][] cubes = new float[cs.size()][6];
                for (int i = 0; i < cs.size(); i++) {
                    JsonArray c = cs.get(i).getAsJsonArray();
                    for (int k = 0; k < 6; k++) cubes[i][k] = c.get(2 + k).getAsFloat();
                }
                // An explicit "limbs" entry wins; otherwise the part inherits its parent's limb,
                // and a root part falls back to STOMACH.
                LimbType limb = limbs.has(name) ? LimbType.valueOf(limbs.get(name).getAsString())
                    : parent >= 0 ? parts.get(parent).limb : LimbType.STOMACH;
                int pair = -1, side = 0, seg = -1;
                // "leg1r_lower" gives pair 1, side -1, segment 1; "leg0l" gives pair 0, side +1,
                // segment 0 and is marked bend below. Names that do not match keep pair -1 and
                // segment -1.
                Matcher m = Pattern.compile("leg(\\d)([lr])(?:_(upper|lower|foot))?").matcher(name);
                if (m.matches()) {
                    pair = Integer.parseInt(m.group(1));
                    side = m.group(2).equals("l") ? 1 : -1;
                    seg = m.group(3) == null ? 0 : switch (m.group(3)) { case "upper" -> 0; case "lower" -> 1; default -> 2; };
                }
                Part part = new Part(name, parent, arr(p.getAsJsonArray("offset")),
                    arr(p.getAsJsonArray("rot")), cubes, limb, pair, side, seg);
                part.bend = m.matches() && m.group(3) == null;
                idx.put(name, parts.size());
                parts.add(part);
            }
            AnimalRig rigObj = new AnimalRig(parts, o.has("scale") ? o.get("scale").getAsFloat() : 1f);
            rigObj.loadClips(o);

            // Односегментная нога раскинута, если сильно повёрнута вбок или вперёд.
            for (Part p : parts) {
                if (!p.bend) continue;
                // Thresholds are 40° about Z or 60° about X, compared against the part's rest
                // rotation in radians.
                p.splayed = Math.abs(p.rz) > Math.toRadians(40) || Math.abs(p.rx) > Math.toRadians(60);
            }
            // Сегментная нога раскинута, если шире своей высоты; признак переходит на всю ногу.
            for (Part p : parts) {
                if (p.bend || p.legSeg != 0) continue;
                // Falls back to the upper segment itself when there is no lower segment of the
                // same pair and side.
                Part low = parts.stream().filter(q -> q.legPair == p.legPair && q.side == p.side && q.legSeg == 1).findFirst().orElse(p);
                float ex = 0, ey = 0;
                for (float[] c : low.cubes) { ex = Math.max(ex, c[3]); ey = Math.max(ey, c[4]); }
                for (float[] c : p.cubes) ex = Math.max(ex, c[3]);
                // Example: a lower cube 3 wide and 2 tall gives 3 > 2 × 1.2 = 2.4, so the leg
                // counts as splayed.
                p.splayed = ex > ey * 1.2f;
                for (Part q : parts) if (q.legPair == p.legPair && q.side == p.side) q.splayed = p.splayed;
            }

            // Геометрия ноги по первому кубу верхнего сегмента.
            for (int pi = 0; pi < parts.size(); pi++) {
                Part p = parts.get(pi);
                // Runs for one-segment legs too, since they also carry segment 0.
                if (p.legSeg != 0 || p.cubes.length == 0) continue;
                float[] c = p.cubes[0];
                // Example: a first cube with y 0 and height 10 gives legLen 10, thigh 5 and shin
                // 5; the 0.5 floors keep tiny cubes from giving zero lengths.
                p.legLen = Math.max(c[1] + c[4], 1f);
                p.thigh = Math.max(0.5f, c[1] + c[4] / 2f);
                p.shin = Math.max(0.5f, c[4] / 2f);
                // cz is the Z centre of the first cube; footHalfD becomes the farthest Z reach of
                // any cube whose bottom lies within 4 px of the leg's bottom.
                float cz = c[2] + c[5] / 2f;                             // центр ступни по Z
                for (float[] cu : p.cubes) {
                    // ступня — кубы в пределах 4px от низа ноги
                    if (cu[1] + cu[4] >= p.legLen - 4f)
                        p.footHalfD = Math.max(p.footHalfD, Math.max(Math.abs(cu[2] - cz), Math.abs(cu[2] + cu[5] - cz)));
                }
                Matrix4f mtx = new Matrix4f();
                List<Part> chain = new ArrayList<>();
                // Walking the parent links and inserting at the front yields the chain root first,
                // so the transforms compose from the root down to this part.
                for (int i = pi; i >= 0; i = parts.get(i).parent) chain.add(0, parts.get(i));
                for (Part q : chain) mtx.translate(q.ox, q.oy, q.oz).rotateZYX(q.rz, q.ry, q.rx);
                // The bottom centre of the first cube, carried into model space, gives the rest
                // foot point.
                Vector3f foot = mtx.transformPosition(new Vector3f(c[0] + c[3] / 2f, c[1] + c[4], c[2] + c[5] / 2f));
                p.footX = foot.x;
                p.footZ = foot.z;
            }
            // Трёхсегментные ноги (upper→lower→foot) получают two-bone IK цепь,
            // кроме насекомых и раскинутых.
            boolean insectRig = o.has("motion") && o.getAsJsonObject("motion").has("insect")
                && o.getAsJsonObject("motion").get("insect").getAsFloat() > 0f;
            boolean rigidToe = o.has("motion") && o.getAsJsonObject("motion").has("rigidToe")
                && o.getAsJsonObject("motion").get("rigidToe").getAsFloat() > 0f;
            for (int pi = 0; pi < parts.size(); pi++) {
                Part p = parts.get(pi);
                if (insectRig || p.legSeg != 0 || p.bend || p.splayed) continue;
                int li = -1, fi = -1;
                // If several children match, the last one found is used.
                for (int i = 0; i < parts.size(); i++) if (parts.get(i).parent == pi && parts.get(i).legSeg == 1) li = i;
                if (li < 0) continue;
                for (int i = 0; i < parts.size(); i++) if (parts.get(i).parent == li && parts.get(i).legSeg == 2) fi = i;
                if (fi < 0) continue;
                Part lo = parts.get(li);
                Part ft = parts.get(fi);
                p.lowerIdx = li;
                p.footIdx = fi;
                ft.ikChain = true;
                lo.ikChain = true;
                p.ikChain = true;
                // Thigh and shin lengths come from the child offsets in the Y-Z plane only, so X
                // offsets are ignored here.
                p.thigh = (float) Math.sqrt(lo.oy * lo.oy + lo.oz * lo.oz);
                p.shin = (float) Math.sqrt(ft.oy * ft.oy + ft.oz * ft.oz);
                p.footH = 0f;
                for (float[] cu : ft.cubes) p.footH = Math.max(p.footH, cu[1] + cu[4]);
                p.legLen = p.thigh + p.shin + p.footH;
                // IK legs drop the foot depth measured earlier.
                p.footHalfD = 0f;
                // опора — лодыжка в системе модели
                Matrix4f mtx = new Matrix4f();
                List<Part> chain = new ArrayList<>();
                for (int i = fi; i >= 0; i = parts.get(i).parent) chain.add(0, parts.get(i));
                for (Part q : chain) mtx.translate(q.ox, q.oy, q.oz).rotateZYX(q.rz, q.ry, q.rx);
                // The foot part's own origin, which is the ankle joint, becomes the support point.
                Vector3f ankle = mtx.transformPosition(new Vector3f());
                p.footX = ankle.x;
                p.footZ = ankle.z;
            }
            // Остальные сегментные ноги — насекомые: бедро до колена и голень до кончика.
            for (int pi = 0; pi < parts.size(); pi++) {
                Part p = parts.get(pi);
                // Picks the segmented upper legs that the IK pass did not link, including all of
                // them on an insect rig and splayed ones.
                if (p.legSeg != 0 || p.bend || p.ikChain) continue;
                int li = -1, fi = -1;
                for (int i = 0; i < parts.size(); i++) if (parts.get(i).parent == pi && parts.get(i).legSeg == 1) li = i;
                if (li < 0) continue;
                for (int i = 0; i < parts.size(); i++) if (parts.get(i).parent == li && parts.get(i).legSeg == 2) fi = i;
                Part lo = parts.get(li);
                p.footH = 0f;
                Vector3f tip;
                if (fi >= 0 && rigidToe) {
                    // жёсткая ступня: кончик — самый нижний угол её кубов в системе голени
                    Part ft = parts.get(fi);
                    // fm maps foot-local points into the lower segment's frame; lw maps
                    // lower-segment points into model space, used only to rank corners by height.
                    Matrix4f fm = new Matrix4f().translate(ft.ox, ft.oy, ft.oz).rotateZYX(ft.rz, ft.ry, ft.rx);
                    Matrix4f lw = new Matrix4f();
                    List<Part> lchain = new ArrayList<>();
                    for (int i = li; i >= 0; i = parts.get(i).parent) lchain.add(0, parts.get(i));
                    for (Part q : lchain) lw.translate(q.ox, q.oy, q.oz).rotateZYX(q.rz, q.ry, q.rx);
                    tip = null;
                    float lowest = -Float.MAX_VALUE;
                    for (float[] cu : ft.cubes)
                        for (int cx = 0; cx < 2; cx++) for (int cy = 0; cy < 2; cy++) for (int cz = 0; cz < 2; cz++) {
                            Vector3f v = fm.transformPosition(new Vector3f(cu[0] + cx * cu[3], cu[1] + cy * cu[4], cu[2] + cz * cu[5]));
                            float wy = lw.transformPosition(new Vector3f(v)).y;
                            // Keeps the corner with the greatest model Y, which is treated as the
                            // lowest point, and stores it in the lower segment's frame.
                            if (wy > lowest) { lowest = wy; tip = v; }
                        }
                    if (tip == null) continue;
                    // Clearing fi keeps the rigid foot unmarked as insect and leaves footIdx at
                    // -1.
                    fi = -1;
                } else if (fi >= 0) {
                    Part ft = parts.get(fi);
                    // Tip at the foot's origin, and footH is the deepest foot cube bottom.
                    tip = new Vector3f(ft.ox, ft.oy, ft.oz);
                    for (float[] cu : ft.cubes) p.footH = Math.max(p.footH, cu[1] + cu[4]);
                } else {
                    float[] best = null;
                    // With no foot, the tip is the bottom centre of the lower cube that reaches
                    // farthest down; a lower segment with no cubes is skipped.
                    for (float[] cu : lo.cubes) if (best == null || cu[1] + cu[4] > best[1] + best[4]) best = cu;
                    if (best == null) continue;
                    tip = new Vector3f(best[0] + best[3] / 2f, best[1] + best[4], best[2] + best[5] / 2f);
                }
                lo.insect = true;
                p.insect = true;
                if (fi >= 0) parts.get(fi).insect = true;
                p.lowerIdx = li;
                p.footIdx = fi;
                p.kneeLocal = new float[]{lo.ox, lo.oy, lo.oz};
                p.tipLocal = new float[]{tip.x, tip.y, tip.z};
                // Unlike the IK pass, thigh here includes the X offset.
                p.thigh = (float) Math.sqrt(lo.ox * lo.ox + lo.oy * lo.oy + lo.oz * lo.oz);
                p.shin = tip.length();
                Matrix4f mtx = new Matrix4f();
                List<Part> chain = new ArrayList<>();
                for (int i = li; i >= 0; i = parts.get(i).parent) chain.add(0, parts.get(i));
                for (Part q : chain) mtx.translate(q.ox, q.oy, q.oz).rotateZYX(q.rz, q.ry, q.rx);
                // The tip lies in the lower segment's frame, so the lower chain carries it to
                // model space.
                Vector3f w = mtx.transformPosition(new Vector3f(tip));
                p.footX = w.x;
                p.footZ = w.z;
                p.legLen = p.thigh + p.shin;
            }
            for (Part p : parts) {
                if (p.legSeg != 0) continue;
                float y = 0;
                // Adds up only the Y offsets along the parent chain, ignoring rotations; example:
                // a total of 14 gives a hip 10 px above the floor at 24. The highest hip over all
                // legs is kept.
                for (int i = parts.indexOf(p); i >= 0; i = parts.get(i).parent) y += parts.get(i).oy;
                rigObj.hipPx = Math.max(rigObj.hipPx, 24f - y); // уровень hip над полом
            }
            // If no leg sits above the floor line, a hip height of 12 px is used.
            if (rigObj.hipPx <= 0) rigObj.hipPx = 12f;
            // Предельный размах по расстоянию между передней и задней ступнями левой стороны.
            float zF = Float.NaN, zH = Float.NaN, depth = 0;
            for (Part p : parts) {
                // Only non-splayed upper segments on the left side take part.
                if (p.legSeg != 0 || p.splayed || p.side <= 0) continue;
                if (p.legPair == 0) zF = p.footZ;
                // The hind pair is the last one and must not be pair 0, so a one-pair rig keeps zH
                // as NaN and the default maxSwing.
                if (p.legPair == pairsOf(parts) - 1 && p.legPair > 0) zH = p.footZ;
                if (p.cubes.length > 0) depth = Math.max(depth, p.cubes[0][5]);
            }
            if (!Float.isNaN(zF) && !Float.isNaN(zH) && rigObj.hipPx > 0) {
                // Example: zF -6, zH 10, depth 4, hipPx 10 gives (16 - 4) / 20 = 0.6, so maxSwing
                // is about 36.9°; the 0.12 to 0.8 limits keep it between about 6.9° and 53.1°.
                float sin = Mth.m_14036_((Math.abs(zH - zF) - depth) / (2f * rigObj.hipPx), 0.12f, 0.8f);
                rigObj.maxSwing = (float) Math.toDegrees(Math.asin(sin));
            }
            // The half-sizes only grow from the defaults 4 and 3, to half the widest and tallest
            // body cube.
            Integer bi = idx.get("body");
            if (bi != null)
                for (float[] c : parts.get(bi).cubes) {
                    rigObj.bodyHalfW = Math.max(rigObj.bodyHalfW, c[3] / 2f);
                    rigObj.bodyHalfH = Math.max(rigObj.bodyHalfH, c[4] / 2f);
                }
            // поля Motion заполняются из одноимённых ключей "motion"
            if (o.has("motion")) {
                JsonObject mo = o.getAsJsonObject("motion");
                Motion mm = rigObj.motion;
                // Only public fields whose names match a key exactly are set; float fields take
                // the number and every other field takes the value as a string.
                for (Field f : Motion.class.getFields())
                    if (mo.has(f.getName())) try {
                        if (f.getType() == float.class) f.setFloat(mm, mo.get(f.getName()).getAsFloat());
                        else f.set(mm, mo.get(f.getName()).getAsString());
                    } catch (IllegalAccessException ignored) {}
            }
            // Runs last, so it overrides the splay and IK results of the passes above.
            if (rigObj.motion.sweep > 0) {
                for (Part p : parts)
                    if (p.legPair >= 0) {
                        p.splayed = true;
                        p.ikChain = false;
                    }
            }
            return rigObj;
        } catch (IOException e) {
            throw new IllegalStateException(path, e);
        }
    }

    /** Число пар ног. */
    private static int pairsOf(List<Part> parts) {
        // Gives the same count as the constructor's legPairs, but works on the list before the rig
        // exists.
        int n = 0;
        for (Part p : parts) if (p.legPair >= 0) n = Math.max(n, p.legPair + 1);
        return n;
    }

    /**
     * Only the first three entries are read; any extra entries are ignored.
     */
    private static float[] arr(JsonArray a) {
        return new float[]{a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat()};
    }
}
