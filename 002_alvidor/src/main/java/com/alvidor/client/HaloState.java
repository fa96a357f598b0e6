package com.alvidor.client;

import com.alvidor.cosmetic.Halo;
import com.alvidor.cosmetic.HaloSettings;
import com.alvidor.cosmetic.Perk;
import com.alvidor.cosmetic.SponsorPerks;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

/** Какой ореол рисовать над игроком. */
public final class HaloState {
    private HaloState() {}

    private static final Map<UUID, Halo> OVERRIDE = new ConcurrentHashMap<>();

    /**
     * With clear set, the halo argument is ignored and the player falls back to settings, name and
     * perks.
     */
    public static void accept(UUID player, Halo halo, boolean clear) {
        if (clear) OVERRIDE.remove(player);
        else OVERRIDE.put(player, halo);
    }

    /** Настройки ореола игрока. */
    public record Settings(boolean enabled, float speed, boolean crown, boolean lasers, int kind) {}
    /**
     * kind -1 means the player has made no choice of their own.
     */
    private static final Settings DEFAULT = new Settings(true, 1.0F, false, false, -1);
    private static final Map<UUID, Settings> SETTINGS = new ConcurrentHashMap<>();

    public static void acceptSettings(UUID player, Settings s) { SETTINGS.put(player, s); }

    public static Settings settings(UUID player) {
        // Players whose settings never arrived get DEFAULT: enabled, speed 1, no crown, no lasers.
        return SETTINGS.getOrDefault(player, DEFAULT);
    }

    /** Корона рисуется, только если включена в настройках и есть перк. */
    public static boolean crownOn(Player player) {
        return settings(player.m_20148_()).crown()
            && SponsorPerks.has(player, Perk.CROWN);
    }

    public static boolean lasersOn(Player player) {
        return settings(player.m_20148_()).lasers()
            && SponsorPerks.has(player, Perk.LASERS);
    }

    /** Ореол игрока: принудительный, иначе свой выбор, иначе по имени, иначе единственный от перков. */
    public static Halo of(Player player) {
        Halo forced = OVERRIDE.get(player.m_20148_());
        // An override wins over every other source, including the player's own choice.
        if (forced != null) return forced;
        int kind = settings(player.m_20148_()).kind();
        // Свой выбор - только если он игроку разрешён.
        if (kind != -1) {
            Halo chosen = Halo.byId(kind);
            // A disallowed choice is not an error; resolution just continues by name, then by
            // perks.
            if (HaloSettings.haloAllowed(player, chosen)) return chosen;
        }
        Halo byName = Halo.byName(player.m_36316_().getName());
        if (byName != Halo.NONE) return byName;
        Halo only = Halo.NONE;
        // Exactly one halo-giving perk yields that halo; none or two or more yield NONE.
        for (Perk perk : SponsorPerks.of(player)) {
            if (perk.halo() == Halo.NONE) continue;
            if (only != Halo.NONE) return Halo.NONE; // два ореола разом - не рисуем ни один
            only = perk.halo();
        }
        return only;
    }

    /** Сбросить все ореолы и настройки. */
    public static void clear() { OVERRIDE.clear(); SETTINGS.clear(); }
}
