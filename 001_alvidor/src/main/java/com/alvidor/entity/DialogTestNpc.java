/*
 * Implements a dialog-only NPC on the skeleton entity that never picks a target, only looks
 * around, and serves one shared static dialog tree. The tree starts at "root" and branches to
 * "who" or "place", which continue to "hub" and "skeletons". Choices with a null second argument
 * carry no follow-up node id. The display name falls back to a fixed string unless the entity has
 * a custom name.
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
 * Test-only dialog subject: a friendly, non-combat variant of the skeleton
 * visual named "Steel Hari" unless renamed. {@link #acquireTarget()} does
 * nothing and only look goals are registered. Talked to via
 * {@link IDialogable}.
 */
public class DialogTestNpc extends SkeletonKenshiEntity implements IDialogable {

  /**
   * One tree instance is shared by every NPC of this class; node ids given as second arguments
   * must match ids declared in this builder.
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
          new DialogChoice("alvidor.dialog.holy.way.c1", null))))
      .node(new DialogNode("skeletons", "alvidor.dialog.test_npc.skeletons", List.of(
          new DialogChoice("alvidor.dialog.test_npc.skeletons.c1", null))))
      .build();

  public DialogTestNpc(EntityType<? extends DialogTestNpc> type, Level level) { super(type, level); }

  /**
   * Without a super call, only these two look goals are registered and none of the superclass's
   * goals are added.
   */
  @Override
  protected void m_8099_() {
    this.f_21345_.m_25352_(2, new LookAtPlayerGoal(this, Player.class, 8.0F));
    this.f_21345_.m_25352_(9, new RandomLookAroundGoal(this));
  }

  @Override
  protected void acquireTarget() { /* friendly: never acquires a target */ }

  public static AttributeSupplier.Builder createAttributes() {
    return Monster.m_33035_().m_22268_(Attributes.f_22276_, 40.0D)
        .m_22268_(Attributes.f_22279_, 0.154D).m_22268_(Attributes.f_22277_, 16.0D);
  }

  @Override public DialogTree getDialogTree() { return DIALOG; }

  @Override
  public String getDialogDisplayName() {
    // With m_8077_ true, the text of m_7770_() is shown; otherwise the name is "Steel Hari".
    return this.m_8077_() ? this.m_7770_().getString() : "Steel Hari";
  }
}
