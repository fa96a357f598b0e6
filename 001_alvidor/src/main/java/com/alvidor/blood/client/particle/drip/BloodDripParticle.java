/*
 * Draws a blood drip as two crossed vertical strips, each emitted front and back, spanning from
 * yPos up to a fixed ceiling. The constructor parses the hex color and captures the ceiling, floor
 * and light once. Each m_5744_ call then thins the strips by a fraction of their width and, for
 * Direction.UP, emits sixteen vertices through renderVertex. It calls m_107274_ once the width is
 * nearly zero. m_107277_ stretches the bounding box up to the ceiling, and Provider builds
 * instances from BloodDripParticleOptions unless blood is turned off in the client config.
 */
package com.alvidor.blood.client.particle.drip;

import com.alvidor.blood.utils.BloodUtils;
import com.alvidor.config.KenshiClientConfig;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3f;

public class BloodDripParticle extends TextureSheetParticle {
    /**
     * Converted once from the options' int by Direction.m_122376_; only Direction.UP makes m_5744_
     * emit geometry.
     */
    private final Direction direction;
    /**
     * Top edge of both strips, set to spawn y + 0.5 and never reassigned in this class.
     */
    private double ceiling;
    /**
     * Lowest point the strips' bottom edge may reach, spawn y - 2.0, so a strip is at most 2.5
     * tall.
     */
    private double floor;
    private float thickness;
    /**
     * Taken once from m_6355_(0.0F) and reused for every vertex, so it does not follow later
     * movement.
     */
    private int light;

    /**
     * color must have one leading character of any kind, then hex digits. Chars 1-2, 3-4 and 5
     * onward feed f_107227_, f_107228_ and f_107229_, so the default #96000F gives 96, 00 and 0F.
     * A non-hex character or too short a string throws.
     */
    protected BloodDripParticle(ClientLevel level, double x, double y, double z, SpriteSet spriteSet, String color, int direction, float alpha) {
        super(level, x, y, z);

        this.f_107226_ = 0.25f;
        this.f_107225_ = 270;
        this.direction = Direction.m_122376_(direction);
        this.f_107227_ = BloodUtils.normalizeColorValue(HexFormat.fromHexDigits(color, 1, 3));
        this.f_107228_ = BloodUtils.normalizeColorValue(HexFormat.fromHexDigits(color, 3, 5));
        this.f_107229_ = BloodUtils.normalizeColorValue(HexFormat.fromHexDigits(color.substring(5)));
        this.ceiling = y + 0.5;
        this.floor = y - 2.0;
        this.thickness = 0.05f;
        this.f_107230_ = alpha;
        this.light = m_6355_(0.0F);

        m_108335_(spriteSet);
    }

    @Override
    public void m_5744_(@NotNull VertexConsumer vertexConsumer, @NotNull Camera camera, float partialTick) {
        // Below this width m_107274_ is called and nothing more is drawn.
        if (thickness <= 0.0001f) {
            m_107274_();
            return;
        }

        // Bottom edge of both strips, half a unit above f_107213_ but clamped so it never drops
        // below floor.
        double yPos = Math.max(f_107213_ + 0.5, floor);
        // Works out to thickness * |f_107216_| / 2.5. With f_107216_ = 0.25 each call keeps 90% of
        // the width, so 0.05 becomes 0.045. If f_107216_ is 0 the divisor is infinite, and
        // thickness never shrinks.
        float shrinkAmount = (float) (thickness / Math.abs((ceiling - floor) / f_107216_));
        // The shrink runs before the direction test, so drips of every direction reach the cutoff,
        // though only UP draws.
        thickness -= shrinkAmount;

        if (direction == Direction.UP) {
            // First strip: corners at x ± thickness with a fixed z, from yPos up to ceiling, each
            // minus the matching m_90583_ component of the camera.
            Vector3f xVector1 = new Vector3f(((float) (f_107212_ + thickness - camera.m_90583_().f_82479_)), ((float) (yPos - camera.m_90583_().f_82480_)), ((float) (f_107214_ - camera.m_90583_().f_82481_)));
            Vector3f xVector2 = new Vector3f(((float) (f_107212_ - thickness - camera.m_90583_().f_82479_)), ((float) (yPos - camera.m_90583_().f_82480_)), ((float) (f_107214_ - camera.m_90583_().f_82481_)));
            Vector3f xVector3 = new Vector3f(((float) (f_107212_ - thickness - camera.m_90583_().f_82479_)), ((float) (ceiling - camera.m_90583_().f_82480_)), ((float) (f_107214_ - camera.m_90583_().f_82481_)));
            Vector3f xVector4 = new Vector3f(((float) (f_107212_ + thickness - camera.m_90583_().f_82479_)), ((float) (ceiling - camera.m_90583_().f_82480_)), ((float) (f_107214_ - camera.m_90583_().f_82481_)));

            // X
            // Front
            renderVertex(vertexConsumer, camera, xVector1.x, xVector1.y, xVector1.z, this.f_108321_.m_118410_(), this.f_108321_.m_118411_(), partialTick);
            renderVertex(vertexConsumer, camera, xVector2.x, xVector2.y, xVector2.z, this.f_108321_.m_118409_(), this.f_108321_.m_118411_(), partialTick);
            renderVertex(vertexConsumer, camera, xVector3.x, xVector3.y, xVector3.z, this.f_108321_.m_118409_(), this.f_108321_.m_118412_(), partialTick);
            renderVertex(vertexConsumer, camera, xVector4.x, xVector4.y, xVector4.z, this.f_108321_.m_118410_(), this.f_108321_.m_118412_(), partialTick);

            // Back
            renderVertex(vertexConsumer, camera, xVector4.x, xVector4.y, xVector4.z, this.f_108321_.m_118410_(), this.f_108321_.m_118412_(), partialTick);
            renderVertex(vertexConsumer, camera, xVector3.x, xVector3.y, xVector3.z, this.f_108321_.m_118409_(), this.f_108321_.m_118412_(), partialTick);
            renderVertex(vertexConsumer, camera, xVector2.x, xVector2.y, xVector2.z, this.f_108321_.m_118409_(), this.f_108321_.m_118411_(), partialTick);
            renderVertex(vertexConsumer, camera, xVector1.x, xVector1.y, xVector1.z, this.f_108321_.m_118410_(), this.f_108321_.m_118411_(), partialTick);

            // Z
            Vector3f zVector1 = new Vector3f(((float) (f_107212_ - camera.m_90583_().f_82479_)), ((float) (yPos - camera.m_90583_().f_82480_)), ((float) (f_107214_ + thickness - camera.m_90583_().f_82481_)));
            Vector3f zVector2 = new Vector3f(((float) (f_107212_ - camera.m_90583_().f_82479_)), ((float) (yPos - camera.m_90583_().f_82480_)), ((float) (f_107214_ - thickness - camera.m_90583_().f_82481_)));
            Vector3f zVector3 = new Vector3f(((float) (f_107212_ - camera.m_90583_().f_82479_)), ((float) (ceiling - camera.m_90583_().f_82480_)), ((float) (f_107214_ - thickness - camera.m_90583_().f_82481_)));
            Vector3f zVector4 = new Vector3f(((float) (f_107212_ - camera.m_90583_().f_82479_)), ((float) (ceiling - camera.m_90583_().f_82480_)), ((float) (f_107214_ + thickness - camera.m_90583_().f_82481_)));

            // Front
            renderVertex(vertexConsumer, camera, zVector1.x, zVector1.y, zVector1.z, this.f_108321_.m_118410_(), this.f_108321_.m_118411_(), partialTick);
            renderVertex(vertexConsumer, camera, zVector2.x, zVector2.y, zVector2.z, this.f_108321_.m_118409_(), this.f_108321_.m_118411_(), partialTick);
            renderVertex(vertexConsumer, camera, zVector3.x, zVector3.y, zVector3.z, this.f_108321_.m_118409_(), this.f_108321_.m_118412_(), partialTick);
            renderVertex(vertexConsumer, camera, zVector4.x, zVector4.y, zVector4.z, this.f_108321_.m_118410_(), this.f_108321_.m_118412_(), partialTick);

            // Back
            renderVertex(vertexConsumer, camera, zVector4.x, zVector4.y, zVector4.z, this.f_108321_.m_118410_(), this.f_108321_.m_118412_(), partialTick);
            renderVertex(vertexConsumer, camera, zVector3.x, zVector3.y, zVector3.z, this.f_108321_.m_118409_(), this.f_108321_.m_118412_(), partialTick);
            renderVertex(vertexConsumer, camera, zVector2.x, zVector2.y, zVector2.z, this.f_108321_.m_118409_(), this.f_108321_.m_118411_(), partialTick);
            renderVertex(vertexConsumer, camera, zVector1.x, zVector1.y, zVector1.z, this.f_108321_.m_118410_(), this.f_108321_.m_118411_(), partialTick);
        }
    }

    /**
     * camera and partialTick are not read. Positions arrive already offset, and the color,
     * f_107230_ and light all come from constructor state.
     */
    private void renderVertex(VertexConsumer consumer, Camera camera, float x, float y, float z, float u, float v, float partialTick) {
        consumer.m_5483_(x, y, z).m_7421_(u, v).m_85950_(f_107227_, f_107228_, f_107229_, f_107230_).m_85969_(light).m_5752_();
    }

    @Override
    public @NotNull AABB m_107277_() {
        // The box has half-size f_107663_ around the position, but its top reaches ceiling plus
        // that size even when f_107213_ is lower, so the whole strip stays inside.
        float size = this.f_107663_;
        return new AABB(
                this.f_107212_ - size, this.f_107213_ - size, this.f_107214_ - size,
                this.f_107212_ + size, Math.max(this.f_107213_, ceiling) + size, this.f_107214_ + size
        );
    }

    @Override
    public @NotNull ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @OnlyIn(Dist.CLIENT)
    public record Provider(SpriteSet spriteSet) implements ParticleProvider<BloodDripParticleOptions> {
        @Override
        public Particle m_6966_(@NotNull BloodDripParticleOptions type, @NotNull ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            // With blood disabled no particle is created; the speed arguments are ignored either
            // way.
            if (!KenshiClientConfig.bloodEnabled) {
                return null;
            }
            return new BloodDripParticle(level, x, y, z, this.spriteSet, type.color(), type.direction(), type.alpha());
        }
    }
}
