package com.alvidor.client.layer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * Live-editable weapon grip / carry transform, loaded from
 * {@code <game>/alvidor_weapons.json}. The file is re-read whenever it
 * changes on disk; delete it to regenerate defaults.
 */
public class WeaponPositions {
    // -- Drawn/held transform, shared by every equipped weapon.
    public float grip_x = -0.025625f, grip_y = 0.80625f, grip_z = 0f;
    public float grip_scale_comp = 0.5f;       // z compensation per unit hand scale
    public float sword_drawn_rot_x = 95f, sword_drawn_rot_y = 180f, sword_drawn_rot_z = 0f;

    /**
     * Keyed by item, so every stack of one item reuses the first scale found until the model
     * object changes.
     */
    private static final Map<Item, Float> SCALE_CACHE = new HashMap<>();
    /**
     * Last model object seen; compared by reference, not by equality.
     */
    private static Object scaleCacheModels;
    /** Larger of the x/y display-transform scale of the stack's baked model, else 1; cached per item. */
    public static float handScaleOf(LivingEntity e, ItemStack stack) {
        if (stack.m_41619_()) return 1f;
        Minecraft mc = Minecraft.m_91087_();
        Object models = mc.m_91304_();
        if (models != scaleCacheModels) { // resource reload swapped the model manager → stale
            SCALE_CACHE.clear();
            scaleCacheModels = models;
        }
        Float cached = SCALE_CACHE.get(stack.m_41720_());
        if (cached != null) return cached;
        float plane = 1f;
        try {
            BakedModel baked = mc.m_91291_().m_174264_(stack, e.m_9236_(), null, 0);
            Vector3f s = baked.m_7442_().f_111788_.f_111757_;
            // A scale at or below 0.01 is ignored and 1 stays, so a degenerate transform never
            // moves the grip.
            float v = Math.max(s.x(), s.y());
            if (v > 0.01f) plane = v;
        } catch (Exception ignored) { return 1f; } // not baked yet — don't cache a guess
        SCALE_CACHE.put(stack.m_41720_(), plane);
        return plane;
    }
    public float drawnX(ItemStack stack) {
        return grip_x;
    }
    public float drawnY(ItemStack stack) {
        return grip_y;
    }

    /**
     * Example: hand scale 1.5 with grip_scale_comp 0.5 and grip_z 0 gives -0.25; a scale of 1
     * leaves grip_z unchanged.
     */
    public float drawnZ(LivingEntity e, ItemStack stack) {
        // shift z by grip_scale_comp per unit of hand scale above 1
        return grip_z - (handScaleOf(e, stack) - 1f) * grip_scale_comp;
    }

    public float shield_drawn_x = 0.53f, shield_drawn_y = 0.15625f, shield_drawn_z = -0.4f;
    public float shield_drawn_rot_x = 90f, shield_drawn_rot_y = 90f, shield_drawn_rot_z = 90f;
    public float shield_drawn_scale = 0.9f;
    public boolean shield_drawn_flip = false;

    // -- Carried positions (sword and shield on back) ------------------------------------------
    public float sword_back_x = -0.03125f, sword_back_y = 0.19f, sword_back_z = 0.203125f;
    public float sword_back_rot_z = -3.4f, sword_back_scale = 1.15f;
    public float shield_back_x = -0.015625f, shield_back_y = 0.05875f, shield_back_z = 0.153125f;
    public float shield_back_scale = 1.3f;

    // -- Shield BLOCK mode ----------------------------------------------------------------------
    public float shield_block_x = 0.43125f, shield_block_y = 0.9f, shield_block_z = -0.6f;
    public float shield_block_rot_x = -10f, shield_block_rot_y = 30f, shield_block_rot_z = 15f;
    public float shield_block_scale = 0.9f;
    public boolean shield_block_flip = false;

    // -- Crossbow DRAWN transform ---------------------------------------------------------------
    public float crossbow_drawn_x = -0.050f, crossbow_drawn_y = 0.65625f, crossbow_drawn_z = -0.100f;
    public float crossbow_drawn_rot_x = 90f, crossbow_drawn_rot_y = 0f, crossbow_drawn_rot_z = 30f;
    public float crossbow_drawn_scale = 1.0f;

    // -- Hive crossbow drawn z offset -----------------------------------------------------------
    public float hive_crossbow_drawn_z = -0.020f;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * A reload replaces this object rather than editing it, so an instance kept from an earlier
     * get() holds the old values.
     */
    private static WeaponPositions current = new WeaponPositions();
    /**
     * -1 never matches a real file time, so the first get() always reads the file.
     */
    private static long lastMod = -1L;

    private static Path file() {
        return Minecraft.m_91087_().f_91069_.toPath()
            .resolve("alvidor_weapons.json");
    }

    /** Hot-reloads when the file changes on disk (no restart). Auto-creates the file if missing. */
    public static WeaponPositions get() {
        try {
            Path f = file();
            long m = Files.getLastModifiedTime(f).toMillis();
            if (m != lastMod) {
                // Recorded before parsing, so a malformed file is not re-read on every call; it is
                // tried again only after its time changes.
                lastMod = m;
                try (Reader r = Files.newBufferedReader(f)) {
                    WeaponPositions loaded = GSON.fromJson(r, WeaponPositions.class);
                    // Gson yields null for an empty file, which keeps the previous values; keys
                    // absent from the JSON keep this class's field defaults.
                    if (loaded != null) current = loaded;
                }
            }
        } catch (NoSuchFileException e) {
            // lastMod then matches the new file, so it is not read back and current keeps its
            // in-memory values.
            saveDefault();                     // first run: drop a defaults file to edit
        } catch (Exception ignored) { /* keep last-good values */ }
        return current;
    }

    /** Writes the current values to the JSON. */
    public static void save() {
        try {
            Path f = file();
            try (Writer w = Files.newBufferedWriter(f)) {
                GSON.toJson(current, w);
            }
            // Records this write so the next get() does not reload the same values.
            lastMod = Files.getLastModifiedTime(f).toMillis();
        } catch (Exception ignored) { /* game dir read-only etc. */ }
    }

    private static void saveDefault() {
        try {
            Path f = file();
            try (Writer w = Files.newBufferedWriter(f)) {
                GSON.toJson(new WeaponPositions(), w);
                lastMod = Files.getLastModifiedTime(f).toMillis();
            }
        } catch (Exception ignored) { /* game dir read-only etc. */ }
    }
}
