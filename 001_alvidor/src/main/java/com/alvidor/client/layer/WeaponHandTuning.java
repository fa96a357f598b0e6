/*
 * Keeps per-weapon hand adjustments, each a translation, three rotations in degrees and a uniform
 * scale, in one in-memory map keyed by item, display context and pose. The map is first filled
 * from defaults bundled in the jar and then merged with a JSON file beside the client, re-read
 * whenever its modification time changes. apply looks up the IDLE and ATTACK entries for a weapon,
 * blends them by AttackPoseBlend.get, and pushes the result onto the PoseStack. getOrCreate hands
 * out live map entries for editing, and save writes the whole map back out.
 */
package com.alvidor.client.layer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvidor.item.KenshiWeaponItem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Per-entry weapon-in-hand adjustment (alvidor_weapon_hand.json), with TWO poses:
 *  IDLE and ATTACK. Between them it is blended linearly by the attack amount.
 *  Keyed by item path:context:pose, e.g. "katana:FIRST_PERSON_RIGHT_HAND:IDLE".
 */
public final class WeaponHandTuning {
    private WeaponHandTuning() {}

    public enum Pose { IDLE, ATTACK }

    /** Adjustment specific to a (pose, context): where/how it sits. */
    public static final class Delta {
        /**
         * Rotations are in degrees; apply converts them to radians.
         */
        public float tx, ty, tz, rx, ry, rz;
        public float scale = 1f;

        public boolean isIdentity() {
            return tx==0&&ty==0&&tz==0&&rx==0&&ry==0&&rz==0&&scale==1f;
        }

        /** Independent copy of this delta. */
        Delta copy() {
            Delta d = new Delta();
            d.tx=tx; d.ty=ty; d.tz=tz; d.rx=rx; d.ry=ry; d.rz=rz;
            d.scale=scale;
            return d;
        }
    }

    /**
     * Entries from the file are merged with putAll, so a key deleted from the file stays in memory
     * until restart.
     */
    private static Map<String, Delta> data = new LinkedHashMap<>();
    private static boolean defaultsLoaded = false;
    /**
     * Starts at -1 so the first reload always reads the file; save also sets it, so the game's own
     * write is not read back.
     */
    private static long lastMod = -1;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static Path file() { return Minecraft.m_91087_().f_91069_.toPath().resolve("alvidor_weapon_hand.json"); }

    /** Defaults bundled in the jar as a resource, loaded once. */
    private static void loadBundledDefaultsOnce() {
        if (defaultsLoaded) return;
        // Set before reading, so a missing or broken resource is not retried.
        defaultsLoaded = true;
        try (java.io.InputStream in = WeaponHandTuning.class
                .getResourceAsStream("/alvidor_weapon_hand_defaults.json")) {
            if (in == null) return;
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                Map<String, Delta> m = GSON.fromJson(r, new TypeToken<LinkedHashMap<String, Delta>>(){}.getType());
                if (m != null) data.putAll(m);
            }
        } catch (Exception ignored) {}
    }

    private static void reloadIfChanged() {
        loadBundledDefaultsOnce();
        try {
            Path f = file();
            long m = Files.getLastModifiedTime(f).toMillis();
            // The file's entries override bundled defaults with the same key.
            if (m != lastMod) { lastMod = m; try (Reader r = Files.newBufferedReader(f)) {
                Map<String, Delta> loaded = GSON.fromJson(r, new TypeToken<LinkedHashMap<String, Delta>>(){}.getType());
                if (loaded != null) data.putAll(loaded);
            } }
        } catch (NoSuchFileException ignored) {} catch (Exception ignored) {}
    }

    public static String key(String itemId, ItemDisplayContext ctx, Pose pose) { return itemId + ":" + ctx.name() + ":" + pose.name(); }

    public static Delta getOrCreate(String itemId, ItemDisplayContext ctx, Pose pose) {
        reloadIfChanged();
        // Returns the stored instance itself, so edits show up in apply at once and are written by
        // save.
        return data.computeIfAbsent(key(itemId, ctx, pose), k -> new Delta());
    }

    public static void save() {
        // Writes every entry, including bundled defaults and untouched entries made by
        // getOrCreate.
        try { Path f = file(); try (Writer w = Files.newBufferedWriter(f)) { GSON.toJson(data, w); lastMod = Files.getLastModifiedTime(f).toMillis(); } } catch (Exception ignored) {}
    }

    public static String itemId(Item item) {
        ResourceLocation rl = ForgeRegistries.ITEMS.getKey(item);
        // Unregistered items map to "?", so they share one set of keys.
        return rl == null ? "?" : rl.m_135815_();
    }

    /**
     * Apply the adjustment for a Kenshi weapon: each pose carries its own full
     * offset, blended linearly between IDLE and ATTACK (t≤0 → idle, t≥1 → attack).
     */
    public static void apply(ItemStack stack, ItemDisplayContext ctx, PoseStack ps, LivingEntity entity) {
        if (!(stack.m_41720_() instanceof KenshiWeaponItem)) return;
        reloadIfChanged();
        String id = itemId(stack.m_41720_());
        Delta idle = data.get(key(id, ctx, Pose.IDLE));
        Delta atk = data.get(key(id, ctx, Pose.ATTACK));
        // A weapon with neither pose entry is left untouched.
        if (idle == null && atk == null) return;
        // Without an ATTACK entry the idle pose is used as-is; a missing IDLE entry means rest.
        float a = atk != null ? AttackPoseBlend.get(entity) : 0f;
        Delta d = lerp(idle, atk, a);
        // An all-zero delta with scale 1 would change nothing, so it is skipped.
        if (d.isIdentity()) return;
        ps.m_252880_(d.tx, d.ty, d.tz);
        // Rotations are applied Z, then Y, then X, each only when nonzero; changing this order
        // changes the final orientation.
        if (d.rz != 0) ps.m_252781_(new org.joml.Quaternionf().rotationZ((float) Math.toRadians(d.rz)));
        if (d.ry != 0) ps.m_252781_(new org.joml.Quaternionf().rotationY((float) Math.toRadians(d.ry)));
        if (d.rx != 0) ps.m_252781_(new org.joml.Quaternionf().rotationX((float) Math.toRadians(d.rx)));
        if (d.scale != 1f) ps.m_85841_(d.scale, d.scale, d.scale);
    }

    /** Delta blend between idle/attack at (1-t, t), per component. */
    private static Delta lerp(Delta idle, Delta atk, float t) {
        // Always returns a fresh Delta, so the result never aliases a stored entry.
        if (t <= 0f || atk == null) return idle != null ? idle.copy() : new Delta();
        if (t >= 1f) return atk.copy();
        // A missing IDLE blends from rest (all zero, scale 1).
        Delta i = idle != null ? idle : new Delta();
        Delta r = new Delta();
        // Live state gives only 0 or 1; values between come from a forced preview, e.g. t=0.25
        // with idle tx 0 and attack tx 0.4 gives 0.1.
        r.tx = lerp(i.tx, atk.tx, t); r.ty = lerp(i.ty, atk.ty, t); r.tz = lerp(i.tz, atk.tz, t);
        r.rx = lerp(i.rx, atk.rx, t); r.ry = lerp(i.ry, atk.ry, t); r.rz = lerp(i.rz, atk.rz, t);
        r.scale = lerp(i.scale, atk.scale, t);
        return r;
    }
    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }
}
