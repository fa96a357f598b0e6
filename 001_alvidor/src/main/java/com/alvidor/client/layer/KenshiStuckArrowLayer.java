/*
 * Draws arrows stuck into a humanoid entity, one for each unit of the count read from m_21234_.
 * For each arrow it picks a cube on one of six model parts, places the arrow at a random point
 * inside that cube and points it back toward the cube's centre. All cube poses are collected
 * first. Each arrow then restores its cube's pose, translates to the point and hands a reused
 * Arrow to the dispatcher. The random source is seeded with the entity's m_19879_ value, so an
 * entity's arrows land in the same places on every frame.
 */
package com.alvidor.client.layer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Arrow;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class KenshiStuckArrowLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
    private final EntityRenderDispatcher dispatcher;
    /**
     * A single Arrow is reused for every stuck arrow of every entity this layer draws; before each
     * draw only its level, yaw and pitch are set.
     */
    private Arrow arrowProxy;

    public KenshiStuckArrowLayer(EntityRendererProvider.Context context, LivingEntityRenderer<T, M> renderer) {
        super(renderer);
        this.dispatcher = context.m_174022_();
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, T entity,
                         float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                         float netHeadYaw, float headPitch) {
        int stuckCount = entity.m_21234_();
        // A count of zero or less draws nothing and also skips the walk over the model parts.
        if (stuckCount <= 0) return;

        M model = this.m_117386_();
        List<Matrix4f> matrices = new ArrayList<>();
        List<Matrix3f> normalMatrices = new ArrayList<>();
        List<ModelPart.Cube> cubes = new ArrayList<>();

        for (ModelPart part : List.of(model.f_102808_, model.f_102810_, model.f_102811_, model.f_102812_, model.f_102813_, model.f_102814_)) {
            // The callback gets each cube's pose with the part's transform already applied. The
            // three lists stay index-aligned, so entry i of each list belongs to the same cube.
            part.m_171309_(poseStack, (pose, path, idx, cube) -> {
                // Snapshot the matrices — PoseStack is mutable, so without copying,
                // every entry ends up identical to the last-visited part's pose.
                matrices.add(new Matrix4f().set(pose.m_252922_()));
                normalMatrices.add(new Matrix3f().set(pose.m_252943_()));
                cubes.add(cube);
            });
        }
        // If the six parts hold no cubes, there is nothing to pick an index from, so the method
        // stops here.
        if (cubes.isEmpty()) return;

        // The same seed gives the same sequence on every frame. Draws happen in a fixed order
        // (index, then rX, rY, rZ), and reordering them would move every arrow.
        RandomSource random = RandomSource.m_216335_(entity.m_19879_());
        for (int i = 0; i < stuckCount; i++) {
            int index = random.m_188503_(cubes.size());
            ModelPart.Cube cube = cubes.get(index);

            float rX = random.m_188501_();
            float rY = random.m_188501_();
            float rZ = random.m_188501_();

            // Lerps between the cube's two corners in model pixels, then divides by 16 to get
            // block units. For example, rX 0.25 on a cube spanning -4 to 4 gives -2, so x =
            // -0.125.
            float x = Mth.m_14179_(rX, cube.f_104335_, cube.f_104338_) / 16.0F;
            float y = Mth.m_14179_(rY, cube.f_104336_, cube.f_104339_) / 16.0F;
            float z = Mth.m_14179_(rZ, cube.f_104337_, cube.f_104340_) / 16.0F;

            // The same fraction is mapped to -1..1 and negated, which gives a direction from the
            // chosen point toward the cube's centre: rX 0.25 gives 0.5 - 1 = -0.5, so dx = 0.5.
            float dx = -(rX * 2.0F - 1.0F);
            float dy = -(rY * 2.0F - 1.0F);
            float dz = -(rZ * 2.0F - 1.0F);

            poseStack.m_85836_();
            // Overwrites the freshly pushed top pose with the copied cube pose so the translation
            // happens in that part's space. The pop after rendering brings back the caller's pose.
            poseStack.m_85850_().m_252922_().set(matrices.get(index));
            poseStack.m_85850_().m_252943_().set(normalMatrices.get(index));
            poseStack.m_252880_(x, y, z);

            renderArrow(poseStack, bufferSource, packedLight, entity, dx, dy, dz, partialTick);
            poseStack.m_85849_();
        }
    }

    private void renderArrow(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                             LivingEntity livingEntity, float dx, float dy, float dz, float partialTick) {
        float h = Mth.m_14116_(dx * dx + dz * dz);

        // Built on first use, and built again whenever the entity's level is not the one the proxy
        // was made in.
        if (arrowProxy == null || arrowProxy.m_9236_() != livingEntity.m_9236_()) {
            arrowProxy = new Arrow(livingEntity.m_9236_(), livingEntity.m_20185_(), livingEntity.m_20186_(), livingEntity.m_20189_());
        }

        // atan2 of the direction, multiplied by 180/π to get degrees; pitch uses the horizontal
        // length h. A direction of (0.5, 0, 0) gives yaw 90 and pitch 0.
        arrowProxy.m_146922_((float) (Math.atan2(dx, dz) * 57.29577951308232));
        arrowProxy.m_146926_((float) (Math.atan2(dy, h) * 57.29577951308232));
        // Copying the new angles into f_19859_ and f_19860_ makes both stored pairs agree, so
        // whatever partialTick is, the arrow shows exactly these angles.
        arrowProxy.f_19859_ = arrowProxy.m_146908_();
        arrowProxy.f_19860_ = arrowProxy.m_146909_();

        // Offset and yaw are zero because poseStack already carries the arrow's position.
        dispatcher.m_114384_(arrowProxy, 0.0D, 0.0D, 0.0D, 0.0F, partialTick, poseStack, bufferSource, packedLight);
    }
}
