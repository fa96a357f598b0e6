/*
 * Declares twelve music and six disc sound events in the alvidor namespace through one
 * DeferredRegister. Each constant calls reg, which queues a lazy supplier. The supplier builds the
 * SoundEvent only when the register runs, not when this class loads. Until then, a RegistryObject
 * holds no value.
 */
package com.alvidor.sound;

import com.alvidor.worldgen.SrgSafeVanilla;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Kenshi music+disc sound events. */
public final class KenshiSounds {

    private KenshiSounds() {}

    /**
     * Static fields initialize in textual order, so this must stay above the constants; if it
     * moved below them, reg would call register on a null field.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(
            ForgeRegistries.SOUND_EVENTS, "alvidor");

    /**
     * The same string is both the registry name and the location path, so "music.kenshi" becomes
     * alvidor:music.kenshi.
     */
    private static RegistryObject<SoundEvent> reg(String name) {
        // The lambda captures loc, so each supplier builds its own event from the name it was
        // given.
        ResourceLocation loc = new ResourceLocation("alvidor", name);
        // Variable-range sound event, so audibility scales with volume.
        return SOUNDS.register(name, () -> SrgSafeVanilla.soundEventVariableRange(loc));
    }

    /**
     * Each name must be unique within SOUNDS, because DeferredRegister rejects a duplicate
     * registration name.
     */
    public static final RegistryObject<SoundEvent> MUSIC_KENSHI           = reg("music.kenshi");
    public static final RegistryObject<SoundEvent> MUSIC_SCORCHING_WIND   = reg("music.scorching_wind");
    public static final RegistryObject<SoundEvent> MUSIC_SANDS_AT_DUSK    = reg("music.sands_at_dusk");
    public static final RegistryObject<SoundEvent> MUSIC_FERTILE          = reg("music.fertile");
    public static final RegistryObject<SoundEvent> MUSIC_THE_WILDGRASS    = reg("music.the_wildgrass");
    public static final RegistryObject<SoundEvent> MUSIC_AS_IT_IS         = reg("music.as_it_is");
    public static final RegistryObject<SoundEvent> MUSIC_YEARN_FOR_NIGHT  = reg("music.yearn_for_night");
    public static final RegistryObject<SoundEvent> MUSIC_BREATH_OF_THE_WORLD = reg("music.breath_of_the_world");
    public static final RegistryObject<SoundEvent> MUSIC_BOG              = reg("music.bog");
    public static final RegistryObject<SoundEvent> MUSIC_PIT              = reg("music.pit");
    public static final RegistryObject<SoundEvent> MUSIC_ASHEN_AIR        = reg("music.ashen_air");
    public static final RegistryObject<SoundEvent> MUSIC_BONUS_TRACK      = reg("music.bonus_track");

    /**
     * The disc prefix yields ids such as alvidor:music_disc.duel, separate from the music entries
     * above.
     */
    public static final RegistryObject<SoundEvent> DISC_DUEL              = reg("music_disc.duel");
    public static final RegistryObject<SoundEvent> DISC_ERROR_CODE        = reg("music_disc.error_code");
    public static final RegistryObject<SoundEvent> DISC_FALL_EMPIRE       = reg("music_disc.fall_empire");
    public static final RegistryObject<SoundEvent> DISC_FERTILE_REMIX     = reg("music_disc.fertile_remix");
    public static final RegistryObject<SoundEvent> DISC_NENAVIST          = reg("music_disc.nenavist");
    public static final RegistryObject<SoundEvent> DISC_TOUGHNESS         = reg("music_disc.toughness");
}
