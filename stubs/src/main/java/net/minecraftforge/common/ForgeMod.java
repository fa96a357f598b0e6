// Stand-in for Forge's ForgeMod (host class; no registry serves Forge): Forge's own entries, held already.
package net.minecraftforge.common;

public class ForgeMod {
    public static net.minecraftforge.registries.RegistryObject<net.minecraft.world.entity.ai.attributes.Attribute> STEP_HEIGHT_ADDITION = net.minecraftforge.registries.RegistryObject.held(
            new net.minecraft.resources.ResourceLocation("forge", "step_height_addition"), new net.minecraft.world.entity.ai.attributes.Attribute("STEP_HEIGHT_ADDITION"));
    public ForgeMod() {}
}
