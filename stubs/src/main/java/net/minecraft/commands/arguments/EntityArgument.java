// Stand-in for Minecraft's EntityArgument (host class; no registry serves Minecraft): reads a player name, a UUID or a bare selector (@s @p @r @a @e) and finds the entities it names.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    private final boolean single;
    private final boolean playersOnly;

    private EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    /** One entity. */
    public static EntityArgument m_91449_() {
        return new EntityArgument(true, false);
    }

    /** One or more entities. */
    public static EntityArgument m_91460_() {
        return new EntityArgument(false, false);
    }

    /** One player. */
    public static EntityArgument m_91466_() {
        return new EntityArgument(true, true);
    }

    /** One or more players. */
    public static EntityArgument m_91470_() {
        return new EntityArgument(false, true);
    }

    /** The one entity named by argument {@code name}. */
    public static Entity m_91452_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<Entity> found = context.getArgument(name, Selector.class).find(context.getSource());
        if (found.isEmpty()) throw new CommandSyntaxException("No entity was found");
        if (found.size() > 1) throw new CommandSyntaxException("Only one entity is allowed, but the provided selector allows more than one");
        return found.get(0);
    }

    /** The entities named by argument {@code name}; at least one. */
    public static Collection<? extends Entity> m_91461_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<Entity> found = context.getArgument(name, Selector.class).find(context.getSource());
        if (found.isEmpty()) throw new CommandSyntaxException("No entity was found");
        return found;
    }

    /** The one player named by argument {@code name}. */
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> found = context.getArgument(name, Selector.class).findPlayers(context.getSource());
        if (found.size() != 1) throw new CommandSyntaxException("No player was found");
        return found.get(0);
    }

    /** The players named by argument {@code name}; at least one. */
    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> found = context.getArgument(name, Selector.class).findPlayers(context.getSource());
        if (found.isEmpty()) throw new CommandSyntaxException("No player was found");
        return found;
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        Selector selector = Selector.read(reader);
        if (single && !selector.single()) {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, "Only one entity is allowed, but the provided selector allows more than one");
        }
        if (playersOnly && !selector.playersOnly()) {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, "Only players may be affected by this command, but the provided selector includes entities");
        }
        return selector;
    }

    /**
     * What the argument named: a selector kind ('s' the source itself, 'p' the source player or
     * else the first online player, 'r' a random player, 'a' all players, 'e' all entities), or a
     * player name or UUID. Selector options in brackets are not read.
     */
    public static final class Selector {
        private final char kind;
        private final String name;
        private final UUID uuid;

        private Selector(char kind, String name, UUID uuid) {
            this.kind = kind;
            this.name = name;
            this.uuid = uuid;
        }

        static Selector read(StringReader reader) throws CommandSyntaxException {
            int start = reader.getCursor();
            if (reader.canRead() && reader.peek() == '@') {
                reader.skip();
                if (!reader.canRead()) throw CommandSyntaxException.at(reader, "Missing selector type");
                char kind = reader.read();
                if ("sprae".indexOf(kind) < 0) {
                    reader.setCursor(start);
                    throw CommandSyntaxException.at(reader, "Unknown selector type '@" + kind + "'");
                }
                // Bracketed options such as @e[type=pig] are refused in this stub, while Minecraft
                // reads them as filters, so a selector here can only be chosen by its letter.
                if (reader.canRead() && reader.peek() == '[') {
                    throw CommandSyntaxException.at(reader, "Selector options are not supported here");
                }
                return new Selector(kind, null, null);
            }
            String text = reader.readUnquotedString();
            if (text.isEmpty()) {
                reader.setCursor(start);
                throw CommandSyntaxException.at(reader, "Invalid name or UUID");
            }
            UUID uuid = null;
            // Only 36-character text with four dashes is tried as a UUID here. Minecraft tries
            // UUID.fromString on any text, so a short form like 1-1-1-1-1 names a UUID there but a
            // player here. Minecraft also refuses names longer than 16 characters, which this stub
            // accepts.
            if (text.length() == 36 && text.chars().filter(c -> c == '-').count() == 4) {
                try {
                    uuid = UUID.fromString(text);
                } catch (IllegalArgumentException ignored) {
                    // a name with dashes
                }
            }
            return new Selector((char) 0, uuid == null ? text : null, uuid);
        }

        /** The player name read, or null for a selector or UUID. */
        String name() {
            return name;
        }

        boolean single() {
            return kind != 'a' && kind != 'e';
        }

        /**
         * A UUID counts as players-only in this stub, so a player argument accepts it and looks
         * the player up by UUID; Minecraft rejects a UUID in a player argument at parse time,
         * since it may name any entity.
         */
        boolean playersOnly() {
            return kind != 'e';
        }

        /** The entities named, as seen from {@code source}. */
        public List<Entity> find(CommandSourceStack source) {
            List<Entity> found = new ArrayList<>();
            if (kind == 's') {
                if (source.m_81373_() != null) found.add(source.m_81373_());
                return found;
            }
            if (kind == 'e') {
                MinecraftServer server = source.m_81377_();
                if (server != null) {
                    for (ServerLevel level : server.m_129785_()) {
                        for (Entity entity : level.m_8583_()) found.add(entity);
                    }
                }
                return found;
            }
            if (uuid != null) {
                MinecraftServer server = source.m_81377_();
                if (server != null) {
                    for (ServerLevel level : server.m_129785_()) {
                        Entity entity = level.m_8791_(uuid);
                        if (entity != null) {
                            found.add(entity);
                            return found;
                        }
                    }
                }
                return found;
            }
            found.addAll(findPlayers(source));
            return found;
        }

        /** The players named, as seen from {@code source}. */
        public List<ServerPlayer> findPlayers(CommandSourceStack source) {
            List<ServerPlayer> found = new ArrayList<>();
            if (kind == 's' || kind == 'e') {
                for (Entity entity : find(source)) {
                    if (entity instanceof ServerPlayer player) found.add(player);
                }
                return found;
            }
            MinecraftServer server = source.m_81377_();
            List<ServerPlayer> online = server == null ? List.of() : server.m_6846_().m_11314_();
            switch (kind) {
                case 'a' -> found.addAll(online);
                // The stub takes the source itself if it is a player, and otherwise the first
                // online player; Minecraft picks the player nearest the source's position.
                case 'p' -> {
                    if (source.m_81373_() instanceof ServerPlayer self) {
                        found.add(self);
                    } else if (!online.isEmpty()) {
                        found.add(online.get(0));
                    }
                }
                case 'r' -> {
                    if (!online.isEmpty()) found.add(online.get(ThreadLocalRandom.current().nextInt(online.size())));
                }
                default -> {
                    ServerPlayer player = server == null ? null
                            : uuid != null ? server.m_6846_().m_11259_(uuid)
                            : server.m_6846_().m_11255_(name);
                    if (player != null) found.add(player);
                }
            }
            return found;
        }
    }
}
