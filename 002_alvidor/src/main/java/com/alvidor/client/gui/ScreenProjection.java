package com.alvidor.client.gui;

import com.alvidor.client.camera.ShoulderCamera;
import com.mojang.blaze3d.platform.Window;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Проекция мира в экранные пиксели. Матрицы вида и проекции перехватываются
 * на RenderLevelStageEvent (стадия AFTER_SKY), а координаты считаются через JOML.
 */
@Mod.EventBusSubscriber(modid = "alvidor", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ScreenProjection {

    private ScreenProjection() {}

    /**
     * Both matrices are identity until the first AFTER_SKY event, and set copies their values, so
     * later changes to the pose stack do not reach them.
     */
    private static final Matrix4f VIEW = new Matrix4f();
    private static final Matrix4f PROJ = new Matrix4f();
    /**
     * Until the first AFTER_SKY event, points are measured from this starting value.
     */
    private static Vec3 camPos = Vec3.f_82478_;

    @SubscribeEvent
    public static void onLevelStage(RenderLevelStageEvent e) {
        // AFTER_SKY: и вид, и проекция уже выставлены рендером.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        VIEW.set(e.getPoseStack().m_85850_().m_252922_());
        PROJ.set(e.getProjectionMatrix());
        camPos = e.getCamera().m_90583_();
    }

    /** Экранные пиксели точки мира, либо null, если она за камерой. */
    public static @Nullable int[] project(Vec3 world) {
        Window win = Minecraft.m_91087_().m_91268_();
        // The point is taken relative to camPos before the view and projection matrices are
        // applied.
        Vector4f v = new Vector4f((float) (world.f_82479_ - camPos.f_82479_), (float) (world.f_82480_ - camPos.f_82480_),
                (float) (world.f_82481_ - camPos.f_82481_), 1F);
        VIEW.transform(v);
        PROJ.transform(v);
        // A w near or below zero means the point is behind or almost on the camera plane; dividing
        // by it would throw the result far off screen or mirror it.
        if (v.w <= 0.01F) return null;                       // за камерой
        float ndcX = v.x / v.w;                              // -1…1
        float ndcY = v.y / v.w;
        // NDC is mapped to pixels with Y flipped: with a 600-pixel height, ndcY 0.5 gives (0.5 -
        // 0.25) * 600 = 150, which is above the centre.
        return new int[] {
                Math.round((ndcX * 0.5F + 0.5F) * win.m_85445_()),
                Math.round((0.5F - ndcY * 0.5F) * win.m_85446_()) }; // Y вниз
    }

    /** Куда целится игрок: цель под прицелом, иначе точка в 96 блоках по направлению прицела. */
    public static @Nullable int[] aim(Player p, float partialTick) {
        HitResult hr = Minecraft.m_91087_().f_91077_;
        // A null hit or a MISS falls through to the fixed point 96 blocks out.
        if (hr != null && hr.m_6662_() != HitResult.Type.MISS) return project(hr.m_82450_());
        Vec3 dir = ShoulderCamera.aimDirection();
        // If the shoulder camera gives no direction, the direction comes from the player instead.
        if (dir == null) dir = p.m_20252_(partialTick);
        return project(p.m_20299_(partialTick).m_82549_(dir.m_82490_(96)));
    }

    /** Куда игрок смотрит: точка попадания луча взгляда длиной 96 блоков. */
    public static @Nullable int[] gaze(Player p, float partialTick) {
        return project(p.m_19907_(96, partialTick, false).m_82450_());
    }
}
