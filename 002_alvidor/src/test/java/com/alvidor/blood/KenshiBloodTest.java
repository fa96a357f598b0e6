/*
 * Builds a ModContainer by hand, makes it active and hands its event bus to KenshiBlood.init. The
 * test then posts the events a loader would post, config loading first and registry second,
 * checking the state tied to each event before and after. The second test checks two BloodUtils
 * helpers on their own.
 */
package com.alvidor.blood;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.blood.client.particle.spray.BloodSprayParticleOptions;
import com.alvidor.blood.client.particle.spray.BloodSprayParticleType;
import com.alvidor.blood.config.CommonConfig;
import com.alvidor.blood.registries.ParticleRegistry;
import com.alvidor.blood.utils.BloodUtils;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

import org.junit.jupiter.api.Test;

/** Blood: the module joins the mod bus, loads its config and registers its particle types. */
class KenshiBloodTest {

    @Test
    void initRegistersParticlesAndConfig() {
        ModContainer mod = new ModContainer("alvidor", "test");
        // The registered config is read back later from mod.getConfigs(), so this container must
        // be the active one when init runs.
        ModLoadingContext.get().setActiveContainer(mod);
        IEventBus bus = mod.getEventBus();
        KenshiBlood.init(bus);

        // Sprays stay off until the blood config has loaded.
        ModConfig cfg = mod.getConfigs().stream().filter(c -> c.getSpec() == CommonConfig.SPEC).findFirst().orElseThrow();
        assertEquals(ModConfig.Type.COMMON, cfg.getType());
        assertFalse(KenshiBlood.isCommonConfigLoaded);
        bus.post(new ModConfigEvent.Loading(cfg));
        assertTrue(KenshiBlood.isCommonConfigLoaded);
        assertTrue(CommonConfig.blackListDamageSources().contains("drown"));

        // The particle register fills the particle type registry on its RegisterEvent.
        ForgeRegistry<?> particles = (ForgeRegistry<?>) ForgeRegistries.PARTICLE_TYPES;
        // ParticleRegistry.BLOOD_EMITTER is resolved only after this RegisterEvent for the
        // particle registry has been posted on the same bus.
        bus.post(new RegisterEvent(particles.getRegistryKey(), particles));
        assertTrue(ParticleRegistry.BLOOD_EMITTER.get() instanceof BloodSprayParticleType);

        // A spray maps to the emitter type and crosses the wire unchanged.
        BloodSprayParticleOptions spray = new BloodSprayParticleOptions("#96000F", new Vec3(0.5, 1.0, -0.25), 1f);
        // The options' type must be the very emitter instance just registered, not merely an equal
        // one.
        assertSame(ParticleRegistry.BLOOD_EMITTER.get(), spray.m_6012_());
        // The spray is written to a fresh buffer and read back through DESERIALIZER with the
        // emitter type. Of the direction, only its z component of -0.25 is compared.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        spray.m_7711_(buf);
        BloodSprayParticleOptions back = BloodSprayParticleOptions.DESERIALIZER.m_6507_(ParticleRegistry.BLOOD_EMITTER.get(), buf);
        assertEquals("#96000F", back.color());
        assertEquals(-0.25, back.direction().f_82481_);
        assertEquals(1f, back.scale());
    }

    @Test
    void colourAndSignHelpers() {
        // Both ends of the 0..255 channel range are checked: 255 gives 1 and 0 gives 0.
        assertEquals(1f, BloodUtils.normalizeColorValue(255));
        assertEquals(0f, BloodUtils.normalizeColorValue(0));
        // The sign is random, so only the magnitude is compared.
        assertEquals(0.165f, Math.abs(BloodUtils.applyRandomSign(0.165f)));
    }
}
