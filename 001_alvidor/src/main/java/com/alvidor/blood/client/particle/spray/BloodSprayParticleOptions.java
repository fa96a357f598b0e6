/*
 * Carries one blood spray's color string, direction vector and scale, and converts them to and
 * from the codec form, a space-separated text form and the network buffer. It reports the emitter
 * particle type rather than a spray type, and the emitter's Provider, which takes these options,
 * passes them unchanged to a randomly chosen variant factory.
 */
package com.alvidor.blood.client.particle.spray;

import com.alvidor.blood.registries.ParticleRegistry;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public record BloodSprayParticleOptions(String color, Vec3 direction, float scale) implements ParticleOptions {

    /**
     * Lets both deserializers pass the three direction components separately; they are packed into
     * one Vec3 before the canonical constructor runs.
     */
    public BloodSprayParticleOptions(String color, Double dirX, Double dirY, Double dirZ, Float scale) {
        this(color, new Vec3(dirX, dirY, dirZ), scale);
    }

    /**
     * Unlike the spatter options, color and direction are required here, and only a missing scale
     * falls back to 1.
     */
    public static final Codec<BloodSprayParticleOptions> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("color").forGetter(BloodSprayParticleOptions::color),
            Vec3.f_231074_.fieldOf("direction").forGetter(BloodSprayParticleOptions::direction),
            Codec.FLOAT.optionalFieldOf("scale", 1f).forGetter(BloodSprayParticleOptions::scale)
    ).apply(instance, BloodSprayParticleOptions::new));

    public static final Deserializer<BloodSprayParticleOptions> DESERIALIZER = new Deserializer<>() {
        @Override
        public @NotNull BloodSprayParticleOptions m_5739_(@NotNull ParticleType<BloodSprayParticleOptions> particleType, @NotNull StringReader reader) throws CommandSyntaxException {
            // Five values are read, each after one space, in the order color, x, y, z, scale; for
            // example " red 0 1 0 2" gives color "red", direction (0, 1, 0) and scale 2.
            reader.expect(' ');
            String color = reader.readString();

            reader.expect(' ');
            double dirX = reader.readDouble();

            reader.expect(' ');
            double dirY = reader.readDouble();

            reader.expect(' ');
            double dirZ = reader.readDouble();

            reader.expect(' ');
            float scale = reader.readFloat();

            return new BloodSprayParticleOptions(color, dirX, dirY, dirZ, scale);
        }

        @Override
        public @NotNull BloodSprayParticleOptions m_6507_(@NotNull ParticleType<BloodSprayParticleOptions> particleType, @NotNull FriendlyByteBuf buffer) {
            return new BloodSprayParticleOptions(buffer.m_130277_(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readFloat());
        }
    };

    @Override
    public @NotNull ParticleType<?> m_6012_() {
        return ParticleRegistry.BLOOD_EMITTER.get();
    }

    @Override
    public void m_7711_(FriendlyByteBuf buffer) {
        // Writes a string, three doubles and a float in the same order m_6507_ reads them;
        // changing one side alone desyncs sender and receiver.
        buffer.m_130070_(color);
        buffer.writeDouble(direction.f_82479_);
        buffer.writeDouble(direction.f_82480_);
        buffer.writeDouble(direction.f_82481_);
        buffer.writeFloat(this.scale);
    }

    @Override
    public @NotNull String m_5942_() {
        // For color "red", direction (0, 1, 0) and scale 1 this gives "red,0.0,1.0,0.0,1.0".
        return this.color + "," + this.direction.f_82479_ +
                "," + this.direction.f_82480_ +
                "," + this.direction.f_82481_ + "," + this.scale;
    }
}
