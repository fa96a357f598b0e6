/*
 * Builds citizen flavor dialogs in two steps that share only the numeric id. pickFor checks ids
 * 0..16 against the mob's race id and faction, then picks one uniformly at random from those that
 * pass. forId turns an id into a DialogTree whose text keys come from k. Ids 1–3 and 5–11 carry no
 * condition, so the pool always holds at least ten ids.
 */
package com.alvidor.dialog;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.util.RandomSource;

/**
 * Пул флейвор-диалогов для горожан. Пул из 17 штук с условиями по фракции и расе
 * (см. {@link #pickFor}); дерево диалога по id строит {@link #forId}.
 */
public final class CitizenFlavorDialogs {

    private static final String C_LEAVE = "alvidor.dialog.c.leave";
    private static final String C_OK = "alvidor.dialog.c.ok";

    private CitizenFlavorDialogs() {}

    /**
     * Ключ локализации в формате {@code alvidor.dialog.flavor.<id>.<node>}.
     */
    private static String k(int id, String node) {
        // Example: k(3, "followup") gives "alvidor.dialog.flavor.3.followup".
        return "alvidor.dialog.flavor." + id + "." + node;
    }

    // --- условия по расе/фракции --------------------------------------------------

    private static boolean martial(KenshiMobBase mob) {
        // The race id must equal one of these strings exactly, with matching case; any other id,
        // such as "human", is not martial.
        String rid = mob.raceProfile().id();
        return rid.equals("shek_male") || rid.equals("shek_female")
                || rid.equals("skeleton") || rid.equals("skeleton_mk2")
                || rid.equals("soldier") || rid.equals("screamer");
    }

    /**
     * Every race accepted here is also accepted by martial, so a mob eligible for id 4 is always
     * eligible for id 0 as well.
     */
    private static boolean skeletonLine(KenshiMobBase mob) {
        String rid = mob.raceProfile().id();
        return rid.equals("skeleton") || rid.equals("skeleton_mk2")
                || rid.equals("soldier") || rid.equals("screamer");
    }

    /**
     * Any race id other than exactly "human" counts as non-human, including ids not named anywhere
     * in this class.
     */
    private static boolean nonHuman(KenshiMobBase mob) {
        return !mob.raceProfile().id().equals("human");
    }

    /**
     * Membership is tested with EnumSet.contains, which returns false for null, so a mob with a
     * null faction id matches none of the faction-gated ids 13–16.
     */
    private static final Set<FactionId> BANDIT_FACTIONS = EnumSet.of(
            FactionId.SKIN_BANDITS, FactionId.SCAVENGERS, FactionId.REAVERS,
            FactionId.GORRILLO_BANDITS, FactionId.RED_SABRES, FactionId.MANHUNTERS,
            FactionId.HOUNDS, FactionId.GUTTERS, FactionId.GRAYFLAYERS,
            FactionId.BLACKSHIFTERS, FactionId.MONGREL, FactionId.KRALS_CHOSEN,
            FactionId.BERSERKERS, FactionId.SKELETON_BANDITS, FactionId.CRAB_RAIDERS);
    private static final Set<FactionId> SLAVER_FACTIONS = EnumSet.of(
            FactionId.SLAVE_TRADERS, FactionId.THRALL_MASTERS);
    private static final Set<FactionId> MERC_FACTIONS = EnumSet.of(
            FactionId.MERCENARY_GUILD, FactionId.BOUNTY_HUNTERS, FactionId.CANNIBAL_HUNTERS);

    /**
     * Размер пула: id 0..16.
     */
    private static final int POOL_SIZE = 17;

    /**
     * Выбирает случайный id флейвор-диалога, подходящий расе и фракции моба.
     * Возвращает -1, если подходящих нет.
     */
    public static int pickFor(KenshiMobBase mob) {
        RandomSource r = mob.getRng();
        FactionId fid = mob.getFactionId();
        // No more than POOL_SIZE ids are ever added, so this capacity means the list never has to
        // grow.
        List<Integer> pool = new ArrayList<>(POOL_SIZE);
        for (int id = 0; id < POOL_SIZE; id++) {
            // Each id is dropped only when its own condition fails; an id with no line below is
            // added for every mob.
            if (id == 0 && !martial(mob)) continue;            // victoryBoast — только боевые расы
            if (id == 4 && !skeletonLine(mob)) continue;      // только скелеты
            if (id == 12 && !nonHuman(mob)) continue;         // только не-люди
            if (id == 13 && !BANDIT_FACTIONS.contains(fid)) continue;  // бандитские фракции
            if (id == 14 && !SLAVER_FACTIONS.contains(fid)) continue;  // работорговцы
            if (id == 15 && fid != FactionId.SHEK_KINGDOM) continue;  // королевство шеков
            if (id == 16 && !MERC_FACTIONS.contains(fid)) continue;  // наёмники / охотники за головами
            pool.add(id);
        }
        // Worked example: a human in SHEK_KINGDOM passes ids 1, 2, 3, 5–11 and 15, giving 11
        // entries. The value drawn from r with bound pool.size() is used as the list index.
        if (pool.isEmpty()) return -1;
        return pool.get(r.m_188503_(pool.size()));
    }

    /** Строит диалог для указанного id (0..{@link #POOL_SIZE}-1). Неверный id — минимальный пустой диалог. */
    public static DialogTree forId(int id) {
        // Id 0 gives a three-node chain, id 1 gives paid advice, ids 2–3 give root plus followup,
        // and ids 4–16 give a single node. Any other value, including -1, falls to the default
        // tree, whose root text key is the literal "...".
        return switch (id) {
            case 0 -> victoryBoast();
            case 1 -> paidAdvice();
            case 2, 3 -> simple(id);
            case 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 -> oneLiner(id);
            default -> DialogTree.builder("root")
                    .node(new DialogNode("root", "...", List.of(
                            new DialogChoice("alvidor.dialog.c.leave", null)
                    )))
                    .build();
        };
    }

    /**
     * root → followup → followup2. На каждом шаге можно уйти.
     */
    private static DialogTree victoryBoast() {
        // This local fixes the key prefix, so every node reads its text from
        // alvidor.dialog.flavor.0.*.
        int id = 0;
        return DialogTree.builder("root")
                .node(new DialogNode("root", k(id, "root"), List.of(
                        new DialogChoice(k(id, "answer"), "followup"),
                        new DialogChoice("alvidor.dialog.c.leave", null)
                )))
                .node(new DialogNode("followup", k(id, "followup"), List.of(
                        new DialogChoice(k(id, "answer2"), "followup2"),
                        new DialogChoice("alvidor.dialog.c.leave", null)
                )))
                .node(new DialogNode("followup2", k(id, "followup2"), List.of(
                        new DialogChoice("alvidor.dialog.c.leave", null)
                )))
                .build();
    }

    /**
     * Платный совет: ответ в root ведёт на служебный переход {@code __pay_advice__};
     * узел followup содержит сам совет.
     */
    private static DialogTree paidAdvice() {
        // "__pay_advice__" is not a node of this tree, so getNode returns null for it. followup
        // can be reached only if code outside this tree handles that id.
        int id = 1;
        return DialogTree.builder("root")
                .node(new DialogNode("root", k(id, "root"), List.of(
                        new DialogChoice(k(id, "answer"), "__pay_advice__"),
                        new DialogChoice("alvidor.dialog.c.leave", null)
                ))).node(new DialogNode("followup", k(id, "followup"), List.of(
                        new DialogChoice("alvidor.dialog.c.leave", null)
                )))
                .build();
    }

    /**
     * Only ids 2 and 3 reach here; each needs root, answer and followup keys in the lang file.
     */
    private static DialogTree simple(int id) {
        return DialogTree.builder("root")
                .node(new DialogNode("root", k(id, "root"), List.of(
                        new DialogChoice(k(id, "answer"), "followup"),
                        new DialogChoice("alvidor.dialog.c.leave", null)
                )))
                .node(new DialogNode("followup", k(id, "followup"), List.of(
                        new DialogChoice("alvidor.dialog.c.leave", null)
                )))
                .build();
    }

    /**
     * Одна реплика с единственной кнопкой «ок», которая закрывает диалог.
     */
    private static DialogTree oneLiner(int id) {
        // Only the root key is read, so ids 4–16 each need a single localized line.
        return DialogTree.builder("root")
                .node(new DialogNode("root", k(id, "root"), List.of(
                        new DialogChoice("alvidor.dialog.c.ok", null)
                )))
                .build();
    }
}
