/*
 * Carries a drip's color string, direction int and alpha, and converts them to and from three
 * encodings. These are a codec with defaults, a space-separated command reader, and a network
 * buffer written and read in the same field order.
 */
package com.alvidor.blood.client.particle.drip;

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

public record BloodDripParticleOptions(String color, int direction, float alpha) implements ParticleOptions {
    /**
     * The direction is stored under the key "location". Missing keys fall back to color #96000F,
     * Direction.DOWN's m_122411_ value and alpha 1.
     */
    public static final Codec<BloodDripParticleOptions> CODEC = RecordCodecBuilder.create((instance) -> instance.group(
            Codec.STRING.optionalFieldOf("color", "#96000F").forGetter(BloodDripParticleOptions::color),
            Codec.INT.optionalFieldOf("location", Direction.DOWN.m_122411_()).forGetter(BloodDripParticleOptions::direction),
            Codec.FLOAT.optionalFieldOf("alpha", 1F).forGetter(BloodDripParticleOptions::alpha))
            .apply(instance, BloodDripParticleOptions::new));
    public static final Deserializer<BloodDripParticleOptions> DESERIALIZER = new Deserializer<>() {
        @Override
        public @NotNull BloodDripParticleOptions m_5739_(@NotNull ParticleType<BloodDripParticleOptions> type, @NotNull StringReader reader) throws CommandSyntaxException {
            // A space must precede each of color, direction and alpha. Brigadier's readString
            // accepts only a quoted string or a plain alphanumeric run, so a color starting with
            // '#' must be quoted.
            reader.expect(' ');
            String color = reader.readString();
            reader.expect(' ');
            int direction = reader.readInt();
            reader.expect(' ');
            float alpha = reader.readFloat();
            return new BloodDripParticleOptions(color, direction, alpha);
        }

        @Override
        public @NotNull BloodDripParticleOptions m_6507_(@NotNull ParticleType<BloodDripParticleOptions> type, @NotNull FriendlyByteBuf buffer) {
            // Reads the string, int and float in exactly the order m_7711_ writes them; changing
            // one side alone misaligns the buffer.
            String color = buffer.m_130277_();
            int direction = buffer.readInt();
            float alpha = buffer.readFloat();
            return new BloodDripParticleOptions(color, direction, alpha);
        }
    };

    public @NotNull ParticleType<?> m_6012_() {
        // Looks up the registered type through ParticleRegistry on every call.
        return ParticleRegistry.BLOOD_DRIP_PARTICLE.get();
    }

    public void m_7711_(FriendlyByteBuf pBuffer) {
        pBuffer.m_130070_(this.color);
        pBuffer.writeInt(this.direction);
        pBuffer.writeFloat(this.alpha);
    }

    public @NotNull String m_5942_() {
        return "%s,%s,%s".formatted(this.color, this.direction, this.alpha);
    }
}
