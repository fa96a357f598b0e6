/*
 * While either Alt key is held, draws a six-row text panel above each living CombatMobEntity
 * within 12 blocks of the local player, after that mob has rendered. onRenderLiving pushes the
 * pose stack, lifts and turns it, then scales it. It passes one matrix, buffer and light value to
 * the draw helpers. Each helper centres its row on measured text width at a y offset of row times
 * LINE_H. partColor turns limb state into one of the shared colour constants.
 */
package com.alvidor.event;

import com.alvidor.combat.BodyRules;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.CombatMobEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * Debug-оверлей поверх рендера CombatMobEntity.
 *
 * Зажимаешь Alt → над каждым мобом появляется 3D-текст в ЕГО мировых
 * координатах: состояние конечностей и уровень крови. Поскольку текст
 * привязан к мировым координатам, а не к экрану, он естественно
 * уменьшается с расстоянием.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class LimbDebugRenderer {

    // Таблица цветов (24-бит RGB, без альфы)
    private static final int C_OK       = 0x55FF55;
    /**
     * Amber marks crippled limbs and blood at or below half. Red marks severed limbs and the
     * knocked-out state.
     */
    private static final int C_CRIPPLED = 0xFFAA00;
    private static final int C_SEVERED  = 0xFF5555;
    private static final int C_LABEL    = 0xAAAAAA;

    /** Размер текста в модельном пространстве (блоки * это). */
    private static final float SCALE = -0.02F;

    /** Шаг строк в модельном пространстве. 10 масштабируется в 0.2 блока. */
    private static final float LINE_H = 10.0F;

    private static final int NUM_LINES = 6;

    /** Расстояние отсечения — не рендерим мобов дальше 12 блоков. */
    private static final float MAX_DIST_SQ = 12.0F * 12.0F;

    private LimbDebugRenderer() {}

    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Post<?, ?> event) {
        var mc = Minecraft.m_91087_();
        // The key poll runs first, so with Alt up each entity costs only that poll. The player
        // null check guards the distance test below.
        if (!isAltHeld(mc)) return;
        if (mc.f_91074_ == null) return;

        var entity = event.getEntity();
        if (!(entity instanceof CombatMobEntity cm)) return;
        var mob = entity;
        if (!mob.m_6084_()) return;

        // Отсечение по расстоянию — экономит рендер-вызовы
        if (mob.m_20280_(mc.f_91074_) > MAX_DIST_SQ) return;

        var limbs = cm.getLimbs();
        var font  = mc.f_91062_;

        var poseStack = event.getPoseStack();
        var buf       = event.getMultiBufferSource();
        int light     = event.getPackedLight();

        // Поднимаемся над мобом: y=0 — ноги
        float blockH = 50 * Math.abs(SCALE);
        // blockH is 50 × 0.02 = 1.0 block, the height of the five row steps (5 × LINE_H) after
        // scaling. So the bottom (blood) row ends 0.62 above the mob's height. For a 1.8-tall mob
        // the anchor sits at 3.42 and the blood row at 2.42.
        float baseY  = mob.m_20206_() + 0.5F + 0.12F + blockH;  // выше ника

        // Must be balanced by the pop at the end; otherwise the translation, rotation and scale
        // would leak into whatever renders next.
        poseStack.m_85836_();

        poseStack.m_85837_(0, baseY, 0);
        // Rotates by the orientation the entity render dispatcher supplies, so the panel turns
        // with the camera and not with the mob's body.
        poseStack.m_252781_(mc.m_91290_().m_253208_());

        // Отрицательный масштаб: модуль задаёт размер текста,
        // знак переворачивает его в экранную ориентацию
        poseStack.m_85841_(SCALE, SCALE, SCALE);

        // Captured once, after all transforms. Rows differ only in model-space y, and the negative
        // scale makes larger y go down the screen, so HEAD is on top.
        var mat = poseStack.m_85850_().m_252922_();

        int row = 0;
        drawSingle(font, mat, buf, light, row++ * LINE_H, "HEAD",  limbs, LimbType.HEAD);
        drawSingle(font, mat, buf, light, row++ * LINE_H, "CHEST", limbs, LimbType.CHEST);
        drawSingle(font, mat, buf, light, row++ * LINE_H, "STOM",  limbs, LimbType.STOMACH);
        drawPair(font, mat, buf, light, row++ * LINE_H, "ARM",
                limbs, LimbType.RIGHT_ARM, LimbType.LEFT_ARM);
        drawPair(font, mat, buf, light, row++ * LINE_H, "LEG",
                limbs, LimbType.RIGHT_LEG, LimbType.LEFT_LEG);
        // row is 5 here and is not incremented; toughness feeds the knock-out test in drawBlood.
        drawBlood(font, mat, buf, light, row * LINE_H, limbs, BodyRules.toughness(mob));

        poseStack.m_85849_();
    }

    private static void drawSingle(Font font, Matrix4f mat, MultiBufferSource buf, int light,
                                   float y, String label, LimbHealthData limbs, LimbType lt) {
        // The int cast truncates, so 7.9 HP shows as 7.
        String txt = label + ":" + (int) limbs.getHp(lt);
        int col    = partColor(limbs, lt);
        float x    = -font.m_92895_(txt) / 2f;

        font.m_271703_(txt, x, y, col, false, mat,
                buf, Font.DisplayMode.NORMAL, 0x50000000, light);
    }

    private static void drawPair(Font font, Matrix4f mat, MultiBufferSource buf, int light,
                                 float y, String label, LimbHealthData limbs,
                                 LimbType R, LimbType L) {
        String lbl  = label + " ";
        String rtxt = "R:" + (int) limbs.getHp(R) + " ";
        String ltxt = "L:" + (int) limbs.getHp(L);
        // The whole row is measured so it is centred as one unit. x then advances by each piece's
        // width so "ARM ", "R:12 " and "L:9" abut with their own colours.
        int totalW  = font.m_92895_(lbl) + font.m_92895_(rtxt) + font.m_92895_(ltxt);
        float x     = -totalW / 2f;

        font.m_271703_(lbl, x, y, C_LABEL, false, mat,
                buf, Font.DisplayMode.NORMAL, 0x50000000, light);

        x += font.m_92895_(lbl);
        font.m_271703_(rtxt, x, y, partColor(limbs, R), false, mat,
                buf, Font.DisplayMode.NORMAL, 0x50000000, light);

        x += font.m_92895_(rtxt);
        font.m_271703_(ltxt, x, y, partColor(limbs, L), false, mat,
                buf, Font.DisplayMode.NORMAL, 0x50000000, light);
    }

    private static void drawBlood(Font font, Matrix4f mat, MultiBufferSource buf, int light,
                                  float y, LimbHealthData limbs, int toughness) {
        float cur = limbs.getBlood(), max = limbs.getMaxBlood();
        String txt;
        int col;
        // Checks are ordered: death wins over knock-out, and knock-out over the blood ratio. For
        // example, 40/100 alive and conscious gives 0.4, which shows amber.
        if (limbs.isDead()) {
            txt = "♥ DEAD";
            col = 0x888888;
        } else if (limbs.isKnockedOut(toughness)) {
            txt = "♥ " + (int) cur + "/" + (int) max + " [KO]";
            col = C_SEVERED;
        } else {
            txt = "♥ " + (int) cur + "/" + (int) max;
            col = cur / max > 0.5f ? C_OK : C_CRIPPLED;
        }
        float x = -font.m_92895_(txt) / 2f;
        font.m_271703_(txt, x, y, col, false, mat,
                buf, Font.DisplayMode.NORMAL, 0x50000000, light);
    }

    private static int partColor(LimbHealthData limbs, LimbType lt) {
        // Amputation is tested before crippling, so a limb that is both shows red.
        if (limbs.isAmputated(lt)) return C_SEVERED;
        if (limbs.isCrippled(lt))  return C_CRIPPLED;
        return C_OK;
    }

    private static boolean isAltHeld(Minecraft mc) {
        // Polls the raw key state of the game window each frame instead of a key binding, so left
        // or right Alt both work and cannot be rebound.
        long window = mc.m_91268_().m_85439_();
        return GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_ALT)  == GLFW.GLFW_PRESS
            || GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_ALT) == GLFW.GLFW_PRESS;
    }
}
