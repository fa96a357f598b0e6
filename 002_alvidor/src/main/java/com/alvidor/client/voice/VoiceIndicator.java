/*
 * Draws a small speech-bubble card with moving level bars above each rendered player who currently
 * has a voice level. It handles the entity render pre-event at lowest priority, including
 * cancelled events. For each player it filters out some players, reads the level from
 * VoiceClient.levelOf and writes at most one log line per entity id. It then saves the pose,
 * places the card above the head facing the camera, and emits a dark background, a tail and five
 * bars through quad before restoring the pose.
 */
package com.alvidor.client.voice;

import com.alvidor.AlviDor;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Индикатор голоса над головой игрока — маленькая карточка в мире с
 * анимированными полосками уровня.
 *
 * Показывается только пока у игрока есть ненулевой уровень голоса. Невидимые
 * игроки и наблюдатели пропускаются; собственный индикатор скрыт в виде от
 * первого лица.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class VoiceIndicator {

    private VoiceIndicator() {
    }

    private static final int BARS = 5, BAR_W = 3, GAP = 2, MAX_H = 14;
    private static final int PAD_X = 5, PAD_Y = 4;
    // Размер значка в блоках мира.
    private static final float SCALE = 0.025F;
    private static final float ABOVE_NAME = 0.55F;
    private static final int FULL_BRIGHT = 0xF000F0;

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
        // Any of these checks returns before the pose is pushed, so nothing is drawn and no pose
        // state has to be restored.
        if (!(event.getEntity() instanceof Player p) || p.m_20145_() || p.m_5833_()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) return;
        float level = VoiceClient.levelOf(p);
        // A level of zero or below means the player is silent, so no card is drawn.
        if (level <= 0) return;

        // Одна запись в лог на каждого игрока.
        if (LOGGED.add(p.m_19879_())) {
            AlviDor.LOGGER.warn("[Voice] карточка над {} (громкость {})",
                    p.m_7755_().getString(), level);
        }

        PoseStack ps = event.getPoseStack();
        // The game time is reduced modulo 100000 before it is turned into a float. Without this, a
        // large tick count would lose its fractional part, and the partial tick would have no
        // effect.
        float time = (p.m_9236_().m_46467_() % 100000L) + event.getPartialTick();
        // When this is true, the first render type is used instead of the second.
        boolean seeThrough = !p.m_20163_();

        ps.m_85836_();
        ps.m_85837_(0.0D, p.m_278726_() + ABOVE_NAME, 0.0D);
        ps.m_252781_(mc.m_91290_().m_253208_());
        // The negative x and y scale flips the axes, so in card units y grows downward. That is
        // why the tail below by1 hangs under the box, and why the bars rise from MAX_H upward.
        ps.m_85841_(-SCALE, -SCALE, SCALE);

        var mat = ps.m_85850_().m_252922_();
        VertexConsumer vc = event.getMultiBufferSource().m_6299_(
                seeThrough ? RenderType.m_269508_() : RenderType.m_269058_());

        // inner = 5*3 + 4*2 = 23, so the background spans x -16.5..16.5 and y -4..18.
        int inner = BARS * BAR_W + (BARS - 1) * GAP;
        float bx0 = -inner / 2f - PAD_X, bx1 = inner / 2f + PAD_X;
        float by0 = -PAD_Y, by1 = MAX_H + PAD_Y;
        int shadow = event.getPackedLight();
        // The background sits at z 0.01 and uses the entity's light, while the bars at z 0 use
        // FULL_BRIGHT so they stay lit.
        quad(vc, mat, bx0, by0, bx1, by1, 0.01F, 0, 0, 0, 255, shadow);
        // Маленький хвостик вниз — "пузырь", как у текста в мире.
        quad(vc, mat, -2, by1, 2, by1 + 3, 0.01F, 0, 0, 0, 255, shadow);

        float x = -inner / 2f;
        for (int i = 0; i < BARS; i++) {
            float wave = 0.5F + 0.5F * (float) Math.sin(time * 0.9F + i * 1.3F);
            // The level is capped at 1 and the height never drops below 2. For example, level 0.5
            // with wave 1 gives 7, and level 0.1 with wave 0.5 gives 0.7, which becomes 2.
            float h = Math.max(2, MAX_H * Math.min(1F, level) * wave);
            quad(vc, mat, x, MAX_H - h, x + BAR_W, MAX_H, 0, 0xAA, 0xFF, 0x96, 255, FULL_BRIGHT);
            x += BAR_W + GAP;
        }
        ps.m_85849_();
    }

    /**
     * Emits four vertices in the order (x0,y1), (x1,y1), (x1,y0), (x0,y0), all with the same
     * colour and light.
     */
    private static void quad(VertexConsumer vc, Matrix4f m, float x0, float y0, float x1, float y1, float z,
                             int r, int g, int b, int a, int light) {
        vc.m_252986_(m, x0, y1, z).m_6122_(r, g, b, a).m_85969_(light).m_5752_();
        vc.m_252986_(m, x1, y1, z).m_6122_(r, g, b, a).m_85969_(light).m_5752_();
        vc.m_252986_(m, x1, y0, z).m_6122_(r, g, b, a).m_85969_(light).m_5752_();
        vc.m_252986_(m, x0, y0, z).m_6122_(r, g, b, a).m_85969_(light).m_5752_();
    }

    /**
     * Holds the entity ids already logged. Entries are only ever added, so each id is logged once
     * for the life of the class.
     */
    private static final Set<Integer> LOGGED =
            ConcurrentHashMap.newKeySet();
}
