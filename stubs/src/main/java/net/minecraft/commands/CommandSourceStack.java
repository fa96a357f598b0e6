// Stand-in for Minecraft's CommandSourceStack (host class; no registry serves Minecraft): who runs a command, with what permission, and where its feedback goes.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements Cloneable {
    private CommandSource source;
    private Vec3 position;
    private int permission;
    private boolean silent;
    private MinecraftServer server;
    private Entity entity;

    /** A source with the given permission level whose feedback lines go to {@code feedback}. */
    public CommandSourceStack(int permission, Consumer<String> feedback) {
        this(new CommandSource() {
            @Override
            public void m_213846_(Component message) {
                feedback.accept(message.getString());
            }

            @Override
            public boolean m_6999_() {
                return true;
            }

            @Override
            public boolean m_7028_() {
                return true;
            }

            @Override
            public boolean m_6102_() {
                return false;
            }
        }, permission);
    }

    public CommandSourceStack(CommandSource source, int permission) {
        this(source, new Vec3(0.0, 0.0, 0.0), permission, null, null);
    }

    /** A source at {@code position} on {@code server} (may be null), run by {@code entity} (null for none). */
    public CommandSourceStack(CommandSource source, Vec3 position, int permission, MinecraftServer server, Entity entity) {
        this.source = source;
        this.position = position;
        this.permission = permission;
        this.server = server;
        this.entity = entity;
    }

    /** The level the source is in: its entity's (a player's own level), else the server's overworld. */
    public net.minecraft.server.level.ServerLevel m_81372_() {
        if (entity != null && entity.m_9236_() instanceof net.minecraft.server.level.ServerLevel level) return level;
        return server == null ? null : server.m_129783_();
    }

    /** The player running the command, or null. */
    public net.minecraft.server.level.ServerPlayer m_230896_() {
        return entity instanceof net.minecraft.server.level.ServerPlayer p ? p : null;
    }

    /** The player running the command; a console source is refused. */
    public net.minecraft.server.level.ServerPlayer m_81375_() throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        if (entity instanceof net.minecraft.server.level.ServerPlayer p) return p;
        throw new com.mojang.brigadier.exceptions.CommandSyntaxException("A player is required to run this command here");
    }

    /** A copy to change one field of; the with-methods below return it. */
    protected CommandSourceStack copy() {
        try {
            return (CommandSourceStack) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** The same source, with its feedback going to {@code source}. */
    public CommandSourceStack m_165484_(CommandSource source) {
        if (this.source == source) return this;
        CommandSourceStack copy = copy();
        copy.source = source;
        return copy;
    }

    /** The same source, with permission level {@code level}. */
    public CommandSourceStack m_81325_(int level) {
        if (this.permission == level) return this;
        CommandSourceStack copy = copy();
        copy.permission = level;
        return copy;
    }

    /** The same source, with no feedback sent. */
    public CommandSourceStack m_81324_() {
        if (silent) return this;
        CommandSourceStack copy = copy();
        copy.silent = true;
        return copy;
    }

    /** The same source, run from {@code position}. */
    public CommandSourceStack m_81348_(Vec3 position) {
        CommandSourceStack copy = copy();
        copy.position = position;
        return copy;
    }

    /** The same source in {@code level}; there is one level here, the server's overworld. */
    public CommandSourceStack m_81327_(net.minecraft.server.level.ServerLevel level) {
        return this;
    }

    /** The entity running the command, or null. */
    public Entity m_81373_() {
        return entity;
    }

    /** The server, or null outside one. */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** Where the command runs from. */
    public Vec3 m_81371_() {
        return position;
    }

    /** Whether the source has at least permission level {@code level}. */
    public boolean m_6761_(int level) {
        return permission >= level;
    }

    /**
     * Sends success feedback, built only if it is wanted. {@code informAdmins} would also tell the
     * other operators; there are none here.
     */
    public void m_288197_(Supplier<Component> message, boolean informAdmins) {
        if (!silent && source.m_6999_()) source.m_213846_(message.get());
    }

    /** Sends failure feedback. */
    public void m_81352_(Component message) {
        if (!silent && source.m_7028_()) source.m_213846_(message);
    }
    /* members written from the mod's callers */
    /** getTextName: the entity's name, else the server's ("Server"). */
    public String m_81368_() { return entity != null ? entity.m_7755_().getString() : "Server"; }
    /* end of members written from callers */
}
