package com.alvidor.client.effect;

import com.alvidor.client.gui.PlayerLimbHud;
import com.alvidor.client.gui.SkillXpHud;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.skills.KenshiSkill;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/** Pain-vision post effect: the intensity eases toward 1 while the player has a
 *  limb down (judged against the toughness level) and back to 0 when it recovers.
 *  The post chain is loaded once the intensity is high enough and unloaded again
 *  when it drops, and the tuning values are pushed into its uniforms every tick. */
@OnlyIn(Dist.CLIENT)
public final class PainVisionEffect {

    // Client-side post-processing chain (assets/alvidor/shaders/post/pain_vision.json).
    private static final ResourceLocation EFFECT =
            new ResourceLocation("alvidor", "shaders/post/pain_vision.json");

    // Load/unload the post effect with hysteresis so it does not flicker
    // when the intensity hovers near the switch point.
    private static final float SHADER_ON = 0.45f;
    /**
     * Must stay below SHADER_ON. Between 0.30 and 0.45 the chain keeps whatever load state it
     * already has.
     */
    private static final float SHADER_OFF = 0.30f;

    private static float currentIntensity = 0f;
    private static boolean shaderActive = false;

    // Override that holds the effect on until released.
    private static boolean forceActive = false;
    private static boolean suppressed = false;

    // Tunable shader uniforms.
    private static float threshold = 0.35f;
    private static float redSensitivity = 0.15f;
    private static float whiteMin = 0.82f;
    private static float blackMax = 0.06f;

    /**
     * Looked up once by applyShaderUniforms and reused on every later tick.
     */
    private static Field postEffectField;
    private static Field postPassesField;
    private static Field passEffectField;
    private static boolean reflectionReady = false;

    private PainVisionEffect() {}

    /** forced=true holds the effect on regardless of the limb state;
     *  forced=false clears the override. */
    public static void setForce(boolean forced) {
        forceActive = forced;
        suppressed = !forced;
    }

    public static boolean isForced() { return forceActive; }

    /** Sets the Threshold uniform, clamped to [0,1]. */
    public static void setThreshold(float value) {
        // Uses the same clamp as setParam id 0. The value reaches the uniforms on the next tick
        // while the chain is loaded.
        threshold = Mth.m_14036_(value, 0f, 1f);
    }

    /** id: 0=threshold, 1=redSensitivity, 2=whiteMin, 3=blackMax. Values are
     *  clamped and pushed into the chain uniforms every tick. */
    public static void setParam(int id, float value) {
        // Unknown ids are ignored. RedSensitivity is the only value allowed up to 2.
        switch (id) {
            case 0 -> threshold = Mth.m_14036_(value, 0f, 1f);
            case 1 -> redSensitivity = Mth.m_14036_(value, 0f, 2f);
            case 2 -> whiteMin = Mth.m_14036_(value, 0f, 1f);
            case 3 -> blackMax = Mth.m_14036_(value, 0f, 1f);
        }
    }

    public static float getThreshold() { return threshold; }

    /** Current blend intensity in [0,1] (0 = off, 1 = full effect). */
    public static float getIntensity() { return currentIntensity; }

    /** Whether the post effect chain is currently loaded. */
    public static boolean isShaderActive() { return shaderActive; }

    /**
     * The override reports active even while the intensity is still 0 and the chain is not loaded
     * yet.
     */
    public static boolean isActive() { return currentIntensity > 0f || forceActive; }

    /** Eases the intensity toward 1 while a limb is down (or the override is on)
     *  and back toward 0 otherwise; creative/spectator players get no effect. */
    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        // Going through applyIntensity unloads a loaded chain at once, because 0 is below
        // SHADER_OFF. The intensity jumps straight to 0 instead of easing.
        if (mc.f_91074_ == null || mc.f_91074_.m_7500_() || mc.f_91074_.m_5833_()) {
            applyIntensity(0f);
            return;
        }
        float target;
        if (forceActive) {
            target = 1f;
        } else {
            LimbHealthData limbs = PlayerLimbHud.getLastLimbs();
            // With no limb data yet, snap to 0, which also unloads the chain.
            if (limbs == null) {
                applyIntensity(0f);
                return;
            }
            // This local shadows the Threshold uniform field. It holds the toughness level passed
            // to isDown and has nothing to do with the shader value.
            int threshold = SkillXpHud.getLevel(KenshiSkill.TOUGHNESS);
            target = limbs.isDown(threshold) ? 1f : 0f;
        }
        // Ease in faster than it eases out.
        float speed = target > currentIntensity ? 0.04f : 0.02f;
        // applyIntensity must run before the uniforms are pushed, so a chain loaded on this tick
        // gets its values on the same tick.
        float next = Mth.m_14179_(speed, currentIntensity, target);
        if (Math.abs(target - next) < 1.0E-4f) next = target;
        applyIntensity(next);

        applyShaderUniforms();
    }

    /** Pushes the live tuning values into the active chain's shader uniforms.
     *  Cached reflection; failures are swallowed (cosmetic). */
    private static void applyShaderUniforms() {
        if (!shaderActive) return;
        try {
            // If a lookup throws, reflectionReady stays false and the lookups are retried on the
            // next tick.
            if (!reflectionReady) {
                postEffectField = ObfuscationReflectionHelper.findField(GameRenderer.class, "f_109050_");
                postPassesField = ObfuscationReflectionHelper.findField(PostChain.class, "f_110009_");
                passEffectField = ObfuscationReflectionHelper.findField(PostPass.class, "f_110054_");
                reflectionReady = true;
            }
            Minecraft mc = Minecraft.m_91087_();
            PostChain chain = (PostChain) postEffectField.get(mc.f_91063_);
            // With no chain on the renderer there is nothing to write to.
            if (chain == null) return;
            @SuppressWarnings("unchecked")
            List<PostPass> passes = (List<PostPass>) postPassesField.get(chain);
            for (PostPass pass : passes) {
                EffectInstance eff = (EffectInstance) passEffectField.get(pass);
                if (eff == null) continue;
                // Every pass with an effect gets the same four values.
                eff.m_108960_("Threshold").m_5985_(threshold);
                eff.m_108960_("RedSensitivity").m_5985_(redSensitivity);
                eff.m_108960_("WhiteMin").m_5985_(whiteMin);
                eff.m_108960_("BlackMax").m_5985_(blackMax);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The renderer is only touched when the value crosses a threshold. For example, 0.40 keeps a
     * loaded chain loaded and does not load an unloaded one.
     */
    private static void applyIntensity(float intensity) {
        currentIntensity = intensity;

        Minecraft mc = Minecraft.m_91087_();
        if (!shaderActive && currentIntensity >= SHADER_ON) {
            shaderActive = true;
            mc.f_91063_.m_109128_(EFFECT);
        } else if (shaderActive && currentIntensity < SHADER_OFF) {
            shaderActive = false;
            mc.f_91063_.m_109086_();
        }
    }
}
