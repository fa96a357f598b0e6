package com.alvidor.client.renderer;

import com.alvidor.client.model.RigLibrary;
import com.alvidor.client.model.RiggedModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Animation SYNTHÉTIQUE d'une machine à partir de ses noms de groupe :
 * toute pièce nommée {@code spin_x/y/z}, {@code fast_x/y/z}, {@code pumpN}, {@code hammerN},
 * {@code shuttleN} ou {@code shakeN} est animée procéduralement, modulée par un « travail »
 * 0→1. Purement additif : un modèle qui ne nomme pas ses pièces ainsi reste statique.
 */
public final class RigAnimator {

    private RigAnimator() {}

    /**
     * This is keyed by model identity, so two distinct models with the same part names get
     * separate entries. Each list is built on first use and never refreshed.
     */
    private static final Map<RiggedModel, List<String>> ANIMATED =
            new IdentityHashMap<>();

    /** Noms animés d'un modèle, résolus une fois par modèle. */
    private static List<String> animated(RiggedModel m) {
        return ANIMATED.computeIfAbsent(m, k -> {
            List<String> l = new ArrayList<>();
            for (String n : k.partNames())
                if (n.startsWith("spin_") || n.startsWith("fast_") || n.startsWith("pump")
                        || n.startsWith("hammer") || n.startsWith("shuttle") || n.startsWith("shake"))
                    l.add(n);
            return l;
        });
    }

    /** Pose les pièces animées (angles relatifs à la rotation de base des cubes).
     *  {@code work} = travail 0..1 ; {@code spinAngle} = orientation
     *  continue des rotors, en degrés. */
    public static void animate(RiggedModel m, float time, float work, float spinAngle, float phase) {
        // Below this threshold nothing moves, not even the rotors, whatever spinAngle is.
        if (work <= 0.001f) return; // machine à l'arrêt → pièces statiques
        // Every offset below is added to the part's current pose. The pose must be back at its
        // base before each call, or the motion builds up frame after frame.
        for (String n : animated(m)) {
            ModelPart p = m.part(n);
            if (p == null) continue;
            float t = time + phase;
            if (n.startsWith("spin_") || n.startsWith("fast_")) {
                // This converts degrees to radians, and fast_ parts turn four times as far.
                // spinAngle 90 gives about 1.57 for spin_ and 6.28 for fast_. Spin is not scaled
                // by work.
                float a = spinAngle * (n.startsWith("fast_") ? 4.0f : 1.0f) * 0.017453292f;
                // Index 5 is the character right after the five-letter prefix. Any letter other
                // than x or y turns the part about z.
                char ax = n.charAt(5);
                if (ax == 'x') p.f_104203_ += a;
                else if (ax == 'y') p.f_104204_ += a;
                else p.f_104205_ += a;
            } else if (n.startsWith("pump")) {
                p.f_104201_ += Mth.m_14031_(t * 0.35f) * 1.5f * work;
            } else if (n.startsWith("hammer")) {
                float c = (t * 0.12f) % 1.0f;             // dent de scie
                // sw rises from 0 to 1 over the first three quarters of the cycle, then falls back
                // over the last quarter. For example, c = 0.9 gives 0.4. One cycle lasts about
                // 8.33 units of t.
                float sw = c < 0.75f ? c / 0.75f : 1.0f - (c - 0.75f) / 0.25f;
                // At full swing with work 1, this adds -35 degrees about x.
                p.f_104203_ += -35.0f * sw * 0.017453292f * work;
            } else if (n.startsWith("shuttle")) {
                p.f_104200_ += Mth.m_14031_(t * 0.3f) * 4.0f * work;
            } else if (n.startsWith("shake")) {
                p.f_104200_ += Mth.m_14031_(t * 3.7f) * 0.12f * work;
                p.f_104201_ += Mth.m_14031_(t * 5.1f) * 0.08f * work;
            }
        }
    }

    /** Pièces auto-lumineuses (fullbright) : toutes celles dont le nom commence par
     *  {@code glow}. */
    public static void glow(RiggedModel m, PoseStack pose,
                            VertexConsumer buf, float work) {
        // Glowing needs more work than motion does. Between 0.001 and 0.2, parts move but do not
        // glow.
        if (work < 0.2f) return;   // feux allumés seulement pendant le travail
        // All part names are scanned on every call; glow parts are not cached.
        for (String n : m.partNames())
            if (n.startsWith("glow"))
                m.renderPart(n, pose, buf, 15728880, OverlayTexture.f_118083_);
    }

    /** Position monde d'un point du modèle : coordonnées du rig (en pixels, décalées de
     *  -0.5 en Y) tournées par {@code frame}, puis ajoutées au centre du bloc. */
    public static Vec3 point(BlockPos pos, Quaternionf frame, RigLibrary.Point p) {
        // Pixels become blocks. For example, rig point (8, 8, 0) becomes (0.5, 0.0, 0.0) before
        // the frame rotation.
        Vector3f v = frame.transform(new Vector3f(p.x() / 16f, p.y() / 16f - 0.5f, p.z() / 16f));
        return Vec3.m_82512_(pos).m_82520_(v.x, v.y, v.z);
    }
}
