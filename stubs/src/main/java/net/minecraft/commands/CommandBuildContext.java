// Stand-in for Minecraft's CommandBuildContext (host class; no registry serves Minecraft): what argument types may look up while commands are built; nothing here.
package net.minecraft.commands;

public interface CommandBuildContext {
}
