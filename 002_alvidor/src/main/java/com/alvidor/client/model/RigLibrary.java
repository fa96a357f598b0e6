/*
 * Builds models from JSON rig files read from the classpath, keyed by rig name. def loads a file
 * once and caches it. create turns its "parts" array into a LayerDefinition, register hands create
 * to the layer event as a supplier for each name, and bake wraps the baked root in a RigModel
 * built from the same cached def. Both create and RigModel walk "parts" in order and look each
 * parent up in a map. A parent must therefore appear before its children, and bake needs the name
 * to have been registered.
 */
package com.alvidor.client.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.EntityRenderersEvent;

/**
 * Модели, описанные в {@code assets/alvidor/rigs/<name>.json}.
 *
 * Одна def три пути:
 * <ul>
 *   <li>{@link #bake} — рантайм-модель ({@link RiggedModel});</li>
 *   <li>{@link #create} — LayerDefinition из дерева частей;</li>
 *   <li>{@link #register} — регистрация слоёв.</li>
 * </ul>
 */
public final class RigLibrary {

    private RigLibrary() {}

    /** Именованная точка крепления. */
    public record Point(float x, float y, float z) {}

    /** Загруженная def: JSON, текстура и точки крепления. Кэшируется по имени. */
    public record Def(String name, JsonObject json, ResourceLocation texture,
                      Map<String, Point> points) {}

    /**
     * A plain HashMap; once an entry is added for a name, it stays for the rest of the run.
     */
    private static final Map<String, Def> DEFS = new HashMap<>();

    public static ModelLayerLocation layer(String name) {
        // For example, layer("cart") gives alvidor:rig/cart with layer name "main".
        return new ModelLayerLocation(new ResourceLocation("alvidor", "rig/" + name), "main");
    }

    public static Def def(String model) {
        // If load throws, computeIfAbsent stores nothing, so a later call tries again.
        return DEFS.computeIfAbsent(model, RigLibrary::load);
    }

    private static Def load(String model) {
        // The leading slash resolves the path from the classpath root, not from this class's
        // package.
        String path = "/assets/alvidor/rigs/" + model + ".json";
        InputStream in = RigLibrary.class.getResourceAsStream(path);
        // A missing file fails at once with the path in the message.
        if (in == null) throw new IllegalStateException("нет модели " + path);
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
            Map<String, Point> points = new HashMap<>();
            // "points" is optional. Each entry must be an array of at least three numbers, and
            // anything after the third is ignored.
            if (json.has("points")) {
                for (var e : json.getAsJsonObject("points").entrySet()) {
                    JsonArray a = e.getValue().getAsJsonArray();
                    points.put(e.getKey(), new Point(
                            a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat()));
                }
            }
            // texture is required and is resolved in the alvidor namespace.
            return new Def(model, json, new ResourceLocation("alvidor", json.get("texture").getAsString()), points);
        } catch (IOException e) {
            // Only I/O errors are wrapped here; Gson parse errors are runtime exceptions and
            // propagate as they are.
            throw new IllegalStateException(path, e);
        }
    }

    /** Дерево частей def как {@link LayerDefinition}. */
    public static LayerDefinition create(String model) {
        // Same as create with zero extra inflation.
        return create(model, 0f);
    }

    /** {@code inflate} добавляется к раздуванию каждого куба. */
    public static LayerDefinition create(String model, float inflate) {
        JsonObject json = def(model).json();
        MeshDefinition mesh = new MeshDefinition();
        Map<String, PartDefinition> made = new HashMap<>();
        // The null key stands for the mesh root, so parts whose parent is JSON null attach there;
        // HashMap accepts null keys.
        made.put(null, mesh.m_171576_());
        for (JsonElement pe : json.getAsJsonArray("parts")) {
            JsonObject part = pe.getAsJsonObject();
            String name = part.get("name").getAsString();
            // The "parent" key must be present, either as JSON null or as a string.
            String parent = part.get("parent").isJsonNull() ? null : part.get("parent").getAsString();

            // куб: [u, v, x, y, z, w, h, d, (раздувание)]
            CubeListBuilder cubes = CubeListBuilder.m_171558_();
            for (JsonElement ce : part.getAsJsonArray("cubes")) {
                JsonArray c = ce.getAsJsonArray();
                // The ninth element is optional. For example, [0,0,-1,-2,-1,2,4,2,0.25] with
                // inflate 0.5 gives a deformation of 0.75.
                cubes.m_171514_(c.get(0).getAsInt(), c.get(1).getAsInt())
                        .m_171488_(c.get(2).getAsFloat(), c.get(3).getAsFloat(), c.get(4).getAsFloat(),
                                c.get(5).getAsFloat(), c.get(6).getAsFloat(), c.get(7).getAsFloat(),
                                new CubeDeformation((c.size() > 8 ? c.get(8).getAsFloat() : 0f) + inflate));
            }
            JsonArray off = part.getAsJsonArray("offset");
            JsonArray rot = part.getAsJsonArray("rot");
            // "offset" and "rot" each supply three floats: position first, then rotation.
            PartPose pose = PartPose.m_171423_(off.get(0).getAsFloat(), off.get(1).getAsFloat(),
                    off.get(2).getAsFloat(), rot.get(0).getAsFloat(), rot.get(1).getAsFloat(),
                    rot.get(2).getAsFloat());
            // made.get(parent) only finds parts already built, so a parent must come before its
            // children in the JSON.
            made.put(name, made.get(parent).m_171599_(name, cubes, pose));
        }
        JsonArray tex = json.getAsJsonArray("tex");
        // "tex" gives the texture width and height.
        return LayerDefinition.m_171565_(mesh, tex.get(0).getAsInt(), tex.get(1).getAsInt());
    }

    /** Регистрирует слой для каждой {@code rigs/<name>.json}. */
    public static void register(EntityRenderersEvent.RegisterLayerDefinitions event, List<String> names) {
        for (String name : names) {
            // The supplier captures name, and create runs only when the event calls it, so a bad
            // file fails at that point.
            event.registerLayerDefinition(layer(name), () -> create(name));
        }
    }

    /** Рантайм-модель по def: части берутся из запечённого дерева по именам из JSON. */
    public static final class RigModel extends RiggedModel {
        public final Def def;

        /**
         * Walks "parts" in the same order as create, so each parent is already in byName when a
         * child is looked up. Each part is registered with its parent's name.
         */
        public RigModel(ModelPart root, Def def) {
            super(root);
            this.def = def;
            Map<String, ModelPart> byName = new HashMap<>();
            for (JsonElement pe : def.json().getAsJsonArray("parts")) {
                JsonObject part = pe.getAsJsonObject();
                String name = part.get("name").getAsString();
                String parent = part.get("parent").isJsonNull() ? null : part.get("parent").getAsString();
                ModelPart p = (parent == null ? root : byName.get(parent)).m_171324_(name);
                byName.put(name, p);
                put(name, p, parent);
            }
            // "optional" must exist; an empty array passes no names to optional.
            JsonArray opt = def.json().getAsJsonArray("optional");
            String[] on = new String[opt.size()];
            for (int i = 0; i < on.length; i++) on[i] = opt.get(i).getAsString();
            optional(on);
        }
    }

    /** Рантайм-модель def из запечённого слоя. */
    public static RigModel bake(EntityModelSet models, String name) {
        // Uses the same layer id as register and the cached def, so the name must have been
        // registered for m_171103_ to find its layer.
        return new RigModel(models.m_171103_(layer(name)), def(name));
    }
}
