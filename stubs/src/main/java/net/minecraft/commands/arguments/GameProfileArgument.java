// Stand-in for Minecraft's GameProfileArgument (host class; no registry serves Minecraft): reads a player name, UUID or player selector and gives the online players' profiles
// (a name of a player offline: the profile the server's profile cache keeps for it).
package net.minecraft.commands.arguments;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class GameProfileArgument implements ArgumentType<EntityArgument.Selector> {
    private GameProfileArgument() {
    }

    public static GameProfileArgument m_94584_() {
        return new GameProfileArgument();
    }

    /** The profiles named by argument {@code name}; at least one. */
    public static Collection<GameProfile> m_94590_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<GameProfile> profiles = new ArrayList<>();
        EntityArgument.Selector selector = context.getArgument(name, EntityArgument.Selector.class);
        for (ServerPlayer player : selector.findPlayers(context.getSource())) {
            profiles.add(player.m_36316_());
        }
        if (profiles.isEmpty() && selector.name() != null && context.getSource().m_81377_() != null)
            context.getSource().m_81377_().m_129927_().m_10996_(selector.name()).ifPresent(profiles::add);
        if (profiles.isEmpty()) throw new CommandSyntaxException("Unknown player");
        return profiles;
    }

    @Override
    public EntityArgument.Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        EntityArgument.Selector selector = EntityArgument.Selector.read(reader);
        if (!selector.playersOnly()) {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, "Only players may be affected by this command, but the provided selector includes entities");
        }
        return selector;
    }
}
