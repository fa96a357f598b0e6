package com.alvidor.command;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/**
 * Ворота /kenshi. Нужен уровень прав 2; при нём разрешено:
 * <ul>
 *   <li>источнику без игрока (консоль / командный блок);</li>
 *   <li>игроку не в режиме выживания;</li>
 *   <li>на выделенном сервере;</li>
 *   <li>в мире с включёнными читами;</li>
 *   <li>игроку, уже бывавшему в креативе.</li>
 * </ul>
 * Факт применения креатива игроком сохраняется в PlayerPersisted.KenshiTouchedCreative.
 */
public final class KenshiCommandGate {

    private KenshiCommandGate() {}

    /**
     * Stored inside the "PlayerPersisted" compound of the player's persistent data, not at its top
     * level.
     */
    private static final String TAG_TOUCHED_CREATIVE = "KenshiTouchedCreative";

    /** Зафиксировать, что игрок бывал в креативе. */
    public static void markCreativeTouched(ServerPlayer player) {
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        // Once set, the flag is never cleared here, and repeat calls write nothing.
        if (persisted.m_128471_(TAG_TOUCHED_CREATIVE)) return;
        persisted.m_128379_(TAG_TOUCHED_CREATIVE, true);
        // The compound is put back under the same key so the new flag is stored with it.
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
    }

    private static boolean touchedCreative(ServerPlayer player) {
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128471_(TAG_TOUCHED_CREATIVE);
    }

    /**
     * Строгий гейт для читерских команд: уровень 2, не выделенный сервер и в мире онлайн
     * не больше одного игрока.
     */
    public static boolean allowsSingleplayerCheatsOnly(CommandSourceStack src) {
        if (!src.m_6761_(2)) return false;                  // минимум уровень 2
        MinecraftServer server = src.m_81377_();
        if (server.m_6982_()) return false;                  // выделенный сервер — нельзя
        // Zero players online also passes.
        return server.m_6846_().m_11309_() <= 1;             // реально в мире ты один
    }

    /**
     * The checks short-circuit, and level 2 is required for every branch. The creative flag is
     * read only for survival players on a non-dedicated server with cheats off.
     */
    public static boolean allows(CommandSourceStack src) {
        if (!src.m_6761_(2)) return false;                   // уровень 2 — необходимое условие
        ServerPlayer player = src.m_230896_();
        if (player == null) return true;                     // консоль / командный блок
        if (player.f_8941_.m_9290_() != GameType.SURVIVAL) return true; // не выживание — можно
        MinecraftServer server = src.m_81377_();
        if (server.m_6982_()) return true;                   // выделенный сервер
        if (server.m_129910_().m_5468_()) return true;       // в мире включены читы
        return touchedCreative(player);                      // игрок уже бывал в креативе — можно
    }
}
