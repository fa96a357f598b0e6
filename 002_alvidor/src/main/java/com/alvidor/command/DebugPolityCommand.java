/*
 * Registers the "polity" debug subtree, whose handlers read faction, stance, trust, treaty and
 * reserve state and print it to the command source as chat lines. show reports one player's
 * polity, rank, rights, non-zero relations to NPC factions, stances between player polities in
 * both directions, and trust. look casts a ray to find the entity in sight. treaties and reserve
 * dump the books stored on the server's overworld, and treatyChecks lists the per-type treaty
 * requirements against one NPC faction. Handlers return 1 after output and 0 on bad input or no
 * target.
 */
package com.alvidor.command;

import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.polity.PlayerStances;
import com.alvidor.polity.Polity;
import com.alvidor.polity.PolityRef;
import com.alvidor.polity.treaty.Offer;
import com.alvidor.polity.treaty.Treaties;
import com.alvidor.polity.treaty.Treaty;
import com.alvidor.polity.treaty.TreatyBook;
import com.alvidor.reserve.ReserveBook;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;

/** Отладочные запросы о державах, отношениях, договорах и резерве ({@code /kenshi debug polity ...}). */
final class DebugPolityCommand {
    private DebugPolityCommand() {}

    /**
     * The bare "polity" node reports on the executing player and fails for non-player sources,
     * because getting the player throws. "who" reports on the player given as an entity argument.
     */
    static void register(LiteralArgumentBuilder<CommandSourceStack> debug) {
        debug.then(Commands.m_82127_("polity")
                .executes(c -> show(c, c.getSource().m_81375_()))
                .then(Commands.m_82127_("look").executes(DebugPolityCommand::look))
                .then(Commands.m_82127_("reserve").executes(DebugPolityCommand::reserve))
                .then(Commands.m_82127_("treaties")
                        .executes(DebugPolityCommand::treaties)
                        .then(Commands.m_82129_("faction", StringArgumentType.word())
                                .executes(DebugPolityCommand::treatyChecks)))
                .then(Commands.m_82129_("who", EntityArgument.m_91466_())
                        .executes(c -> show(c, EntityArgument.m_91474_(c, "who")))));
    }

    private static int show(CommandContext<CommandSourceStack> c, ServerPlayer who) {
        ServerLevel level = who.m_284548_();
        PolityRef me = Polity.of(level, who.m_20148_());
        PlayerFactionData pf = PlayerFactionData.get(level);
        FactionManager fm = FactionManager.get(level);
        CommandSourceStack src = c.getSource();

        // Collects the lower-cased name of each Right the player holds, space-separated. The
        // trailing space is trimmed when printed, and an empty set prints "нет".
        PlayerFactionData.Rank rank = pf.rankOf(who.m_20148_());
        StringBuilder rights = new StringBuilder();
        for (PlayerFactionData.Right r : PlayerFactionData.Right.values())
            if (pf.may(who.m_20148_(), r)) rights.append(r.name().toLowerCase()).append(' ');

        src.m_288197_(() -> Component.m_237113_("[держава] " + who.m_36316_().getName()
                + " -> " + Polity.name(level, me) + " (" + me.key() + "), чин " + rank
                + ", права: " + (rights.length() == 0 ? "нет" : rights.toString().trim()))
                .m_130940_(ChatFormatting.GOLD), false);

        StringBuilder npc = new StringBuilder();
        int n = 0;
        // NONE, PLAYER, hidden factions and zero relations are skipped. A "!" after the value
        // marks factions that Polity.hostile reports as hostile. If nothing remains, "все 0" is
        // printed.
        for (FactionId f : FactionId.values()) {
            if (f == FactionId.NONE || f == FactionId.PLAYER || f.isHidden()) continue;
            int v = fm.relation(me, PolityRef.npc(f));
            if (v == 0) continue;
            if (n++ > 0) npc.append(", ");
            npc.append(f.displayName()).append(' ').append(v)
                    .append(Polity.hostile(level, me, PolityRef.npc(f)) ? "!" : "");
        }
        String npcLine = n == 0 ? "все 0" : npc.toString();
        src.m_288197_(() -> Component.m_237113_("  к фракциям (! - бьют): " + npcLine), false);

        StringBuilder pl = new StringBuilder();
        PlayerStances st = fm.stances();
        // A pending stance change is shown with the seconds left, computed as (pendingAt - game
        // time) / 20 ticks per second and clamped at 0. For example, pendingAt 1200 ticks ahead
        // prints "через 60 с", and a past pendingAt prints "через 0 с".
        st.forEachOf(me.player(), (other, value) -> {
            PlayerStances.Stance pend = st.pending(me.player(), other);
            pl.append(pl.length() == 0 ? "" : ", ").append(pf.nameOf(other)).append(' ').append(value)
                    .append(pend == null ? "" : " -> " + pend + " через "
                            + Math.max(0L, (st.pendingAt(me.player(), other) - level.m_46467_()) / 20L) + " с");
        });
        src.m_288197_(() -> Component.m_237113_("  мы к державам игроков: "
                + (pl.length() == 0 ? "все нейтрал" : pl)), false);

        StringBuilder them = new StringBuilder();
        // These are the stances other player polities hold toward this one, listed without any
        // pending-change information.
        st.forEachToward(me.player(), (other, value) ->
                them.append(them.length() == 0 ? "" : ", ").append(pf.nameOf(other)).append(' ').append(value));
        src.m_288197_(() -> Component.m_237113_("  они к нам: "
                + (them.length() == 0 ? "все нейтрал" : them)), false);

        StringBuilder tr = new StringBuilder();
        // Trust entries toward NPC polities also show the target from playerTarget for this
        // polity's player and that faction.
        fm.forEachTrust(me, (other, value) -> {
            String target = other.isNpc() ? " (цель " + fm.playerTarget(me.player(), other.npc()) + ")" : "";
            tr.append(tr.length() == 0 ? "" : ", ").append(Polity.name(level, other))
                    .append(' ').append(value).append(target);
        });
        src.m_288197_(() -> Component.m_237113_("  доверие (отношение шагает к цели раз в сутки): "
                + (tr.length() == 0 ? "нет записей (0)" : tr)), false);
        return 1;
    }

    private static int look(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().m_81375_();
        ServerLevel level = p.m_284548_();
        var eye = p.m_146892_();
        var dir = p.m_20252_(1.0F).m_82490_(32.0);
        // The ray runs 32 blocks from the eye along the look vector. The search box is the
        // player's bounding box expanded along the ray and inflated by 1 block, and the player
        // themself is excluded.
        var hit = ProjectileUtil.m_37304_(level, p, eye, eye.m_82549_(dir),
                p.m_20191_().m_82369_(dir).m_82400_(1.0),
                candidate -> candidate != p && candidate.m_6084_());
        Entity e = hit == null ? null : hit.m_82443_();
        if (e == null) {
            c.getSource().m_81352_(Component.m_237113_("[держава] под прицелом никого (до 32 блоков)"));
            return 0;
        }
        PolityRef me = Polity.of(level, p.m_20148_());
        PolityRef it = Polity.of(e);
        // The suffix is "своя" when the entity's polity equals the player's. Otherwise it is
        // "враждебна" when hostile, and otherwise nothing.
        c.getSource().m_288197_(() -> Component.m_237113_("[держава] " + e.m_7755_().getString()
                + " -> " + Polity.name(level, it) + " (" + it.key() + "); отношение твоей "
                + Polity.relation(level, me, it) + ", доверие " + Polity.trust(level, me, it)
                + (it.equals(me) ? ", своя" : Polity.hostile(level, me, it) ? ", враждебна" : "")), false);
        return 1;
    }

    private static int treaties(CommandContext<CommandSourceStack> c) {
        // Both the treaty and reserve dumps read from the server's overworld, whatever dimension
        // the source is in.
        ServerLevel level = c.getSource().m_81372_().m_7654_().m_129783_();
        TreatyBook book = TreatyBook.get(level);
        long now = level.m_46467_();
        StringBuilder sb = new StringBuilder("[договоры] ");
        List<Treaty> all = book.all();
        if (all.isEmpty()) sb.append("нет");
        // Age in days is (now - signed) / 24000 ticks per day, so a treaty signed 50000 ticks ago
        // shows 2. ENDING treaties add the seconds left, clamped at 0, and ENDED ones add their
        // end reason.
        for (Treaty t : all) {
            sb.append("\n").append(t.type).append(' ').append(t.state).append(' ')
                    .append(Polity.name(level, Polity.fromStoreKey(level, t.a))).append(" <-> ")
                    .append(Polity.name(level, Polity.fromStoreKey(level, t.b)))
                    .append(", суток ").append((now - t.signed) / 24000L);
            if (t.state == Treaty.State.ENDING)
                sb.append(", кончится через ").append(Math.max(0L, (t.endsAt - now) / 20L)).append(" с");
            if (t.state == Treaty.State.ENDED) sb.append(", причина ").append(t.endReason);
        }
        // Pending offers are listed after all treaties, each as sender -> recipient.
        for (Offer o : book.offers())
            sb.append("\nпредложение ").append(o.type).append(": ")
                    .append(Polity.name(level, Polity.fromStoreKey(level, o.from))).append(" -> ")
                    .append(Polity.name(level, Polity.fromStoreKey(level, o.to)));
        c.getSource().m_288197_(() -> Component.m_237113_(sb.toString()), false);
        return 1;
    }

    private static int treatyChecks(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().m_81375_();
        ServerLevel level = p.m_284548_();
        FactionId f;
        try {
            // The faction argument is upper-cased with Locale.ROOT and matched against enum
            // constant names, so "Hive" and "HIVE" resolve alike. An unknown name makes valueOf
            // throw, which gives a message and result 0.
            f = FactionId.valueOf(StringArgumentType.getString(c, "faction").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            c.getSource().m_81352_(Component.m_237113_("нет такой фракции"));
            return 0;
        }
        PolityRef me = Polity.of(p);
        StringBuilder sb = new StringBuilder("[договоры] " + Polity.name(level, me) + " -> " + f.displayName());
        for (Treaty.Type type : Treaty.Type.values()) {
            sb.append("\n").append(type).append(": ");
            // Each check prints "+" or "-" and its key. It adds "(have/need)" unless need equals
            // Integer.MIN_VALUE, so a passed check with have 30 and need 20 prints "+key(30/20)".
            for (Treaties.Check ch : Treaties.check(level, me, PolityRef.npc(f), type))
                sb.append(ch.ok() ? "+" : "-").append(ch.key())
                        .append(ch.need() == Integer.MIN_VALUE ? "" : "(" + ch.have() + "/" + ch.need() + ")")
                        .append(' ');
        }
        c.getSource().m_288197_(() -> Component.m_237113_(sb.toString()), false);
        return 1;
    }

    private static int reserve(CommandContext<CommandSourceStack> c) {
        ServerLevel level = c.getSource().m_81372_().m_7654_().m_129783_();
        ReserveBook book = ReserveBook.get(level);
        StringBuilder sb = new StringBuilder("[резерв] ");
        // An empty book prints "пусто" and the loop adds nothing.
        if (book.all().isEmpty()) sb.append("пусто");
        long now = level.m_46467_();
        for (Map.Entry<String, ReserveBook.Pool> e : book.all().entrySet()) {
            ReserveBook.Pool pool = e.getValue();
            // Each pool line shows its entry count against a fixed 100 and its hungry-day count.
            sb.append("\n").append(Polity.name(level, Polity.fromStoreKey(level, e.getKey())))
                    .append(" (").append(e.getKey()).append("): ").append(pool.entries.size())
                    .append(" из ").append(100).append(", голодных суток ")
                    .append(pool.hungryDays);
            // The race is shown from after its last '.', or whole when it has no dot, since
            // lastIndexOf then returns -1. The time lying in reserve is (now - at) / 20 / 60
            // minutes, so 3600 ticks prints "3 мин".
            for (ReserveBook.Entry en : pool.entries)
                sb.append("\n  ").append(en.fighter.name)
                        .append(" · ").append(en.race.substring(en.race.lastIndexOf('.') + 1))
                        .append(" · навыки ").append(en.skill)
                        .append(en.wounded ? " · ранен" : "")
                        .append(" · лежит ").append((now - en.at) / 20L / 60L).append(" мин");
        }
        c.getSource().m_288197_(() -> Component.m_237113_(sb.toString()), false);
        return 1;
    }

}
