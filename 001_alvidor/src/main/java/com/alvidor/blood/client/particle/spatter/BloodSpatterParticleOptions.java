/*
 * Carries one blood spatter's color string, integer direction and scale, and converts them to and
 * from the codec form, a space-separated text form and the network buffer. It reports the
 * registered spatter particle type, whose type class hands back this same codec and deserializer.
 */
package com.alvidor.blood.client.particle.spatter;

import com.alvidor.blood.registries.ParticleRegistry;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.FriendlyByteBuf;

import org.jetbrains.annotations.NotNull;

public record BloodSpatterParticleOptions(String color, int direction, float scale) implements ParticleOptions {

    /**
     * Every field is optional: a missing color falls back to "#96000F", a missing direction to
     * Direction.DOWN.m_122411_() and a missing scale to 1. The direction is stored under the key
     * "location", not "direction", so any data written for this codec must use that key.
     */
    public static final Codec<BloodSpatterParticleOptions> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.optionalFieldOf("color", "#96000F").forGetter(BloodSpatterParticleOptions::color),
            Codec.INT.optionalFieldOf("location", Direction.DOWN.m_122411_()).forGetter(BloodSpatterParticleOptions::direction),
            Codec.FLOAT.optionalFieldOf("scale", 1f).forGetter(BloodSpatterParticleOptions::scale)
    ).apply(instance, BloodSpatterParticleOptions::new));

    public static final ParticleOptions.Deserializer<BloodSpatterParticleOptions> DESERIALIZER = new ParticleOptions.Deserializer<>() {
        @Override
        public @NotNull BloodSpatterParticleOptions m_5739_(@NotNull ParticleType<BloodSpatterParticleOptions> particleType, @NotNull StringReader reader) throws CommandSyntaxException {
            // Each value must follow exactly one space, read in the order color, direction, scale;
            // for example " red 2 1.5" yields color "red", direction 2 and scale 1.5.
            reader.expect(' ');
            String color = reader.readString();

            reader.expect(' ');
            int direction = reader.readInt();

            reader.expect(' ');
            float scale = reader.readFloat();

            return new BloodSpatterParticleOptions(color, direction, scale);
        }

        @Override
        public @NotNull BloodSpatterParticleOptions m_6507_(@NotNull ParticleType<BloodSpatterParticleOptions> particleType, @NotNull FriendlyByteBuf buffer) {
            return new BloodSpatterParticleOptions(buffer.m_130277_(), buffer.readInt(), buffer.readFloat());
        }
    };

    @Override
    public @NotNull ParticleType<?> m_6012_() {
        return ParticleRegistry.BLOOD_SPATTER_PARTICLE.get();
    }

    @Override
    public void m_7711_(FriendlyByteBuf buffer) {
        // The write order string, int, float must match the read order in m_6507_, or the
        // receiving side misreads the buffer.
        buffer.m_130070_(this.color);
        buffer.writeInt(this.direction);
        buffer.writeFloat(this.scale);
    }

    @Override
    public @NotNull String m_5942_() {
        return this.color + "," + this.direction + "," + this.scale;
    }
}
