// Stand-in for Minecraft's LevelResource (host class; no registry serves Minecraft): a named part of a world's folder.
package net.minecraft.world.level.storage;

public class LevelResource {
    public static net.minecraft.world.level.storage.LevelResource f_78182_ = new LevelResource("f_78182_");
    public static net.minecraft.world.level.storage.LevelResource f_78179_ = new LevelResource("f_78179_");
    private final String name;

    public LevelResource() { this("resource"); }

    public LevelResource(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
