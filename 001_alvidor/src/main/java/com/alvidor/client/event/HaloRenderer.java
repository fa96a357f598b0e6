/*
 * Draws a small animated halo above each player who has one, hooked into player rendering at the
 * lowest priority and also running when that render event is cancelled. Inside a pose raised above
 * the head and tilted by a slow sine, COUNT icons circle at evenly spaced angles, each with its
 * own breathing radius and vertical bob, turned to face the camera. HaloState picks the icon: gold
 * draws an item model, and any other halo draws a heart quad from the vanilla icon sheet. The
 * animation runs on world time plus partial tick, with a per-player phase and speed taken from the
 * UUID hash.
 */
package com.alvidor.client.event;

import com.alvidor.AlviDor;
import com.alvidor.client.HaloState;
import com.alvidor.cosmetic.Halo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Ореол над головой: несколько значков, медленно вращающихся над
 * макушкой и чуть покачивающихся в высоту. Свой игрок в виде от первого
 * лица его не видит.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class HaloRenderer {

    private HaloRenderer() {}

    /** Сколько значков вращается. */
    private static final int COUNT = 2;
    /** Расстояние от оси головы, блок. */
    private static final float RADIUS = 0.34f;
    /** Раскачка радиуса — кольцо дышит, не жёсткий круг. */
    private static final float WOBBLE = 0.05f;
    /** Высота над хитбоксом, блок. */
    private static final float ABOVE_HEAD = 0.85f;
    /** Скорость вращения, градусов за тик. */
    private static final float SPIN = 1.6f;
    /** Амплитуда покачивания по высоте. */
    private static final float BOB = 0.05f;

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        var player = event.getEntity();
        // Skips players for whom either of two entity flags is set.
        if (player.m_20145_() || player.m_5833_()) return;
        var mc = Minecraft.m_91087_();
        // Своего игрока в виде от первого лица не рисуем.
        if (player == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) return;
        Halo halo = HaloState.of(player);
        if (halo == Halo.NONE) return;
        // Logs only the first time each UUID and halo pair is seen; the set keeps every pair for
        // the rest of the session.
        if (LOGGED.add(player.m_20148_() + ":" + halo)) {
            AlviDor.LOGGER.info("[Halo] рисую {} над {}", halo,
                    player.m_36316_().getName());
        }

        // Taking world time modulo 100000 keeps the float small enough that the partial tick still
        // changes it.
        float time = player.m_9236_().m_46467_() % 100000L + event.getPartialTick();
        // Фаза и скорость берутся из uuid.
        int seed = player.m_20148_().hashCode();
        // The low 10 bits give 0..1023, which maps to a start angle of 0 to about 359.6°.
        float phase = ((seed & 0x3FF) / 1024f) * 360f;
        // The next 8 bits give a factor of 0.85 to 1.15, so the speed runs from about 1.36 to 1.84
        // degrees per tick.
        float speed = SPIN * (0.85f + (((seed >> 10) & 0xFF) / 255f) * 0.3f);

        PoseStack ps = event.getPoseStack();
        ps.m_85836_();
        ps.m_252880_(0.0F, player.m_20206_() + ABOVE_HEAD, 0.0F);

        // Само кольцо чуть наклонено и подрагивает.
        double tilt = 8.0 * Math.sin(time * 0.006f);
        // Tilts the whole ring by up to ±8° around X.
        ps.m_252781_(new Quaternionf().rotationX((float) Math.toRadians(tilt)));

        for (int i = 0; i < COUNT; i++) {
            // Icons are spaced 360/COUNT apart, which is 180° for two.
            double angle = Math.toRadians(phase + time * speed + i * (360.0 / COUNT));
            // Радиус дышит, значок покачивается по высоте.
            float wob = (float) Math.sin(time * 0.017f + i * 2.4f) * WOBBLE;
            float bob = (float) Math.sin(time * 0.011f + i * 1.7f) * BOB;
            // The breathing radius swings from 0.29 to 0.39 blocks.
            double reach = RADIUS + wob;
            double x = Math.cos(angle) * reach;
            double z = Math.sin(angle) * reach;

            // A nested push per icon keeps each icon's offset and camera turn from adding up
            // across the loop.
            ps.m_85836_();
            ps.m_85837_(x, bob, z);
            // Всегда лицом к камере: значок плоский.
            ps.m_252781_(mc.m_91290_().m_253208_());
            if (halo == Halo.GOLD) {
                gold(mc, ps, event, player);
            } else {
                heart(ps, event, time, i);
            }
            ps.m_85849_();
        }
        ps.m_85849_();
    }

    /** Ванильная таблица иконок GUI. */
    private static final ResourceLocation ICONS =
            new ResourceLocation("textures/gui/icons.png");
    /** Красное сердце: пиксели 52..61 по U, 0..9 по V таблицы иконок 256×256. */
    private static final float HEART_U0 = 52f / 256f;
    private static final float HEART_U1 = 61f / 256f;
    private static final float HEART_V0 = 0f / 256f;
    private static final float HEART_V1 = 9f / 256f;

    /** Создаётся при первом рисовании. */
    private static ItemStack goldIcon = ItemStack.f_41583_;

    private static void gold(Minecraft mc, PoseStack ps,
                             RenderPlayerEvent.Pre event, Player player) {
        if (goldIcon.m_41619_()) goldIcon = new ItemStack(Items.f_42417_);
        // Shrinks the GUI item model to about a quarter of a block.
        ps.m_85841_(0.26f, 0.26f, 0.26f);
        mc.m_91291_().m_269128_(goldIcon, ItemDisplayContext.GUI,
                event.getPackedLight(), OverlayTexture.f_118083_, ps,
                event.getMultiBufferSource(), player.m_9236_(), 0);
    }

    private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();

    private static void heart(PoseStack ps, RenderPlayerEvent.Pre event,
                              float time, int index) {
        final float s = 0.085f;
        // α мерцает по синусу: 110..230.
        int alpha = (int) (170.0 + 60 * Math.sin(time * 0.02f + index * 2.1f));
        VertexConsumer vc = event.getMultiBufferSource()
                .m_6299_(RenderType.m_110473_(ICONS));
        Matrix4f pose = ps.m_85850_().m_252922_();
        Matrix3f normal = ps.m_85850_().m_252943_();
        int light = event.getPackedLight();
        // One camera-facing quad 0.17 blocks wide, going counter-clockwise from bottom-left. The
        // bottom corners take V1 because texture V grows downward while local Y grows upward.
        vertex(vc, pose, normal, -s, -s, HEART_U0, HEART_V1, light, alpha);
        vertex(vc, pose,normal,  s, -s, HEART_U1, HEART_V1, light, alpha);
        vertex(vc, pose, normal,  s,  s, HEART_U1, HEART_V0, light, alpha);
        vertex(vc, pose, normal, -s,  s, HEART_U0, HEART_V0, light, alpha);
    }

    private static void vertex(VertexConsumer vc, Matrix4f pose, Matrix3f normal,
                               float x, float y, float u, float v,
                               int light, int alpha) {
        // White tint, so the texture's own colours show, with per-icon alpha; the fixed normal
        // points along +Z, toward the camera after the billboard turn.
        vc.m_252986_(pose, x, y, 0).m_6122_(255, 255, 255, alpha)
                .m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                .m_252939_(normal, 0, 0, 1).m_5752_();
    }
}
