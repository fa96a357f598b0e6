package com.alvidor.mixin.render;

import com.alvidor.client.anim.BendRenderer;
import com.alvidor.client.anim.BendablePart;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Makes every {@link ModelPart} a {@link BendablePart}. The part keeps the cubes and children it
 * was built with, and a bend set on it is drawn through {@link BendRenderer}: the cubes are cut at
 * the joint and the lower piece turns by the bend. Children are drawn in the part's own frame, as
 * vanilla draws them.
 */
@Mixin(ModelPart.class)
public abstract class ModelPartBendMixin implements BendablePart {

    @Shadow
    public boolean f_104207_;

    @Shadow
    public boolean f_233556_;

    @Shadow
    public abstract void m_104299_(PoseStack poseStack);

    @Unique
    private List<ModelPart.Cube> alvidor$cubeList = List.of();

    @Unique
    private Map<String, ModelPart> alvidor$childMap = Map.of();

    @Unique
    private boolean alvidor$isBent;

    /** x, y, z, w; the identity while not bent. */
    @Unique
    private final float[] alvidor$quat = {0f, 0f, 0f, 1f};

    @Inject(method = "<init>", at = @At("RETURN"))
    private void alvidor$keepParts(List<ModelPart.Cube> cubes, Map<String, ModelPart> children, CallbackInfo ci) {
        this.alvidor$cubeList = cubes;
        this.alvidor$childMap = children;
    }

    /**
     * Draws a bent part. A straight part, a hidden one or one without cubes goes the vanilla way;
     * so does a bent one whose cube geometry could not be read.
     */
    @Inject(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;IIFFFF)V",
            at = @At("HEAD"), cancellable = true)
    private void alvidor$renderBent(PoseStack ps, VertexConsumer vc, int light, int overlay,
                                    float r, float g, float b, float a, CallbackInfo ci) {
        if (!this.alvidor$isBent || !this.f_104207_ || this.alvidor$cubeList.isEmpty()) return;
        ps.m_85836_();
        this.m_104299_(ps);
        if (!this.f_233556_ && !BendRenderer.render(this.alvidor$cubeList, this.alvidor$quat, ps.m_85850_(), vc,
                light, overlay, r, g, b, a)) {
            ps.m_85849_();
            return;
        }
        for (ModelPart child : this.alvidor$childMap.values()) {
            child.m_104306_(ps, vc, light, overlay, r, g, b, a);
        }
        ps.m_85849_();
        ci.cancel();
    }

    @Override
    public void alvidor$setBend(float x, float y, float z) {
        if (x == 0f && y == 0f && z == 0f) {
            alvidor$clearBend();
            return;
        }
        Quaternionf q = new Quaternionf().rotationZYX(z, y, x);
        this.alvidor$quat[0] = q.x;
        this.alvidor$quat[1] = q.y;
        this.alvidor$quat[2] = q.z;
        this.alvidor$quat[3] = q.w;
        this.alvidor$isBent = true;
    }

    @Override
    public void alvidor$clearBend() {
        this.alvidor$quat[0] = 0f;
        this.alvidor$quat[1] = 0f;
        this.alvidor$quat[2] = 0f;
        this.alvidor$quat[3] = 1f;
        this.alvidor$isBent = false;
    }

    @Override
    public boolean alvidor$bent() {
        return this.alvidor$isBent;
    }

    @Override
    public float[] alvidor$bendQuat() {
        return this.alvidor$quat;
    }

    @Override
    public List<ModelPart.Cube> alvidor$cubes() {
        return this.alvidor$cubeList;
    }

    @Override
    public Map<String, ModelPart> alvidor$children() {
        return this.alvidor$childMap;
    }

    @Override
    public float[] alvidor$firstCube() {
        if (this.alvidor$cubeList.isEmpty()) return null;
        ModelPart.Cube c = this.alvidor$cubeList.get(0);
        return new float[]{c.f_104335_, c.f_104336_, c.f_104337_, c.f_104338_, c.f_104339_, c.f_104340_};
    }

    @Override
    public float[] alvidor$bounds() {
        if (this.alvidor$cubeList.isEmpty()) return null;
        float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (ModelPart.Cube c : this.alvidor$cubeList) {
            b[0] = Math.min(b[0], c.f_104335_);
            b[1] = Math.min(b[1], c.f_104336_);
            b[2] = Math.min(b[2], c.f_104337_);
            b[3] = Math.max(b[3], c.f_104338_);
            b[4] = Math.max(b[4], c.f_104339_);
            b[5] = Math.max(b[5], c.f_104340_);
        }
        return b;
    }

    @Override
    public void alvidor$toLowerPiece(PoseStack ps) {
        if (!this.alvidor$isBent || this.alvidor$cubeList.isEmpty()) return;
        // The joint as BendRenderer cuts it: middle height of the first cube, its centre in x and z.
        ModelPart.Cube c = this.alvidor$cubeList.get(0);
        float jx = (c.f_104335_ + c.f_104338_) / 2f / 16f;
        float jy = (c.f_104336_ + c.f_104339_) / 2f / 16f;
        float jz = (c.f_104337_ + c.f_104340_) / 2f / 16f;
        ps.m_252880_(jx, jy, jz);
        ps.m_252781_(new Quaternionf(this.alvidor$quat[0], this.alvidor$quat[1], this.alvidor$quat[2], this.alvidor$quat[3]));
        ps.m_252880_(-jx, -jy, -jz);
    }
}
