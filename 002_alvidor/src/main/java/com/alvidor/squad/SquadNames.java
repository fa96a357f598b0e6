package com.alvidor.squad;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Localized default squad names minted server-side at creation time, in the
 *  owner's language when the owner is online; otherwise Russian. */
public final class SquadNames {
    private SquadNames() {}

    public enum Kind { SQUAD, RETURNED }

    private static final String[] LANGS = {"ru", "en", "de", "es", "zh"};
    /**
     * Rows are indexed by Kind.ordinal() and columns by LANGS order. Reordering either the enum or
     * LANGS mislabels names.
     */
    private static final String[][] T = {
        { "Отряд %s",        "Squad %s",     "Trupp %s",           "Escuadra %s",           "小队 %s" },
        { "Вернувшиеся",     "Returned",       "Heimgekehrte",     "Regresados",             "归来者" },
    };

    /** Localized default name for {@code owner}'s new {@code kind} squad ({@code arg}
     *  fills the %s). Unknown or missing languages fall back to Russian. */
    public static String of(MinecraftServer server, UUID owner, Kind kind, Object arg) {
        String lang = "ru";
        // Without a server, or with the owner offline, the Russian column is used.
        ServerPlayer sp = server == null ? null : server.m_6846_().m_11259_(owner);
        if (sp != null && sp.getLanguage() != null) lang = sp.getLanguage().toLowerCase(Locale.ROOT);
        int col = 0;
        // Prefix match on the lowercased tag: "en_us" picks column 1, while an unlisted tag such
        // as "fr_fr" stays on column 0.
        for (int i = 0; i < LANGS.length; i++) if (lang.startsWith(LANGS[i])) { col = i; break; }
        // The RETURNED row has no %s, so arg is ignored there.
        return String.format(Locale.ROOT, T[kind.ordinal()][col], arg);
    }
}
