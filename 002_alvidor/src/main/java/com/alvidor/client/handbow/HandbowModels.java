package com.alvidor.client.handbow;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.alvidor.client.model.RigLibrary;
import com.alvidor.item.crossbow.BoltKind;
import com.alvidor.item.crossbow.KenshiCrossbow;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;

import org.joml.Vector3f;

/**
 * Handbow models baked through {@link RigLibrary}, plus a per-bow {@link Geo} measured from the rig and the nock
 * position resolver shared by the renderer.
 */
public final class HandbowModels {

    private HandbowModels() {}

    /** A bow's measured geometry: rail height, nock z when drawn and at rest, bolt z, the limb sweep values
     *  (slack, drawn, string length) and the y/z extents of the bow's non-string parts. */
    public record Geo(
        float railY, float nockDrawnZ, float nockRestZ, float boltZ,
        float slack, float drawn,
        float slen, float minY, float maxY, float minZ, float maxZ) {
        public float centerZ() { return (minZ + maxZ) * 0.5f; }
    }

    private static final Map<KenshiCrossbow, RigLibrary.RigModel> BOWS = new EnumMap<>(KenshiCrossbow.class);
    private static final Map<BoltKind, RigLibrary.RigModel> BOLTS = new EnumMap<>(BoltKind.class);
    private static final Map<KenshiCrossbow, Geo> GEO = new EnumMap<>(KenshiCrossbow.class);
    /**
     * The missing model as of the bake of BOWS and BOLTS; it is rebaked on every model reload, so
     * a different instance triggers a rebake.
     */
    private static Object bakedFor;

    /** Drops the baked models when the models have been reloaded. */
    private static void check() {
        var mgr = Minecraft.m_91087_().m_91304_().m_119409_();
        // GEO is not cleared here, so measured geometry outlives a model-set change.
        if (mgr != bakedFor) { BOWS.clear(); BOLTS.clear(); bakedFor = mgr; }
    }

    /** The baked bow model (per rig). */
    public static RigLibrary.RigModel bow(KenshiCrossbow b) {
        check();
        return BOWS.computeIfAbsent(b, k ->
            RigLibrary.bake(Minecraft.m_91087_().m_167973_(), k.rig()));
    }

    /** The baked bolt model (per kind). */
    public static RigLibrary.RigModel bolt(BoltKind t) {
        check();
        return BOLTS.computeIfAbsent(t, k ->
            RigLibrary.bake(Minecraft.m_91087_().m_167973_(), k.itemId()));
    }

    /** Length of this bolt kind. */
    public static float boltLength(BoltKind t) {
        // The switch covers every BoltKind, so adding a kind fails to compile until it gets a
        // length here.
        return switch (t) {
            case TOOTHPICK -> 14;
            case REGULAR -> 16;
            case HEAVY -> 13;
            case LONG -> 25;
        };
    }

    /** This bow's measured geometry. */
    public static Geo geo(KenshiCrossbow b) {
        // Measured once per bow. measure() bakes and resets the bow model as a side effect.
        return GEO.computeIfAbsent(b, HandbowModels::measure);
    }

    private static Geo measure(KenshiCrossbow b) {
        RigLibrary.Def def = RigLibrary.def(b.rig());
        var pts = def.points();
        RigLibrary.Point nock = pts.get("nock");
        RigLibrary.Point bolt = pts.get("bolt");
        RigLibrary.Point sweep = pts.get("sweep");
        Map<String, float[]> origin = new HashMap<>();
        // Index 0 holds the flipped y extent and index 1 the z extent. Both start inverted so the
        // first cube sets them.
        float[] lo = {Float.MAX_VALUE, Float.MAX_VALUE}, hi = {-Float.MAX_VALUE, -Float.MAX_VALUE};
        for (JsonElement pe : def.json().getAsJsonArray("parts")) {
            JsonObject p = pe.getAsJsonObject();
            String parent = p.get("parent").isJsonNull() ? null : p.get("parent").getAsString();
            JsonArray off = p.getAsJsonArray("offset");
            // A parent not seen yet falls back to a zero origin, so parts must be listed after
            // their parent for offsets to accumulate.
            float[] o = parent == null ? new float[3] : origin.getOrDefault(parent, new float[3]);
            float[] oo = {o[0] + off.get(0).getAsFloat(), o[1] + off.get(1).getAsFloat(), o[2] + off.get(2).getAsFloat()};
            origin.put(p.get("name").getAsString(), oo);
            if (p.get("name").getAsString().startsWith("string")) continue;   // strings don't count toward the extents
            for (JsonElement c : p.getAsJsonArray("cubes")) {
                JsonArray a = c.getAsJsonArray();
                // Cube entries 3 and 4 are the y and z start, and 6 and 7 the y and z size,
                // shifted by the part's accumulated origin.
                float nx = oo[1] + a.get(3).getAsFloat(), xx = nx + a.get(6).getAsFloat();
                float nz = oo[2] + a.get(4).getAsFloat(), xz = nz + a.get(7).getAsFloat();
                // Y is flipped as 24 - y. A cube spanning y 2 to 5 gives extents 19 to 22.
                lo[0] = Math.min(lo[0], 24 - xx); hi[0] = Math.max(hi[0], 24 - nx);
                lo[1] = Math.min(lo[1], nz);      hi[1] = Math.max(hi[1], xz);
            }
        }
        // Rest nock z comes from the right arm's nock under the neutral pose, when that arm is fully authored.
        float restLen = nock.z();
        // The model is shared with the renderer. It is reset first so a pose left from a frame
        // can't skew the rest nock.
        RigLibrary.RigModel m = bow(b);
        m.resetPose();
        float[] t = new float[3];
        if (nockPos(m, "_r", t)) { restLen = t[2]; }
        return new Geo(nock.y(), nock.z(), restLen, bolt.z(), sweep.x(), sweep.y(), sweep.z(), lo[0], hi[0], lo[1], hi[1]);
    }

    /** Reused stack and vector for nock position queries. */
    private static final PoseStack CHAIN = new PoseStack();
    private static final Vector3f TMP = new Vector3f();

    /** The nock position (16px units) of one limb arm under the model's current pose, through the
     *  body · limb · tip · nock chain. Written into {@code out}; false when a piece is missing. */
    static boolean nockPos(RigLibrary.RigModel m, String sfx, float[] out) {
        ModelPart body = m.part("body"), limb = m.part("limb" + sfx);
        ModelPart tip = m.part("tip" + sfx), nock = m.part("nock" + sfx);
        if (body == null || limb == null || tip == null || nock == null) return false;
        CHAIN.m_166856_();
        // Transforms are applied parent to child. Reordering them moves the computed nock.
        body.m_104299_(CHAIN);
        limb.m_104299_(CHAIN);
        tip.m_104299_(CHAIN);
        nock.m_104299_(CHAIN);
        CHAIN.m_85850_().m_252922_().transformPosition(TMP.set(0, 0, 0));
        // Converts blocks to 16px units: 0.5 becomes 8.
        out[0] = TMP.x * 16f; out[1] = TMP.y * 16f; out[2] = TMP.z * 16f;
        return true;
    }
}
