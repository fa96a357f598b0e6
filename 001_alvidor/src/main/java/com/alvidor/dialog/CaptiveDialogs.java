package com.alvidor.dialog;

import java.util.List;

/**
 * Набор стоковых диалогов для пленных NPC: общий для всех пленных набор
 * «captive stage 0/1/2, вербовка на stage 3».
 *
 * <p>Стейдж вычисляется извне — здесь только статические фабрики дерева диалога,
 * разные на каждый стейдж.</p>
 */
public final class CaptiveDialogs {

    private CaptiveDialogs() {}

    /** Кнопка «уйти» — общая для всех captive-нод. */
    private static final String C_LEAVE = "alvidor.dialog.c.leave";

    /** Стоковый текст для стейджа 0. */
    private static final DialogTree STAGE0 = flavorOnly("alvidor.dialog.captive.stage0");
    /** Стейдж 1. */
    private static final DialogTree STAGE1 = flavorOnly("alvidor.dialog.captive.stage1");
    /** Стейдж 2. */
    private static final DialogTree STAGE2 = flavorOnly("alvidor.dialog.captive.stage2");
    /** Стейдж 3 — у пленного появляется кнопка вербовки. */
    private static final DialogTree STAGE3 = DialogTree.builder("root")
            .node(new DialogNode("root", "alvidor.dialog.captive.stage3", List.of(
                    new DialogChoice("alvidor.dialog.captive.recruit", "__prisoner_recruit__"),
                    new DialogChoice(C_LEAVE, null)
            )))
            .build();

    /** Дерево из одной реплики с кнопкой «уйти». */
    private static DialogTree flavorOnly(String textKey) {
        return DialogTree.builder("root")
                .node(new DialogNode("root", textKey, List.of(
                        new DialogChoice(C_LEAVE, null))))
                .build();
    }

    /** Возвращает captive-диалог по стейджу; всё, кроме 1..3, — стейдж 0. */
    public static DialogTree forStage(int stage) {
        // Returns the same shared instances on every call. withRootChoice builds a copy, so
        // extending a result leaves these trees untouched.
        return switch (stage) {
            case 1 -> STAGE1;
            case 2 -> STAGE2;
            case 3 -> STAGE3;
            // Negative stages and anything above 3 fall back to stage 0.
            default -> STAGE0;
        };
    }
}
