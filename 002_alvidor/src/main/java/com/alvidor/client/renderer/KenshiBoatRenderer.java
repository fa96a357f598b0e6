/*
 * Draws this mod's boats and chest boats with the oak boat mesh and a texture chosen per wood. The
 * constructor builds one model and texture pair for every KWood. getModelWithLocation then looks
 * up the pair by the boat's wood. A renderer instance serves either plain or chest boats,
 * depending on the flag given at construction.
 */
package com.alvidor.client.renderer;

import com.alvidor.wood.KWood;
import com.alvidor.wood.KenshiBoat;
import com.alvidor.wood.KenshiChestBoat;
import com.mojang.datafixers.util.Pair;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.model.BoatModel;
import net.minecraft.client.model.ChestBoatModel;
import net.minecraft.client.model.ListModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.BoatRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.vehicle.Boat;

/**
 * Boat renderer using the vanilla boat model with a texture chosen by
 * the boat's {@link KWood}.
 */
public class KenshiBoatRenderer extends BoatRenderer {

    /**
     * Filled for every KWood value in the constructor, so a lookup by any wood finds an entry.
     */
    private final Map<KWood, Pair<ResourceLocation, ListModel<Boat>>> byWood = new EnumMap<>(KWood.class);

    public KenshiBoatRenderer(EntityRendererProvider.Context ctx, boolean chest) {
        super(ctx, chest);
        // Every wood reuses the oak boat mesh with its own texture.
        ModelPart modelPart = ctx.m_174023_(chest ? ModelLayers.m_233550_(Boat.Type.OAK)
                : ModelLayers.m_171289_(Boat.Type.OAK));
        for (var wood : KWood.values()) {
            // Each wood gets its own model object, but all of them wrap the same ModelPart.
            var model = chest ? new ChestBoatModel(modelPart) : new BoatModel(modelPart);
            // For example, with chest set the path becomes textures/entity/chest_boat/<wood
            // id>.png; without it, textures/entity/boat/<wood id>.png.
            byWood.put(wood, Pair.of(
                    new ResourceLocation("alvidor", "textures/entity/" + (chest ? "chest_boat/" : "boat/") + wood.id + ".png"),
                    model));
        }
    }

    @Override
    public Pair<ResourceLocation, ListModel<Boat>> getModelWithLocation(Boat boat) {
        // Boats that are neither KenshiBoat nor KenshiChestBoat fall back to the DUSTWOOD pair.
        var wood = boat instanceof KenshiBoat k ? k.wood()
                : boat instanceof KenshiChestBoat k ? k.wood()
                : KWood.DUSTWOOD;
        return byWood.get(wood);
    }
}
