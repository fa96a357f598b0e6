package com.alvidor.client.lod;

import com.alvidor.character.KenshiCharacter;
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

public final class LodCubeRenderer {
   private static final ResourceLocation LOD_TEXTURE = new ResourceLocation("alvidor", "textures/misc/lod.png");

   private LodCubeRenderer() {
   }

   public static void renderBillboard(LivingEntity entity, ResourceLocation texture, float aspect, PoseStack ps, MultiBufferSource buffers, Vec3 camPos) {
      // The quad is centred halfH above the origin. halfW scales halfH by aspect, so aspect is
      // width over height: with an m_20206_() of 1.8 and aspect 0.5, the quad is 0.9 wide and 1.8
      // tall.
      float halfH = entity.m_20206_() * 0.5F;
      float halfW = halfH * aspect;
      double dx = camPos.f_82479_ - entity.m_20185_();
      double dz = camPos.f_82481_ - entity.m_20189_();
      // The angle comes from the dx/dz offset toward the camera. Example: with the camera straight
      // along +dz, dx is 0, so yaw is 0 and the rotation below is 180 degrees.
      float yaw = (float)Math.toDegrees(Math.atan2(-dx, dz));
      ps.m_85836_();
      ps.m_85837_(0.0D, halfH, 0.0D);
      ps.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
      VertexConsumer vc = buffers.m_6299_(RenderType.m_110458_(texture));
      Matrix4f pose = ps.m_85850_().m_252922_();
      Matrix3f normal = ps.m_85850_().m_252943_();
      // Corners go top-left, top-right, bottom-right, bottom-left, so the texture appears upright.
      // A fixed light value is used here instead of any scene light.
      quad(vc, pose, normal, -halfW, halfH, 0.0F, halfW, halfH, 0.0F, halfW, -halfH, 0.0F, -halfW, -halfH, 0.0F, 0.0F, 0.0F, 1.0F, 255, 255, 255, 15728880);
      ps.m_85849_();
   }

   /**
    * The box spans -hw..hw on both horizontal axes and 0..h vertically from the pose origin. Every
    * face uses the same colour and the caller's packedLight.
    */
   public static void render(LivingEntity entity, float entityYaw, float partialTick, PoseStack ps, MultiBufferSource buffers, int packedLight) {
      float hw = entity.m_20205_() * 0.5F;
      float h = entity.m_20206_();
      int[] rgb = getColor(entity);
      ps.m_85836_();
      VertexConsumer vc = buffers.m_6299_(RenderType.m_110446_(LOD_TEXTURE));
      Matrix4f pose = ps.m_85850_().m_252922_();
      Matrix3f normal = ps.m_85850_().m_252943_();
      int r = rgb[0];
      int g = rgb[1];
      int b = rgb[2];
      // Faces are bottom, top, then two faces on each horizontal axis. Each face carries its own
      // outward unit normal, and the corner order sets its winding.
      quad(vc, pose, normal, -hw, 0.0F, -hw, hw, 0.0F, -hw, hw, 0.0F, hw, -hw, 0.0F, hw, 0.0F, -1.0F, 0.0F, r, g, b, packedLight);
      quad(vc, pose, normal, -hw, h, -hw, -hw, h, hw, hw, h, hw, hw, h, -hw, 0.0F, 1.0F, 0.0F, r, g, b, packedLight);
      quad(vc, pose, normal, -hw, h, -hw, hw, h, -hw, hw, 0.0F, -hw, -hw, 0.0F, -hw, 0.0F, 0.0F, -1.0F, r, g, b, packedLight);
      quad(vc, pose, normal, hw, h, hw, -hw, h, hw, -hw, 0.0F, hw, hw, 0.0F, hw, 0.0F, 0.0F, 1.0F, r, g, b, packedLight);
      quad(vc, pose, normal, -hw, h, hw, -hw, h, -hw, -hw, 0.0F, -hw, -hw, 0.0F, hw, -1.0F, 0.0F, 0.0F, r, g, b, packedLight);
      quad(vc, pose, normal, hw, h, -hw, hw, h, hw, hw, 0.0F, hw, hw, 0.0F, -hw, 1.0F, 0.0F, 0.0F, r, g, b, packedLight);
      ps.m_85849_();
   }

   /**
    * Corners map to UV (0,0), (1,0), (1,1), (0,1), so the whole texture stretches over the face.
    * All four vertices share one normal, colour and light.
    */
   private static void quad(VertexConsumer vc, Matrix4f pose, Matrix3f normal, float x0, float y0, float z0, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, float nx, float ny, float nz, int r, int g, int b, int light) {
      vertex(vc, pose, normal, x0, y0, z0, 0.0F, 0.0F, nx, ny, nz, r, g, b, light);
      vertex(vc, pose, normal, x1, y1, z1, 1.0F, 0.0F, nx, ny, nz, r, g, b, light);
      vertex(vc, pose, normal, x2, y2, z2, 1.0F, 1.0F, nx, ny, nz, r, g, b, light);
      vertex(vc, pose, normal, x3, y3, z3, 0.0F, 1.0F, nx, ny, nz, r, g, b, light);
   }

   private static void vertex(VertexConsumer vc, Matrix4f pose, Matrix3f normal, float x, float y, float z, float u, float v, float nx, float ny, float nz, int r, int g, int b, int light) {
      // Writes one complete vertex with alpha always 255, and the normal is transformed by the
      // pose's normal matrix.
      vc.m_252986_(pose, x, y, z).m_6122_(r, g, b, 255).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, nx, ny, nz).m_5752_();
   }

   private static int[] getColor(LivingEntity entity) {
      // A new array is returned on every call. Race kinds not listed fall to the dark default.
      return switch (KenshiCharacter.raceKindOf(entity)) {
         case HIVE, HIVE_WARRIOR, HIVE_PRINCE, SOUTHERN_HIVE, DEADHIVE -> new int[]{195, 180, 140};
         case SKELETON, SOLDIER, SCREAMER -> new int[]{75, 38, 10};
         default -> new int[]{28, 28, 32};
      };
   }
}
