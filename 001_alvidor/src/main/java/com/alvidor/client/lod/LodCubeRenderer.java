package com.alvidor.client.lod;

import com.alvidor.entity.HiveEntity;
import com.alvidor.entity.SkeletonKenshiEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Дешёвые LOD-представления entity: цветной куб по размерам хитбокса
 * и плоский billboard, повёрнутый к камере.
 *
 * <p>Куб: одна текстура, 6 граней, цвет по классу entity.
 */
public final class LodCubeRenderer {

    private static final ResourceLocation LOD_TEXTURE =
            new ResourceLocation("alvidor", "textures/misc/lod.png");

    private LodCubeRenderer() {}

    /**
     * Рисует плоский billboard: квад, который по горизонтали повёрнут лицом к камере,
     * с текстурой из {@link RaceBillboardAtlas}, высотой как у entity.
     *
     * <p>Квад вращается только вокруг вертикальной оси Y, на pitch камеры он не наклоняется.
     *
     * @param entity    кого рисуем (нужны высота хитбокса и позиция)
     * @param texture   что рисуем (обычно {@code RaceBillboardAtlas.getFrame(...).texture()})
     * @param aspect    width/height (обычно {@code RaceBillboardAtlas.getFrame(...).aspect()})
     * @param ps        активная PoseStack
     * @param buffers   MC-буферы
     * @param camPos    позиция камеры для расчёта yaw
     */
    public static void renderBillboard(LivingEntity entity, ResourceLocation texture, float aspect,
                                       PoseStack ps, MultiBufferSource buffers, Vec3 camPos) {
        // The quad keeps the texture's proportions: height 1.8 and aspect 0.5 give halfH 0.9 and
        // halfW 0.45, so the quad is 0.9 wide and 1.8 tall.
        float halfH = entity.m_20206_() * 0.5f;
        float halfW = halfH * aspect;

        // Yaw в сторону камеры по горизонтали.
        double dx = camPos.f_82479_ - entity.m_20185_();
        double dz = camPos.f_82481_ - entity.m_20189_();
        // The quad is turned by 180 - yaw. With the camera straight along +Z (dx 0, dz 5), yaw is
        // 0 and the turn is 180°. With the camera along +X (dx 5, dz 0), yaw is -90 and the turn
        // is 270°.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));

        // Every push here is matched by the pop at the end of the method; without it the
        // translation and rotation would carry over into whatever the caller draws next.
        ps.m_85836_();
        // Центр квада — на половине роста, тогда квад занимает от -halfH до +halfH
        // относительно этой точки и поворачивается лицом к камере по горизонтали.
        ps.m_85837_(0, halfH, 0);
        ps.m_252781_(Axis.f_252436_.m_252977_(180f - yaw));

        VertexConsumer vc = buffers.m_6299_(RenderType.m_110458_(texture));
        Matrix4f pose = ps.m_85850_().m_252922_();
        Matrix3f normal = ps.m_85850_().m_252943_();
        int full = 0xF000F0; // максимальная яркость, lightmap не применяется

        // Quad: (-halfW,+halfH) → (+halfW,+halfH) → (+halfW,-halfH) → (-halfW,-halfH)
        quad(vc, pose, normal, -halfW, halfH, 0, halfW, halfH, 0, halfW, -halfH, 0, -halfW, -halfH, 0,
                0f, 0f, 1f,
                255, 255, 255, full);

        // Restores the stack pushed above.
        ps.m_85849_();
    }

    /** Рисует цветной куб по размерам хитбокса entity. */
    public static void render(LivingEntity entity, float entityYaw, float partialTick,
                              PoseStack ps, MultiBufferSource buffers, int packedLight) {
        // Both x and z use hw, so the cube always has a square base as wide as the entity and
        // spans y = 0 to y = h. The caller must already have moved the origin to the entity's
        // feet.
        float hw = entity.m_20205_() * 0.5f;
        float h = entity.m_20206_();
        int[] rgb = getColor(entity);

        // Nothing is transformed between this push and the pop below. The pair only keeps the
        // caller's stack balanced.
        ps.m_85836_();
        // куб рисуем от y=0 до y=h относительно текущего origin'а

        VertexConsumer vc = buffers.m_6299_(RenderType.m_110446_(LOD_TEXTURE));
        // All six faces share one pose and one normal matrix.
        Matrix4f pose = ps.m_85850_().m_252922_();
        Matrix3f normal = ps.m_85850_().m_252943_();
        // Unlike the billboard, the cube takes the caller's light, so it darkens with the world
        // around it.
        int full = packedLight;

        // 6 граней, нормали наружу. Y — up.
        // bottom (-y)
        quad(vc, pose, normal, -hw, 0, -hw, hw, 0, -hw, hw, 0, hw, -hw, 0, hw, 0, -1f, 0, rgb[0], rgb[1], rgb[2], full);
        // top (+y)
        quad(vc, pose, normal, -hw, h, hw, -hw, h, -hw, hw, h, -hw, hw, h, hw, 0, 1f, 0, rgb[0], rgb[1], rgb[2], full);
        // -z
        quad(vc, pose, normal, hw, h, -hw, -hw, h, -hw, -hw, 0, -hw, hw, 0, -hw, 0, 0, -1f, rgb[0], rgb[1], rgb[2], full);
        // +z
        quad(vc, pose, normal, -hw, h, hw, hw, h, hw, hw, 0, hw, -hw, 0, hw, 0, 0, 1f, rgb[0], rgb[1], rgb[2], full);
        // -x
        quad(vc, pose, normal, -hw, h, -hw, -hw, h, hw, -hw, 0, hw, -hw, 0, -hw, -1f, 0, 0, rgb[0], rgb[1], rgb[2], full);
        // +x
        quad(vc, pose, normal, hw, h, hw, hw, h, -hw, hw, 0, -hw, hw, 0, hw, 1f, 0, 0, rgb[0], rgb[1], rgb[2], full);

        ps.m_85849_();
    }

    /** 4 вершины квада с UV (0,0) → (1,0) → (1,1) → (0,1). */
    private static void quad(VertexConsumer vc, Matrix4f pose, Matrix3f normal,
                             float x0, float y0, float z0,
                             float x1, float y1, float z1,
                             float x2, float y2, float z2,
                             float x3, float y3, float z3,
                             float nx, float ny, float nz,
                             int r, int g, int b, int packedLight) {
        // The corner order sets the winding and the diagonal the texture is laid along. Swapping
        // two corners in a call flips that face or skews its UVs.
        vertex(vc, pose, normal, x0, y0, z0, 0f, 0f, nx, ny, nz, r, g, b, packedLight);
        vertex(vc, pose, normal, x1, y1, z1, 1f, 0f, nx, ny, nz, r, g, b, packedLight);
        vertex(vc, pose, normal, x2, y2, z2, 1f, 1f, nx, ny, nz, r, g, b, packedLight);
        vertex(vc, pose, normal, x3, y3, z3, 0f, 1f, nx, ny, nz, r, g, b, packedLight);
    }

    private static void vertex(VertexConsumer vc, Matrix4f pose, Matrix3f normal,
                               float x, float y, float z,
                               float u, float v,
                               float nx, float ny, float nz,
                               int r, int g, int b, int packedLight) {
        // Alpha is always 255, so only the texture can make pixels transparent.
        vc.m_252986_(pose, x, y, z)
                .m_6122_(r, g, b, 0xFF)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(normal, nx, ny, nz)
                .m_5752_();
    }

    /** Простейший цветовой map по классу. */
    private static int[] getColor(LivingEntity entity) {
        // The first matching class wins, so the order of these checks matters if one type extends
        // the other. A new array is built on every call, and any other entity gets the last
        // triple.
        if (entity instanceof HiveEntity) return new int[]{0xC3, 0xB4, 0x8C};
        if (entity instanceof SkeletonKenshiEntity) return new int[]{0x4B, 0x26, 0x0A};
        return new int[]{0x1C, 0x1C, 0x20};
    }
}
