/*
 * Builds the "pet" branch of a debug command tree, whose subcommands spawn a pet of a chosen kind
 * without checking grants, remove the player's pets, run a trick on a nearby owned pet, or report
 * the state of the grant list. Each handler first resolves the executing player through player(),
 * which sends an error and yields null for non-player sources. Each handler returns 1 on success
 * and 0 on failure as the command result.
 */
package com.alvidor.command;

import com.alvidor.pet.PetEntity;
import com.alvidor.pet.PetGrants;
import com.alvidor.pet.PetKind;
import com.alvidor.pet.PetManager;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Arrays;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** {@code /kenshi debug pet ...} — выдачи нет: спавн отладочный, напрямую. */
final class DebugPetCommand {
    private DebugPetCommand() {}

    /**
     * Bare "spawn" uses FLY_BEETLE. Suggestions for the kind argument come from the id of every
     * PetKind. An id that byId cannot resolve gives a failure message and result 0 instead of a
     * spawn.
     */
    static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("pet")
                .then(Commands.m_82127_("spawn")
                        .executes(c -> spawn(c.getSource(), PetKind.FLY_BEETLE))
                        .then(Commands.m_82129_("kind", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82981_(
                                        Arrays.stream(PetKind.values()).map(k -> k.id), b))
                                .executes(c -> {
                                    PetKind k = PetKind.byId(StringArgumentType.getString(c, "kind"));
                                    if (k == null) {
                                        c.getSource().m_81352_(Component.m_237113_(
                                                "Виды: fly_beetle, hive_prince, shek_female"));
                                        return 0;
                                    }
                                    return spawn(c.getSource(), k);
                                })))
                .then(Commands.m_82127_("clear")
                        .executes(c -> clear(c.getSource())))
                .then(Commands.m_82127_("joke")
                        .then(Commands.m_82127_("shoot")
                                .executes(c -> joke(c.getSource(), true)))
                        .then(Commands.m_82127_("ride")
                                .executes(c -> joke(c.getSource(), false))))
                .then(Commands.m_82127_("grants")
                        .executes(c -> grants(c.getSource())));
    }

    /**
     * Any exception from resolving the player is swallowed after an error is sent, so callers get
     * null for console or other non-player sources and must check for it.
     */
    private static ServerPlayer player(CommandSourceStack s) {
        try {
            return s.m_81375_();
        } catch (Exception e) {
            s.m_81352_(Component.m_237113_("Только игроку"));
            return null;
        }
    }

    private static int spawn(CommandSourceStack s, PetKind kind) {
        ServerPlayer sp = player(s);
        if (sp == null) return 0;
        // Any pet of this kind is passed to despawn before a fresh one is spawned. A null from
        // spawn is reported as "Не вышло" and gives result 0.
        PetManager.despawn(sp, kind);
        PetEntity e = PetManager.spawn(sp, kind, true);
        s.m_288197_(() -> Component.m_237113_(e != null
                ? kind.defaultName + " призван(а) (отладка, выдача не проверяется)" : "Не вышло"), false);
        return e != null ? 1 : 0;
    }

    private static int clear(CommandSourceStack s) {
        ServerPlayer sp = player(s);
        if (sp == null) return 0;
        PetManager.despawnAll(sp);
        s.m_288197_(() -> Component.m_237113_("Питомцы убраны"), false);
        return 1;
    }

    /**
     * Отладочный трюк первого найденного своего питомца в радиусе 40 блоков:
     * {@code shoot} — выстрел по НПС рядом, иначе — посадка на коня.
     */
    private static int joke(CommandSourceStack s, boolean shoot) {
        ServerPlayer sp = player(s);
        PetEntity p = null;
        if (sp != null) {
            // Queries PetEntity instances in the player's bounding box inflated by 40 blocks,
            // keeping only those whose ownerId equals the player's UUID, and takes the first one
            // returned. With no player, p stays null and the "no pet nearby" message is sent.
            for (PetEntity pet : sp.m_284548_().m_6443_(PetEntity.class,
                    sp.m_20191_().m_82400_(40.0),
                    candidate -> sp.m_20148_().equals(candidate.ownerId()))) {
                p = pet;
                break;
            }
        }
        if (p == null) {
            s.m_81352_(Component.m_237113_("Питомца рядом нет (/kenshi debug pet spawn)"));
            return 0;
        }
        // sp is non-null here, because p can only be set inside the sp != null branch.
        boolean ok = p.debugJoke(sp, shoot);
        if (!ok) s.m_81352_(Component.m_237113_(shoot
                ? "Нет цели для выстрела: нужен НПС рядом (до 14 блоков, в прямой видимости)"
                : "Конь не появился"));
        return ok ? 1 : 0;
    }

    private static int grants(CommandSourceStack s) {
        ServerPlayer sp = player(s);
        // A non-player source gets "?" as the nick and an empty grant list, so the report says
        // nothing is granted.
        String nick = sp == null ? "?" : sp.m_36316_().getName();
        StringBuilder mine = new StringBuilder();
        if (sp != null) {
            for (PetKind k : PetKind.values()) {
                // The separator is added only once something is already in the buffer, giving e.g.
                // "fly_beetle, shek_female".
                if (PetManager.granted(sp, k)) mine.append(mine.length() > 0 ? ", " : "").append(k.id);
            }
        }
        s.m_288197_(() -> Component.m_237113_("Список питомцев: подпись "
                + (PetGrants.verified() ? "верна" : "НЕ СОШЛАСЬ") + ", выдач "
                + PetGrants.count() + "; ник «" + nick + "»: "
                + (mine.length() > 0 ? "положено: " + mine : "ничего не положено")), false);
        return 1;
    }
}
