/*
 * Draws a small ring of spinning items above the heads of players and Kenshi NPCs. Player halos
 * come from HaloState and its per-player settings; NPC halos come from the text of the custom
 * name. Both paths end in draw, which places COUNT items on a tilting circle, turns each one
 * toward the camera, and renders either an item icon or a heart quad whose alpha pulses. The ring
 * angle is kept per entity UUID in SPIN_STATE and advanced by elapsed time on every draw.
 */
package com.alvidor.client.event;

import com.alvidor.AlviDor;
import com.alvidor.client.HaloState;
import com.alvidor.cosmetic.Halo;
import com.alvidor.entity.KenshiMobBase;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Halo = летающие по кругу предметы над макушкой.
 *
 * Два рендер-пути:
 * <ul>
 *   <li>реальные игроки через {@link RenderPlayerEvent}; состояние — {@link HaloState};</li>
 *   <li>NPC {@link KenshiMobBase} через {@link RenderLivingEvent}; вид halo берётся из customName.</li>
 * </ul>
 * Сами предметы под оба пути одинаковые ({@link #draw}).
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class HaloRenderer {
    private HaloRenderer() {}

    /**
     * Items sit i*180 degrees apart, so with COUNT 2 they are always on opposite sides of the
     * circle.
     */
    private static final int COUNT = 2;
    private static final float RADIUS = 0.34F;
    private static final float WOBBLE = 0.05F;
    private static final float ABOVE_HEAD = 0.85F;
    private static final float SPIN = 1.6F;
    private static final float BOB = 0.05F;

    /**
     * The heart quad samples a 9x9 pixel cell (52..61, 0..9) of a 256x256 texture, hence the /256
     * scaling to 0..1 texture coordinates.
     */
    private static final ResourceLocation ICONS = new ResourceLocation("textures/gui/icons.png");
    private static final float HEART_U0 = 52F / 256F, HEART_U1 = 61F / 256F;
    private static final float HEART_V0 = 0F / 256F, HEART_V1 = 9F / 256F;

    /**
     * Both icon stacks start empty and are filled together on the first ingot draw.
     */
    private static ItemStack goldIcon = ItemStack.f_41583_;
    private static ItemStack netheriteIcon = ItemStack.f_41583_;

    /**
     * Holds "uuid:halo" keys, so each player and halo combination is logged only once.
     */
    private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();

    /**
     * LOWEST priority with receiveCanceled runs after other handlers, and still runs when one of
     * them cancelled the player render, so the halo is drawn anyway.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        if (player.m_20145_() || player.m_5833_()) return;
        var mc = Minecraft.m_91087_();
        // The local player is skipped according to the camera option check; other players are not
        // affected by it.
        if (player == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) return;

        Halo halo = HaloState.of(player);
        if (halo == Halo.NONE) return;

        // Logging happens before the enabled check, so a disabled halo is still logged once.
        if (LOGGED.add(player.m_20148_() + ":" + halo)) {
            AlviDor.LOGGER.info("[Halo] \u0440\u0438\u0441\u0443\u044e {} \u043d\u0430\u0434 {}", halo,
                    player.m_36316_().getName());
        }
        // The settings gate the draw and supply the spin multiplier passed as speedMul.
        HaloState.Settings st = HaloState.settings(player.m_20148_());
        if (!st.enabled()) return;
        draw(player, halo, event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight(),
                event.getPartialTick(), st.speed());
    }

    /**
     * NPCs without a custom name, or failing the second check, get no halo; Halo.byName picks the
     * kind from the name string, and the spin multiplier is fixed at 1.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderMob(RenderLivingEvent.Pre<?, ?> event) {
        if (!(event.getEntity() instanceof KenshiMobBase npc)) return;
        if (!npc.m_8077_() || npc.m_20145_()) return;
        Halo halo = Halo.byName(npc.m_7770_().getString());
        if (halo == Halo.NONE) return;
        draw(npc, halo, event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight(),
                event.getPartialTick(), 1F);
    }

    private static void draw(LivingEntity e, Halo halo, PoseStack ps, MultiBufferSource buf,
            int packedLight, float partial, float speedMul) {
        var mc = Minecraft.m_91087_();

        // World time wraps at 100000 to keep the float small. At the wrap, time drops back, and
        // spinAngle treats that as a zero step instead of a jump.
        float time = (e.m_9236_().m_46467_() % 100_000L) + partial;
        int seed = e.m_20148_().hashCode();
        // The low 10 bits of the UUID hash give a fixed start angle; for example, bits 512 give
        // 512/1024*360 = 180 degrees.
        float phase = ((seed & 0x3FF) / 1024F) * 360F;
        // The next 8 bits scale SPIN by 0.85..1.15, so the base speed ranges from 1.36 (byte 0) to
        // 1.84 (byte 255) degrees per time unit, before speedMul.
        float speed = SPIN * (0.85F + (((seed >> 10) & 0xFF) / 255F) * 0.3F) * speedMul;

        // Угол набегает инкрементно по скорости каждого кадра, поэтому вращение гладкое в любом темпе.
        float spin = spinAngle(e.m_20148_(), time, speed);

        // The outer pose is lifted to entity height plus ABOVE_HEAD and popped at the end, so the
        // item loop works in ring-local space.
        ps.m_85836_();
        ps.m_252880_(0.0F, e.m_20206_() + ABOVE_HEAD, 0.0F);
        // Лёгкое покачивание всего кольца вокруг оси X.
        ps.m_252781_(new Quaternionf().rotationX((float) Math.toRadians(8.0 * Math.sin(time * 0.006F))));

        for (int i = 0; i < COUNT; i++) {
            // Each item shares the ring angle, offset by its index: with phase 180 and spin 30,
            // item 0 sits at 210 degrees and item 1 at 390, which is 30.
            double a = Math.toRadians(phase + spin + i * 180.0);
            // Дрожание радиуса и покачивание по высоте.
            float wobble = (float) Math.sin(time * 0.017F + i * 2.4F) * WOBBLE;
            float bob = (float) Math.sin(time * 0.011F + i * 1.7F) * BOB;
            // The radius wobbles between 0.29 and 0.39, and the bob height between -0.05 and 0.05.
            double r = RADIUS + wobble;
            double dx = Math.cos(a) * r;
            double dz = Math.sin(a) * r;

            // The inner push isolates each item's offset, camera turn and scale, so the next item
            // starts again from the ring centre.
            ps.m_85836_();
            ps.m_85837_(dx, bob, dz);
            // Разворачиваем к камере.
            ps.m_252781_(mc.m_91290_().m_253208_());
            // Only GOLD and NETHERITE draw an item icon; every other halo that reaches here draws
            // a heart.
            if (halo == Halo.GOLD || halo == Halo.NETHERITE)
                ingot(mc, ps, buf, packedLight, e, halo);
            else
                heart(ps, buf, packedLight, time, i);
            ps.m_85849_();
        }
        ps.m_85849_();
    }

    /**
     * Per-entity [angle, last time] pairs; an entry is created on the first draw and kept
     * afterwards.
     */
    private static final Map<UUID, float[]> SPIN_STATE = new ConcurrentHashMap<>();

    /** Текущий угол кольца, набегающий по времени. Отрицательный или слишком большой (> 200) шаг
     *  времени угол не двигает. */
    private static float spinAngle(UUID id, float time, float speed) {
        // A new entry records the current time, so the first step is zero and the ring starts at
        // phase.
        float[] st = SPIN_STATE.computeIfAbsent(id, k -> new float[]{0F, time});
        float dt = time - st[1];
        // Besides the wrap at 100000, a gap above 200 (an entity not drawn for a while) also
        // leaves the angle unchanged for one frame instead of jumping it forward.
        if (dt < 0F || dt > 200F) dt = 0F;
        // Example: angle 350, dt 10 and speed 1.6 give 366 % 360 = 6.
        st[0] = (st[0] + dt * speed) % 360F;
        st[1] = time;
        return st[0];
    }

    private static void ingot(Minecraft mc, PoseStack ps, MultiBufferSource buf,
            int light, LivingEntity e, Halo halo) {
        // An empty goldIcon means the stacks are not built yet; both are built here, so the
        // netherite stack is ready at the same time.
        if (goldIcon.m_41619_()) {
            goldIcon = new ItemStack(Items.f_42417_);
            netheriteIcon = new ItemStack(Items.f_42418_);
        }
        // The 0.26 scale shrinks the GUI-context item to fit the ring.
        float s = 0.26F;
        ps.m_85841_(s, s, s);
        mc.m_91291_().m_269128_(halo == Halo.NETHERITE ? netheriteIcon : goldIcon,
                ItemDisplayContext.GUI, light, OverlayTexture.f_118083_, ps, buf, e.m_9236_(), 0);
    }

    private static void heart(PoseStack ps, MultiBufferSource buf, int light, float time, int index) {
        float h = 0.085F;
        // Пульсация прозрачности.
        int alpha = (int) (170 + 60 * Math.sin(time * 0.02F + index * 2.1F));
        // Alpha is 170 plus or minus 60, so 110..230; the quad is a 0.17-wide square centred on
        // the item point.
        VertexConsumer vc = buf.m_6299_(RenderType.m_110473_(ICONS));
        Matrix4f pose = ps.m_85850_().m_252922_();
        Matrix3f normal = ps.m_85850_().m_252943_();
        // Corners go counter-clockwise from the bottom left; bottom corners take V1 and top
        // corners V0 because texture v grows downward.
        vertex(vc, pose, normal, -h, -h, HEART_U0, HEART_V1, light, alpha);
        vertex(vc, pose, normal, h, -h, HEART_U1, HEART_V1, light, alpha);
        vertex(vc, pose, normal, h, h, HEART_U1, HEART_V0, light, alpha);
        vertex(vc, pose, normal, -h, h, HEART_U0, HEART_V0, light, alpha);
    }

    /**
     * Each vertex is white, tinted only by alpha, with its normal along +Z of the current pose.
     */
    private static void vertex(VertexConsumer vc, Matrix4f pose, Matrix3f normal,
            float x, float y, float u, float v, int light, int alpha) {
        vc.m_252986_(pose, x, y, 0.0F).m_6122_(255, 255, 255, alpha)
                .m_7421_(u, v).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light).m_252939_(normal, 0.0F, 0.0F, 1.0F).m_5752_();
    }
}
