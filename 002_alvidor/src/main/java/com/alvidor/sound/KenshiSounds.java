/*
 * Declares the mod's sound events and queues each one on a deferred register under the alvidor
 * namespace, with the registry name equal to the sound path. Fixed events are static fields.
 * Animal and voice events are found at class initialisation by scanning the keys of the bundled
 * sounds.json, and they are kept in a map. The animal and voice lookups turn a voice name and a
 * cue kind into one of those keys and return the registered event, or null when no such key was
 * shipped.
 */
package com.alvidor.sound;

import com.google.gson.JsonParser;
import com.alvidor.worldgen.SrgSafeVanilla;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's sound events, registered as plain variable-range events. The event id is alvidor:<path>.
 */
public final class KenshiSounds {
    /**
     * Must be declared before every reg call below, since static fields initialise top to bottom
     * and reg would otherwise use a null register. Entries only become real SoundEvents when this
     * register's registry event fires.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
        DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "alvidor");

    /**
     * Each field registers at class initialisation. No fixed path starts with animal. or voice.,
     * so none of them collides with an entry found by registerData.
     */
    public static final RegistryObject<SoundEvent> JET_LOOP     = reg("jet.loop");
    public static final RegistryObject<SoundEvent> JET_IGNITE   = reg("jet.ignite");
    public static final RegistryObject<SoundEvent> MUSIC_KENSHI           = reg("music.kenshi");
    public static final RegistryObject<SoundEvent> MUSIC_SCORCHING_WIND  = reg("music.scorching_wind");
    public static final RegistryObject<SoundEvent> MUSIC_SANDS_AT_DUSK   = reg("music.sands_at_dusk");
    public static final RegistryObject<SoundEvent> MUSIC_FERTILE         = reg("music.fertile");
    public static final RegistryObject<SoundEvent> MUSIC_THE_WILDGRASS   = reg("music.the_wildgrass");
    public static final RegistryObject<SoundEvent> MUSIC_AS_IT_IS        = reg("music.as_it_is");
    public static final RegistryObject<SoundEvent> MUSIC_YEARN_FOR_NIGHT = reg("music.yearn_for_night");
    public static final RegistryObject<SoundEvent> MUSIC_BREATH_OF_THE_WORLD = reg("music.breath_of_the_world");
    public static final RegistryObject<SoundEvent> MUSIC_BOG             = reg("music.bog");
    public static final RegistryObject<SoundEvent> MUSIC_PIT             = reg("music.pit");
    public static final RegistryObject<SoundEvent> MUSIC_ASHEN_AIR       = reg("music.ashen_air");
    public static final RegistryObject<SoundEvent> MUSIC_BONUS_TRACK     = reg("music.bonus_track");
    public static final RegistryObject<SoundEvent> DISC_DUEL            = reg("music_disc.duel");
    public static final RegistryObject<SoundEvent> DISC_ERROR_CODE      = reg("music_disc.error_code");
    public static final RegistryObject<SoundEvent> DISC_FALL_EMPIRE     = reg("music_disc.fall_empire");
    public static final RegistryObject<SoundEvent> DISC_FERTILE_REMIX   = reg("music_disc.fertile_remix");
    public static final RegistryObject<SoundEvent> DISC_NENAVIST        = reg("music_disc.nenavist");
    public static final RegistryObject<SoundEvent> DISC_TOUGHNESS       = reg("music_disc.toughness");
    public static final RegistryObject<SoundEvent> HARPOON_TURRET_FIRE  = reg("turret.harpoon_fire");
    public static final RegistryObject<SoundEvent> CROSSBOW_TURRET_FIRE = reg("turret.crossbow_fire");
    public static final RegistryObject<SoundEvent> SCORPION_FIRE        = reg("siege.scorpion_fire");
    public static final RegistryObject<SoundEvent> GENERATOR_LOOP        = reg("power.generator_loop");
    public static final RegistryObject<SoundEvent> WIND_CREAK            = reg("power.wind_creak");
    public static final RegistryObject<SoundEvent> SLOT_LEVER         = reg("slot.lever");
    public static final RegistryObject<SoundEvent> SLOT_SPIN          = reg("slot.spin");
    public static final RegistryObject<SoundEvent> SLOT_STOP          = reg("slot.stop");
    public static final RegistryObject<SoundEvent> SLOT_WIN1          = reg("slot.win1");
    public static final RegistryObject<SoundEvent> SLOT_WIN2          = reg("slot.win2");
    public static final RegistryObject<SoundEvent> SLOT_WIN3          = reg("slot.win3");
    public static final RegistryObject<SoundEvent> SLOT_LOSE          = reg("slot.lose");
    public static final RegistryObject<SoundEvent> SLOT_SHUTTER       = reg("slot.shutter");
    public static final RegistryObject<SoundEvent> SLOT_CLICK         = reg("slot.click");
    public static final RegistryObject<SoundEvent> SLOT_VOICE1        = reg("slot.voice1");
    public static final RegistryObject<SoundEvent> SLOT_VOICE2        = reg("slot.voice2");
    public static final RegistryObject<SoundEvent> SLOT_VOICE3        = reg("slot.voice3");
    public static final RegistryObject<SoundEvent> SLOT_VOICE4        = reg("slot.voice4");
    public static final RegistryObject<SoundEvent> UI_CLICK           = reg("ui.click");
    public static final RegistryObject<SoundEvent> UI_DENY            = reg("ui.deny");
    public static final RegistryObject<SoundEvent> UI_HEARTBEAT       = reg("ui.heartbeat");
    public static final RegistryObject<SoundEvent> UI_PULSE_HIT       = reg("ui.pulse_hit");
    public static final RegistryObject<SoundEvent> UI_PULSE_MISS      = reg("ui.pulse_miss");

    public static final RegistryObject<SoundEvent> SWING_BLADE = reg("combat.swing_blade");
    public static final RegistryObject<SoundEvent> SWING_HEAVY = reg("combat.swing_heavy");
    public static final RegistryObject<SoundEvent> SWING_FIST  = reg("combat.swing_fist");
    public static final RegistryObject<SoundEvent> SWING_KICK  = reg("combat.swing_kick");
    public static final RegistryObject<SoundEvent> HIT_LIGHT   = reg("combat.hit_light");
    public static final RegistryObject<SoundEvent> HIT_HEAVY   = reg("combat.hit_heavy");
    public static final RegistryObject<SoundEvent> HIT_FIST    = reg("combat.hit_fist");
    public static final RegistryObject<SoundEvent> HIT_ROBOT   = reg("combat.hit_robot");
    public static final RegistryObject<SoundEvent> PARRY       = reg("combat.parry");
    public static final RegistryObject<SoundEvent> DEFLECT     = reg("combat.deflect");
    public static final RegistryObject<SoundEvent> ARMOR_PLATE = reg("combat.armor_plate");
    public static final RegistryObject<SoundEvent> ARMOR_CHAIN = reg("combat.armor_chain");

    public static final RegistryObject<SoundEvent> BODY_FALL    = reg("body.fall");
    public static final RegistryObject<SoundEvent> BODY_PICKUP  = reg("body.pickup");
    public static final RegistryObject<SoundEvent> BODY_DROP    = reg("body.drop");
    public static final RegistryObject<SoundEvent> MEDIC_BANDAGE = reg("medic.bandage");
    public static final RegistryObject<SoundEvent> DOOR_MECH_OPEN  = reg("door.mech_open");
    public static final RegistryObject<SoundEvent> DOOR_MECH_CLOSE = reg("door.mech_close");
    public static final RegistryObject<SoundEvent> LOCKPICK_PICK   = reg("lockpick.pick");
    public static final RegistryObject<SoundEvent> LOCKPICK_OPEN   = reg("lockpick.open");
    public static final RegistryObject<SoundEvent> EAT_CANNIBAL    = reg("eat.cannibal");
    // Animal vocals + humanoid voices, registered straight from the keys of assets/alvidor/sounds.json.
    // Event ids are animal.<voice>.<kind> / voice.<voice>_<kind>, matching the sounds.json keys.
    // Only kinds that ship are registered; lookups for the rest return null.
    private static final Map<String, RegistryObject<SoundEvent>> DATA =
        registerData("animal.", "voice.");

    /**
     * Reads sounds.json from the classpath and registers every top-level key that starts with one
     * of the prefixes, keyed by the full string. For example, a key animal.wolf.hurt gives the
     * event alvidor:animal.wolf.hurt and the map entry animal.wolf.hurt. A key such as music.bog
     * matches neither prefix and is skipped here, since its own field registers it.
     */
    private static Map<String, RegistryObject<SoundEvent>> registerData(String... prefixes) {
        Map<String, RegistryObject<SoundEvent>> out = new HashMap<>();
        // With no resource the map stays empty, so animal and voice then return null for every
        // request rather than failing.
        var in = KenshiSounds.class.getResourceAsStream("/assets/alvidor/sounds.json");
        if (in == null) return out;
        try (var r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            // Only top-level keys are read and their values are ignored. A root that is not a JSON
            // object, or malformed JSON, throws an unchecked Gson exception that this catch does
            // not intercept. The two prefixes cannot both match one key, so each key is registered
            // at most once.
            for (String key : JsonParser.parseReader(r).getAsJsonObject().keySet())
                for (String prefix : prefixes)
                    if (key.startsWith(prefix)) out.put(key, reg(key));
        } catch (IOException e) {
            // Because this is thrown during static initialisation, it surfaces as an
            // ExceptionInInitializerError on first use of the class.
            throw new IllegalStateException("sounds.json", e);
        }
        return out;
    }

    /** The registered animal event, or null if the pack doesn't ship this voice × kind. */
    @Nullable
    public static SoundEvent animal(String voice, String kind) {
        // Joins with dots, so voice human and kind hurt look up animal.human.hurt.
        // RegistryObject.get is called only after the key is found, and it fails rather than
        // returning null if registration has not yet happened.
        var r = DATA.get("animal." + voice + "." + kind);
        return r == null ? null : r.get();
    }

    /** The registered body-voice event (voice.<voice>_<kind>), or null if not shipped. */
    @Nullable
    static SoundEvent voice(String voice, String kind) {
        // Unlike animal, the kind is joined with an underscore, so voice female and kind death
        // look up voice.female_death. It is package-private so that KenshiVoice in this package
        // can reach it.
        var r = DATA.get("voice." + voice + "_" + kind);
        return r == null ? null : r.get();
    }

    private static RegistryObject<SoundEvent> reg(String name) {
        // The same path serves as the registry name and the event's location, so every id is
        // alvidor:<name>. ResourceLocation rejects names with characters outside its allowed set.
        var loc = new ResourceLocation("alvidor", name);
        // The supplier defers building the event until the register fires, so loc is captured now
        // but used later.
        return SOUNDS.register(name, () -> SrgSafeVanilla.soundEventVariableRange(loc));
    }

    /**
     * Holds only static registration state, so no instances are made.
     */
    private KenshiSounds() {}
}
