// Stand-in for Minecraft's Attributes (host class; no registry serves Minecraft): the host's entity attributes, each named after its field.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
    /**
     * Each attribute here is only a name, with no default value or range, unlike the game's ranged
     * attributes.
     */
    public static net.minecraft.world.entity.ai.attributes.Attribute f_22277_ = new Attribute("f_22277_");
    public static net.minecraft.world.entity.ai.attributes.Attribute f_22276_ = new Attribute("f_22276_");
    public static net.minecraft.world.entity.ai.attributes.Attribute f_22279_ = new Attribute("f_22279_");
    public static net.minecraft.world.entity.ai.attributes.Attribute f_22281_ = new Attribute("f_22281_");
    public static net.minecraft.world.entity.ai.attributes.Attribute f_22284_ = new Attribute("f_22284_");
    public static net.minecraft.world.entity.ai.attributes.Attribute f_22282_ = new Attribute("f_22282_");
    public static net.minecraft.world.entity.ai.attributes.Attribute f_22288_ = new Attribute("f_22288_");
    public static net.minecraft.world.entity.ai.attributes.Attribute f_22278_ = new Attribute("f_22278_");
    public Attributes() {}
}
