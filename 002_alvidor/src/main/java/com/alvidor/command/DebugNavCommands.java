/*
 * Debug commands under "nav" that draw the navigation map for a player. "map" and "route" store
 * per-player requests in two maps keyed by player UUID, and tick turns them into one
 * NavGraphDebugPacket of lines per player. A map request stays until it is toggled off or the
 * player leaves. A route request holds a NavMap corridor that tick polls until it is done, then
 * draws it, reports it once in chat and drops it after ROUTE_TTL ticks. "cell" and "stats" answer
 * at once from NavMap, and clear empties both maps.
 */
package com.alvidor.command;

import com.alvidor.AlviDor;
import com.alvidor.nav.NavMap;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.NavGraphDebugPacket;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/**
 * nav map [радиус]: карта проходов вокруг игрока - области и рёбра. Без радиуса - выключить.
 * nav route <цель> - посчитать коридор отсюда до цели и сообщить в чат. nav cell <поз> -
 * разобрать клетку. nav stats - состояние карты.
 */
public final class DebugNavCommands {
    private DebugNavCommands() {}

    /**
     * Radius in blocks used by "nav map" without an argument; a bare command toggles, so it
     * applies only when the player was not already watching.
     */
    static final int DEFAULT_RADIUS = 48;

    /** Потолок числа линий, отправляемых игроку. */
    static final int MAX_LINES = 6000;

    public static final int PUSH_TICKS = 10;

    /** Сколько тиков показываем посчитанный коридор. */
    static final long ROUTE_TTL = 1200;

    /**
     * One corridor per player: until is the game time after which tick drops it, and told marks
     * that the chat summary went out, so the record is replaced when that flips.
     */
    private record Route(NavMap.Corridor c, long until, boolean told) {}

    /**
     * Player UUID to map radius; a key being present is what makes tick draw the map for that
     * player.
     */
    private static final Map<UUID, Integer> MAP_WATCHERS = new ConcurrentHashMap<>();
    /**
     * Player UUID to latest route; a new "nav route" replaces the previous one.
     */
    private static final Map<UUID, Route> ROUTES = new ConcurrentHashMap<>();

    static void register(LiteralArgumentBuilder<CommandSourceStack> debug) {
        // Builds the nav subtree: map takes an optional radius limited to 16..160, route and cell
        // take a block position, stats takes nothing.
        debug.then(Commands.m_82127_("nav")
                .then(Commands.m_82127_("map")
                        .executes(c -> map(c, null))
                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(16, 160))
                                .executes(c -> map(c, IntegerArgumentType.getInteger(c, "radius")))))
                .then(Commands.m_82127_("route")
                        .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                .executes(DebugNavCommands::route)))
                .then(Commands.m_82127_("cell")
                        .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                .executes(c -> {
                                    BlockPos p = BlockPosArgument.m_264582_(c, "pos");
                                    // Each line from NavMap.explain is sent grey to the command
                                    // source and also logged at warn level together with the
                                    // position.
                                    for (String s : NavMap.explain(c.getSource().m_81372_(), p)) {
                                        c.getSource().m_288197_(() -> Component.m_237113_("\u00a77" + s), false);
                                        AlviDor.LOGGER.warn("[NAV] {} {}", p.m_123344_(), s);
                                    }
                                    return 1;
                                })))
                .then(Commands.m_82127_("stats")
                        .executes(c -> {
                            String s = NavMap.stats();
                            c.getSource().m_288197_(() -> Component.m_237113_("\u00a7b[NAV]\u00a7r " + s), false);
                            AlviDor.LOGGER.warn("[NAV] {}", s);
                            return 1;
                        })));
    }

    private static int map(CommandContext<CommandSourceStack> ctx, Integer radius) {
        ServerPlayer sp;
        try {
            sp = ctx.getSource().m_81375_();
        } catch (Exception e) {
            return 0;
        }
        // A bare "nav map" toggles: if the player was watching, the entry is removed and the
        // command stops here; otherwise it falls through and turns the map on at DEFAULT_RADIUS.
        // An explicit radius always enables, replacing any earlier radius.
        if (radius == null && MAP_WATCHERS.remove(sp.m_20148_()) != null) {
            ctx.getSource().m_288197_(
                    () -> Component.m_237113_("\u00a77[NAV]\u00a7r карта выключена."), false);
            return 1;
        }
        int r = radius == null ? DEFAULT_RADIUS : radius;
        MAP_WATCHERS.put(sp.m_20148_(), r);
        // The legend is sent on every enable; when NavMap.on() is false it appends NavMap.stats()
        // in red so the player sees why nothing will be drawn.
        ctx.getSource().m_288197_(
                () -> Component.m_237113_(String.format(
                        "\u00a7b[NAV]\u00a7r карта проходов, радиус %d. Столбики - области "
                                + "(\u00a7aсуша\u00a7r, \u00a79вода\u00a7r, \u00a7eдверь\u00a7r, бледные - "
                                + "чанк с диска); линии - рёбра: \u00a7aшаг\u00a7r, \u00a7cспуск\u00a7r и "
                                + "\u00a7dпрыжок\u00a7r (в одну сторону, белый крестик - куда), "
                                + "\u00a76лестница\u00a7r, \u00a7eдверь\u00a7r, \u00a77серые\u00a7r - "
                                + "в чанк, которого ещё нет. %s \u00a77Ещё раз - выключить.", r,
                        NavMap.on() ? "" : "\u00a7cКарта не работает: " + NavMap.stats() + ".")), false);
        return 1;
    }

    private static int route(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer sp;
        BlockPos to;
        // Reads the target with m_118242_ first; on any exception, including a source that is not
        // a player, it retries with m_264582_, and only if that also fails does the command return
        // 0.
        try {
            sp = ctx.getSource().m_81375_();
            to = BlockPosArgument.m_118242_(ctx, "pos");
        } catch (Exception e) {
            try {
                to = BlockPosArgument.m_264582_(ctx, "pos");
                sp = ctx.getSource().m_81375_();
            } catch (Exception e2) {
                return 0;
            }
        }
        // A null corridor means the map is not working and is reported as an error together with
        // the stats.
        NavMap.Corridor c = NavMap.corridor(sp.m_20183_(), to, 0, true, sp.m_9236_().m_46467_());
        if (c == null) {
            ctx.getSource().m_81352_(Component.m_237113_("[NAV] карта не работает: " + NavMap.stats()));
            return 0;
        }
        // The result is kept for ROUTE_TTL ticks, e.g. asked at game time 5000 it is drawn until
        // 6200; the chat line only says "computing" because tick waits for done() before it draws
        // or reports.
        ROUTES.put(sp.m_20148_(), new Route(c, sp.m_9236_().m_46467_() + ROUTE_TTL, false));
        BlockPos fto = to;
        ctx.getSource().m_288197_(
                () -> Component.m_237113_("\u00a7b[NAV]\u00a7r коридор к " + fto.m_123344_() + " считается..."), false);
        return 1;
    }

    /** Тик сервера: дешево, если никто не смотрит. */
    public static void tick(MinecraftServer srv) {
        if (MAP_WATCHERS.isEmpty() && ROUTES.isEmpty()) return;
        // Union of both key sets, so a player with a map, a route or both gets exactly one packet
        // per tick carrying all their lines.
        Set<UUID> all = new HashSet<>(MAP_WATCHERS.keySet());
        all.addAll(ROUTES.keySet());
        for (UUID id : all) {
            ServerPlayer sp = srv.m_6846_().m_11259_(id);
            // Player offline: both entries are dropped so they do not linger.
            if (sp == null) { MAP_WATCHERS.remove(id); ROUTES.remove(id); continue; }
            List<NavGraphDebugPacket.Line> lines = new ArrayList<>();
            Integer r = MAP_WATCHERS.get(id);
            if (r != null) mapLines(sp, r, lines);
            Route rt = ROUTES.get(id);
            if (rt != null) {
                if (sp.m_9236_().m_46467_() > rt.until) {
                    ROUTES.remove(id);
                } else {
                    // An unfinished corridor draws nothing and is polled again on the next tick.
                    if (rt.c.done()) {
                        routeLines(sp, rt.c, lines);
                        if (!rt.told) { // итог коридора сообщаем один раз
                            ROUTES.put(id, new Route(rt.c, rt.until, true));
                            tell(sp, rt.c);
                        }
                    }
                }
            }
            // The packet is sent even when lines is empty, for example after the route expires
            // with no map open.
            KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                    new NavGraphDebugPacket(lines));
        }
    }

    private static void tell(ServerPlayer sp, NavMap.Corridor c) {
        // Only the low two bits of status are read: 0 reached the goal, 1 partial up to the point
        // nearest the goal, 2 and 3 both mean no path.
        String st = switch (c.status() & 3) {
            case 0 -> "дошёл";
            case 1 -> "частичный (до ближайшего к цели)";
            default -> "пути нет";
        };
        String msg = String.format(Locale.ROOT, "коридор %s -> %s: %s%s, точек %d, цена %.0f, "
                        + "раскрыто областей %d",
                c.from.m_123344_(), c.to.m_123344_(), st,
                c.estimated() ? ", через невиданные чанки (прикидка)" : "", c.size(), c.cost(),
                c.expanded());
        sp.m_213846_(Component.m_237113_("\u00a7b[NAV]\u00a7r " + msg));
        AlviDor.LOGGER.warn("[NAV] {}", msg); // и в лог
    }

    /** Области и рёбра карты вокруг игрока в пределах радиуса. */
    private static void mapLines(ServerPlayer sp, int radius, List<NavGraphDebugPacket.Line> out) {
        BlockPos p = sp.m_20183_();
        // The square around the player is converted to chunk coordinates with >> 4; e.g. x = 100,
        // radius 48 gives chunks 3 to 9 on X. The returned array starts with the region count and
        // the edge count, then 5 ints per region and 8 per edge.
        int[] d = NavMap.debug((p.m_123341_() - radius) >> 4, (p.m_123343_() - radius) >> 4,
                (p.m_123341_() + radius) >> 4, (p.m_123343_() + radius) >> 4);
        int nr = d[0], ne = d[1];
        int i = 2;
        double r2 = (double) radius * radius;
        List<NavGraphDebugPacket.Line> tmp = new ArrayList<>();
        // Each region entry holds x, y, z, kind and one int skipped here. Bit 0x10 of kind wins
        // (disk region); otherwise low nibble 2 is swim, 3 is door, and anything else is plain
        // ground. A region is drawn as a zero-length line at its point.
        for (int k = 0; k < nr; k++, i += 5) {
            BlockPos c = new BlockPos(d[i], d[i + 1], d[i + 2]);
            int kind = d[i + 3];
            int t = (kind & 0x10) != 0 ? NavGraphDebugPacket.REGION_DISK : (kind & 0xF) == 2 ? NavGraphDebugPacket.REGION_SWIM
                    : (kind & 0xF) == 3 ? NavGraphDebugPacket.REGION_DOOR : NavGraphDebugPacket.REGION;
            // Kept only within the radius, comparing m_123331_ against the squared radius; e.g.
            // radius 48 admits up to 2304.
            if (c.m_123331_(p) <= r2) tmp.add(new NavGraphDebugPacket.Line(c, c, t));
        }
        // Each edge entry holds start, end, type and a flag; the i + 7 bound stops at a truncated
        // array, and only the start point is tested against the radius.
        for (int j = 0; j < ne && i + 7 < d.length; j++, i += 8) {
            BlockPos a = new BlockPos(d[i], d[i + 1], d[i + 2]);
            BlockPos b = new BlockPos(d[i + 3], d[i + 4], d[i + 5]);
            if (a.m_123331_(p) > r2) continue;
            // A zero flag draws the edge as LOOSE; otherwise the type is capped at DOOR, so higher
            // values are drawn in the door style.
            int kind = d[i + 7] == 0 ? NavGraphDebugPacket.LOOSE : Math.min(d[i + 6], NavGraphDebugPacket.DOOR);
            tmp.add(new NavGraphDebugPacket.Line(a, b, kind));
        }
        // Сверх потолка оставляем ближние к игроку.
        if (tmp.size() > MAX_LINES) {
            // Sorting by the distance of each line's start from the player, then keeping the first
            // MAX_LINES, drops the farthest lines.
            tmp.sort(Comparator.comparingDouble(e -> p.m_123331_(e.from())));
            tmp = tmp.subList(0, MAX_LINES);
        }
        out.addAll(tmp);
    }

    /** Посчитанный коридор: цепочка точек отсюда до цели. */
    private static void routeLines(ServerPlayer sp, NavMap.Corridor c,
                                   List<NavGraphDebugPacket.Line> out) {
        // Segments chain from the corridor's start: each point joins the previous one, so n points
        // give n lines.
        BlockPos prev = c.from;
        for (int i = 0; i < c.size(); i++) {
            int y = c.y(i);
            // Integer.MIN_VALUE as y marks a point of unknown height; the segment ending there is
            // drawn as ROUTE_EST.
            boolean est = (y == Integer.MIN_VALUE);
            if (est) y = prev.m_123342_(); // невиданный чанк: высота прежней точки
            BlockPos p = new BlockPos(c.x(i), y, c.z(i));
            out.add(new NavGraphDebugPacket.Line(prev, p, est ? NavGraphDebugPacket.ROUTE_EST : NavGraphDebugPacket.ROUTE));
            prev = p;
        }
    }

    /**
     * Drops every map and route request at once.
     */
    public static void clear() {
        MAP_WATCHERS.clear();
        ROUTES.clear();
    }
}
