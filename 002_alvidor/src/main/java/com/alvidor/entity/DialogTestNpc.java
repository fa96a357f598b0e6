/*
 * Serves a fixed dialogue tree from a skeleton-bodied NPC that only looks around and never picks a
 * target. Every instance shares one tree. The replaced goal set leaves just two look goals, and
 * the display name falls back to a fixed string when no custom name is set.
 */
package com.alvidor.entity;

import com.alvidor.dialog.DialogChoice;
import com.alvidor.dialog.DialogNode;
import com.alvidor.dialog.DialogTree;
import com.alvidor.dialog.IDialogable;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Test target for the dialogue system; serves {@link #getDialogTree()}
 * (see {@link IDialogable}).
 *
 * <p>Body is a {@link SkeletonKenshiEntity}, but with only look goals:
 * {@link LookAtPlayerGoal} and {@link RandomLookAroundGoal}, and
 * {@link #acquireTarget} is a no-op, so it never picks a target.
 */
public class DialogTestNpc extends SkeletonKenshiEntity implements IDialogable {
    /**
     * Built once and shared by all instances. Nodes link by id, and "root" is the start given to
     * the builder. Choices with a null target lead to no node. For example, root choice c1 goes to
     * "who", whose c1 goes to "hub", and hub's single choice has a null target. Every non-null
     * target used here is defined in this chain.
     */
    private static final DialogTree DIALOG = DialogTree.builder("root")
            .node(new DialogNode("root", "alvidor.dialog.test_npc.root", List.of(
                    new DialogChoice("alvidor.dialog.test_npc.root.c1", "who"),
                    new DialogChoice("alvidor.dialog.test_npc.root.c2", "place"),
                    new DialogChoice("alvidor.dialog.test_npc.root.c3", null))))
            .node(new DialogNode("who", "alvidor.dialog.test_npc.who", List.of(
                    new DialogChoice("alvidor.dialog.test_npc.who.c1", "hub"),
                    new DialogChoice("alvidor.dialog.test_npc.who.c2", null))))
            .node(new DialogNode("place", "alvidor.dialog.test_npc.place", List.of(
                    new DialogChoice("alvidor.dialog.test_npc.place.c1", "skeletons"),
                    new DialogChoice("alvidor.dialog.test_npc.place.c2", null))))
            .node(new DialogNode("hub", "alvidor.dialog.test_npc.hub", List.of(
                    new DialogChoice("alvidor.dialog.holy.way.ok", null))))
            .node(new DialogNode("skeletons", "alvidor.dialog.test_npc.skeletons", List.of(
                    new DialogChoice("alvidor.dialog.test_npc.skeletons.c1", null))))
            .build();

    public DialogTestNpc(EntityType<? extends DialogTestNpc> type, Level level) {
        super(type, level);
    }

    /**
     * Registers goals without calling the parent's version, so none of its goals are added. Only
     * looking at players within 8 blocks at priority 2 and random looking at priority 9 remain.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(2, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.f_21345_.m_25352_(9, new RandomLookAroundGoal(this));
    }

    // never picks a target
    @Override
    protected void acquireTarget() {
    }

    /**
     * Only three attributes differ from the Monster defaults.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 40.0)
                .m_22268_(Attributes.f_22279_, 0.22)
                .m_22268_(Attributes.f_22277_, 16.0);
    }

    @Override
    public DialogTree getDialogTree() {
        return DIALOG;
    }

    @Override
    public String getDialogDisplayName() {
        // Uses the text of the custom name when one is set, otherwise a fixed name.
        return m_8077_() ? m_7770_().getString() : "Steel Hari";
    }
}
