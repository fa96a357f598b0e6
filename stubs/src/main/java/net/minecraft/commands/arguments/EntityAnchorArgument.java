// Stand-in for Minecraft's EntityAnchorArgument (host class; no registry serves Minecraft): only its Anchor, the point of an entity that another looks at.
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
    public enum Anchor {
        EYES
    }
}
