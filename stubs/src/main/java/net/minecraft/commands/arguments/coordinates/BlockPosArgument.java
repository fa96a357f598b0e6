// Stand-in for Minecraft's BlockPosArgument (host class; no registry serves Minecraft): reads "x y z" block coordinates, absolute or '~'-relative to the source's position.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class BlockPosArgument implements ArgumentType<BlockPosArgument.Coordinates> {
    private BlockPosArgument() {
    }

    public static BlockPosArgument m_118239_() {
        return new BlockPosArgument();
    }

    /** The block position of argument {@code name}, as seen from the source. */
    public static BlockPos m_264582_(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).resolve(context.getSource());
    }

    /** The block position of argument {@code name}; the world here is taken as loaded everywhere. */
    public static BlockPos m_118242_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return m_264582_(context, name);
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        Coordinate x = Coordinate.read(reader);
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, "Incomplete (expected 3 coordinates)");
        }
        reader.skip();
        Coordinate y = Coordinate.read(reader);
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, "Incomplete (expected 3 coordinates)");
        }
        reader.skip();
        Coordinate z = Coordinate.read(reader);
        return new Coordinates(x, y, z);
    }

    /** One axis: an integer, or '~' with an optional offset from the source's position. */
    record Coordinate(boolean relative, double value) {
        static Coordinate read(StringReader reader) throws CommandSyntaxException {
            if (reader.canRead() && reader.peek() == '^') {
                throw CommandSyntaxException.at(reader, "Local coordinates (^) are not supported here");
            }
            if (reader.canRead() && reader.peek() == '~') {
                reader.skip();
                double offset = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
                return new Coordinate(true, offset);
            }
            if (!reader.canRead()) throw CommandSyntaxException.at(reader, "Expected coordinate");
            return new Coordinate(false, reader.readInt());
        }

        double get(double base) {
            return relative ? base + value : value;
        }
    }

    /** Three axes, read but not yet placed. */
    public record Coordinates(Coordinate x, Coordinate y, Coordinate z) {
        public BlockPos resolve(CommandSourceStack source) {
            Vec3 base = source.m_81371_();
            return new BlockPos((int) Math.floor(x.get(base.f_82479_)),
                    (int) Math.floor(y.get(base.f_82480_)),
                    (int) Math.floor(z.get(base.f_82481_)));
        }
    }
}
