/*
 * Drives a full-screen pain post-shader from the player's limb state. tick is the entry point: it
 * picks a target intensity (1 when forced, otherwise a float read from the client's f_91066_
 * settings when the limbs report down, else 0) and eases the shared currentIntensity toward it.
 * applyIntensity then loads or unloads the shader across two thresholds. While the shader is
 * loaded, applyShaderUniforms pushes the four tunable uniforms into its passes each tick.
 */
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

/**
 * Пост-шейдер боли — включается, когда конечности игрока «выбиты».
 * Каждый клиент-тик читает последние данные PlayerLimbHud и плавно
 * подводит интенсивность к цели; шейдер включается/выключается с гистерезисом.
 */
@OnlyIn(Dist.CLIENT)
public final class PainVisionEffect {

    private static final ResourceLocation EFFECT = new ResourceLocation("alvidor", "shaders/post/pain_vision.json");

    /**
     * These form a hysteresis band: the shader loads at 0.45 or above and unloads only below 0.30,
     * so an intensity hovering near one value doesn't reload it every tick. Example: rising to
     * 0.40 keeps it off, and once on, falling to 0.35 keeps it on.
     */
    private static final float SHADER_ON  = 0.45f;
    private static final float SHADER_OFF = 0.30f;

    private static float currentIntensity = 0f;
    private static boolean shaderActive = false;
    /** Принудительное включение — пока true, целевая интенсивность равна 1. */
    private static boolean forceActive = false;
    /** Противоположно forceActive; выставляется в setForce. */
    private static boolean suppressed = false;

    /** Значение uniform Threshold. */
    private static float threshold = 0.35f;
    /** Значение uniform RedSensitivity. */
    private static float redSensitivity = 0.15f;
    /** Значение uniform WhiteMin. */
    private static float whiteMin = 0.82f;
    /** Значение uniform BlackMax. */
    private static float blackMax = 0.06f;

    private static Field postEffectField;
    private static Field postPassesField;
    private static Field passEffectField;
    /**
     * This is set only after all three fields resolve; if a lookup throws, it stays false and the
     * lookup is tried again on the next call.
     */
    private static boolean reflectionReady = false;

    private PainVisionEffect() {}

    /** Force the effect on (or off). */
    public static void setForce(boolean active) {
        forceActive = active;
        suppressed = !active;
    }

    /** paramId 0=Threshold 1=RedSensitivity 2=WhiteMin 3=BlackMax */
    public static void setParam(int paramId, float value) {
        // Each value is clamped into its range (RedSensitivity 0 to 2, the rest 0 to 1), and any
        // other id is ignored. New values reach the shader on the next tick while it is loaded.
        switch (paramId) {
            case 0 -> threshold        = Mth.m_14036_(value, 0f, 1f);
            case 1 -> redSensitivity   = Mth.m_14036_(value, 0f, 2f);
            case 2 -> whiteMin         = Mth.m_14036_(value, 0f, 1f);
            case 3 -> blackMax         = Mth.m_14036_(value, 0f, 1f);
        }
    }

    public static float getIntensity() { return currentIntensity; }
    public static boolean isActive() { return currentIntensity > 0f || forceActive; }

    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        // Without a player, or when either of these checks is true, intensity drops straight to 0
        // with no fade. That also unloads an active shader, since 0 is below SHADER_OFF.
        if (mc.f_91074_ == null || mc.f_91074_.m_7500_() || mc.f_91074_.m_5833_()) {
            applyIntensity(0f);
            return;
        }

        float target;
        if (forceActive) {
            target = 1f;
        } else {
            LimbHealthData data = PlayerLimbHud.getLastLimbs();
            if (data == null) { applyIntensity(0f); return; }
            int toughnessLevel = SkillXpHud.getLevel(KenshiSkill.TOUGHNESS);
            target = data.isDown(toughnessLevel)
                ? mc.f_91066_.m_231924_().m_231551_().floatValue()
                : 0f;
        }

        // Rising uses a step of 0.04 and falling 0.02, so pain fades in about twice as fast as it
        // fades out.
        float speed = (target > currentIntensity) ? 0.04f : 0.02f;
        float next = Mth.m_14179_(speed, currentIntensity, target);
        // The value snaps to target once within 1e-4; otherwise the eased value would approach 0
        // without reaching it, and isActive would stay true.
        if (Math.abs(target - next) < 1.0E-4f) next = target;
        applyIntensity(next);
        // This runs after applyIntensity, so a shader loaded in this same tick gets its uniforms
        // at once.
        applyShaderUniforms();
    }

    private static void applyShaderUniforms() {
        if (!shaderActive) return;
        // Any exception here is swallowed, and the shader then keeps whatever uniform values it
        // already had.
        try {
            if (!reflectionReady) {
                postEffectField = ObfuscationReflectionHelper.findField(
                    GameRenderer.class, "f_109050_");
                postPassesField = ObfuscationReflectionHelper.findField(
                    PostChain.class, "f_110009_");
                passEffectField = ObfuscationReflectionHelper.findField(
                    PostPass.class, "f_110054_");
                reflectionReady = true;
            }
            Minecraft mc = Minecraft.m_91087_();
            PostChain chain = (PostChain) postEffectField.get(mc.f_91063_);
            if (chain == null) return;
            @SuppressWarnings("unchecked")
            List<PostPass> passes = (List<PostPass>) postPassesField.get(chain);
            for (PostPass pass : passes) {
                EffectInstance eff = (EffectInstance) passEffectField.get(pass);
                // Passes without an effect are skipped, and every other pass gets all four
                // uniforms.
                if (eff == null) continue;
                eff.m_108960_("Threshold").m_5985_(threshold);
                eff.m_108960_("RedSensitivity").m_5985_(redSensitivity);
                eff.m_108960_("WhiteMin").m_5985_(whiteMin);
                eff.m_108960_("BlackMax").m_5985_(blackMax);
            }
        } catch (Exception ignored) {}
    }

    private static void applyIntensity(float value) {
        currentIntensity = value;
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
