package com.alvidor.entity;

import com.alvidor.client.limbo.LocalRaceCache;
import com.alvidor.client.limbo.LocalRebirthCache;
import com.alvidor.dialog.DialogChoice;
import com.alvidor.dialog.DialogNode;
import com.alvidor.dialog.DialogTree;
import com.alvidor.dialog.IDialogable;
import com.alvidor.race.KenshiRace;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * M3098 — диалоговый NPC на базе {@link SkeletonKenshiEntity} с именем "M3098".
 *
 * <p>Дерево диалога строится из локальных кэшей (раса, число смертей); своего состояния нет.
 */
public class M3098Entity extends SkeletonKenshiEntity implements IDialogable {

    /** Sentinel prefix for city-spawn targets. {@code "__spawn_city__<CityName>"}. */
    public static final String SPAWN_CITY_PREFIX = "__spawn_city__";

    public M3098Entity(EntityType<? extends M3098Entity> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_8119_() {
        // While the entity has no name, the default is set again after every super tick.
        super.m_8119_();
        // Имя по умолчанию, если не задано; флаг m_146886_ держим включённым.
        if (!this.m_8077_()) {
            this.m_6593_(Component.m_237113_("M3098"));
        }
        if (!this.m_146886_()) this.m_146915_(true);
    }

    @Override
    public DialogTree getDialogTree() {
        // With no race cached, the tree is a single node that has only an OK choice.
        KenshiRace race = LocalRaceCache.current();
        if (race == null) {
            return DialogTree.builder("root")
                .node(new DialogNode("root", "alvidor.dialog.m3098.no_race", List.of(
                    new DialogChoice("alvidor.dialog.c.ok", null))))
                .build();
        }

        // Built from the race profile id, so every race needs its own "about" translation key.
        String aboutKey = "alvidor.dialog.m3098.about." + race.profile().id();
        // Число смертей выбирает вступительную реплику.
        int deaths = LocalRebirthCache.deaths();
        // 0 picks root and 1 picks root_first_death; any other value, including a negative one,
        // picks root_reborn.
        String rootKey = deaths == 0
            ? "alvidor.dialog.m3098.root"
            : (deaths == 1 ? "alvidor.dialog.m3098.root_first_death"
                           : "alvidor.dialog.m3098.root_reborn");

        DialogTree.Builder builder = DialogTree.builder("root")
            .node(new DialogNode("root", rootKey, List.of(
                new DialogChoice("alvidor.dialog.m3098.root.c1", "who"),
                new DialogChoice("alvidor.dialog.m3098.root.c2", "about"),
                new DialogChoice("alvidor.dialog.m3098.root.c3", "warning"),
                new DialogChoice("alvidor.dialog.c.leave", null))))
            .node(new DialogNode("who", "alvidor.dialog.m3098.who", List.of(
                new DialogChoice("alvidor.dialog.m3098.who.c1", "who_deep"),
                new DialogChoice("alvidor.dialog.c.ok", "root"))))
            .node(new DialogNode("who_deep", "alvidor.dialog.m3098.who_deep", List.of(
                new DialogChoice("alvidor.dialog.m3098.who_deep.c1", "thanks"),
                new DialogChoice("alvidor.dialog.c.ok", "root"))))
            .node(new DialogNode("thanks", "alvidor.dialog.m3098.thanks", List.of(
                new DialogChoice("alvidor.dialog.c.ok", "root"))))
            .node(new DialogNode("about", aboutKey, List.of(
                new DialogChoice("alvidor.dialog.c.ok", "root"))))
            .node(new DialogNode("warning", "alvidor.dialog.m3098.warning", List.of(
                new DialogChoice("alvidor.dialog.m3098.warning.c1",
                    deaths > 0 ? "where" : "__enter_world__"),
                new DialogChoice("alvidor.dialog.m3098.warning.c2", "root"))));

        // "where" — выбор точки входа, доступен только после первой смерти.
        // До неё — сразу вход в мир.
        if (deaths > 0) {
            // This must stay under the same deaths > 0 condition that makes the warning choice
            // point to "where"; otherwise that choice targets a missing node.
            builder.node(new DialogNode("where", "alvidor.dialog.m3098.where", List.of(
                // Random — вход в мир без выбора города.
                new DialogChoice("alvidor.dialog.m3098.where.random", "__enter_world__"),
                // Выбор конкретного города.
                cityChoice("The Hub"),
                cityChoice("Squin"),
                cityChoice("Admag"),
                cityChoice("Stack"),
                cityChoice("Mongrel"),
                cityChoice("Blister Hill"),
                // Back — return to warning node.
                new DialogChoice("alvidor.dialog.c.back", "warning"))));
        }

        return builder.build();
    }

    /** Target sentinel per-city — "__spawn_city__<cityName>". */
    private static DialogChoice cityChoice(String cityName) {
        // "Blister Hill" gives the key suffix "blister_hill", while the target keeps the original
        // spelling: "__spawn_city__Blister Hill".
        return new DialogChoice(
                "alvidor.dialog.m3098.where.city." + cityName.toLowerCase(Locale.ROOT)
                    .replace(' ', '_')
                    .replace('\'', '_'),
                SPAWN_CITY_PREFIX + cityName);
    }

    @Override
    public String getDialogDisplayName() {
        return "M3098";
    }
}
