/*
 * Defines a skeleton NPC that names itself M3098 and builds its dialog tree from client-side
 * caches of the local player's race and death count. Each tick, after the parent tick, it sets a
 * default name if none exists and sets m_146915_(true) while m_146886_ is false. The dialog adds a
 * "where" node only after at least one death, offering a random entry or one of six city spawns.
 * Choice targets of null, or with names wrapped in double underscores, name no node built here.
 */
package com.alvidor.entity;

import com.alvidor.client.limbo.LocalRaceCache;
import com.alvidor.client.limbo.LocalRebirthCache;
import com.alvidor.dialog.DialogChoice;
import com.alvidor.dialog.DialogNode;
import com.alvidor.dialog.DialogTree;
import com.alvidor.dialog.IDialogable;
import com.alvidor.race.KenshiRace;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class M3098Entity extends SkeletonKenshiEntity implements IDialogable {
    /**
     * Put in front of a city name in a choice target, for example "__spawn_city__Squin".
     */
    public static final String SPAWN_CITY_PREFIX = "__spawn_city__";

    public M3098Entity(EntityType<? extends M3098Entity> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The name is set only while m_8077_ is false, so a name already given is kept.
        if (!m_8077_()) {
            m_6593_(Component.m_237113_("M3098"));
        }
        if (!m_146886_()) {
            m_146915_(true);
        }
    }

    @Override
    public DialogTree getDialogTree() {
        KenshiRace race = LocalRaceCache.current();
        // With no cached race there is no race-specific text to show, so a one-node tree with a
        // single OK choice is returned.
        if (race == null) {
            return DialogTree.builder("root")
                .node(new DialogNode("root", "alvidor.dialog.m3098.no_race", List.of(
                    new DialogChoice("alvidor.dialog.c.ok", null)
                )))
                .build();
        }
        String aboutKey = "alvidor.dialog.m3098.about." + race.profile().id();
        int deaths = LocalRebirthCache.deaths();
        // deaths 0 selects root, 1 selects root_first_death, and 2 or more selects root_reborn.
        String rootKey = deaths == 0 ? "alvidor.dialog.m3098.root"
            : deaths == 1 ? "alvidor.dialog.m3098.root_first_death"
                          : "alvidor.dialog.m3098.root_reborn";

        DialogTree.Builder builder = DialogTree.builder("root")
            .node(new DialogNode("root", rootKey, List.of(
                new DialogChoice("alvidor.dialog.m3098.root.c1", "who"),
                new DialogChoice("alvidor.dialog.m3098.root.c2", "about"),
                new DialogChoice("alvidor.dialog.m3098.root.c3", "keep_model"),
                new DialogChoice("alvidor.dialog.c.leave", null)
            )))
            .node(new DialogNode("who", "alvidor.dialog.m3098.who", List.of(
                new DialogChoice("alvidor.dialog.m3098.who.c1", "who_deep"),
                new DialogChoice("alvidor.dialog.c.ok", "root")
            )))
            .node(new DialogNode("who_deep", "alvidor.dialog.m3098.who_deep", List.of(
                new DialogChoice("alvidor.dialog.c.ok", "root")
            )))
            .node(new DialogNode("about", aboutKey, List.of(
                new DialogChoice("alvidor.dialog.c.ok", "root")
            )))
            .node(new DialogNode("keep_model", "alvidor.dialog.m3098.keep_model", List.of(
                new DialogChoice("alvidor.dialog.m3098.keep_model.c1", "__keep_model__"),
                new DialogChoice("alvidor.dialog.m3098.keep_model.c2", "__own_skin__")
            )))
            .node(new DialogNode("warning", "alvidor.dialog.m3098.warning", List.of(
                new DialogChoice("alvidor.dialog.m3098.warning.c1", deaths > 0 ? "where" : "__enter_world__"),
                new DialogChoice("alvidor.dialog.m3098.warning.c2", "root")
            )));

        if (deaths > 0) {
            builder.node(new DialogNode("where", "alvidor.dialog.m3098.where", List.of(
                new DialogChoice("alvidor.dialog.m3098.where.random", "__enter_world__"),
                cityChoice("The Hub"),
                cityChoice("Squin"),
                cityChoice("Admag"),
                cityChoice("Stack"),
                cityChoice("Mongrel"),
                cityChoice("Blister Hill"),
                new DialogChoice("alvidor.dialog.c.back", "warning")
            )));
        }
        return builder.build();
    }

    /**
     * The key lowercases the name and turns spaces and apostrophes into underscores, while the
     * target keeps the raw name. For example, "Blister Hill" gives key suffix "blister_hill" and
     * target "__spawn_city__Blister Hill".
     */
    private static DialogChoice cityChoice(String cityName) {
        return new DialogChoice(
            "alvidor.dialog.m3098.where.city." + cityName.toLowerCase().replace(' ', '_').replace('\'', '_'),
            SPAWN_CITY_PREFIX + cityName);
    }

    @Override
    public String getDialogDisplayName() { return "M3098"; }
}
