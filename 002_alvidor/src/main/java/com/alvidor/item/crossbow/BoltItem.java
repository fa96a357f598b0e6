/*
 * Creates the HandBoltEntity fired for this bolt and adds an armour-piercing line to its tooltip.
 * If the shooter holds a KenshiCrossbowItem in either hand (main hand first), the bolt is stamped
 * with that crossbow's stats, the shooter's precision-shooting skill and the AIMED flag, which
 * KenshiCrossbowItem.fire sets only around its firing call.
 */
package com.alvidor.item.crossbow;

import com.alvidor.combat.BodyRules;
import com.alvidor.entity.projectile.HandBoltEntity;
import com.alvidor.skills.KenshiSkill;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** A bolt — an {@link ArrowItem}, so the crossbow's ammo plumbing and the stock
 *  charged-projectile NBT just work. */
public class BoltItem extends ArrowItem {

    public final BoltKind kind;
    public final boolean armourPiercing;

    /** Extra armour penetration granted by armour-piercing heads (60%). */
    public static final float ARMOUR_PEN = 0.60f;

    public BoltItem(BoltKind kind, boolean armourPiercing, Item.Properties props) {
        super(props);
        this.kind = kind;
        this.armourPiercing = armourPiercing;
    }

    @Override
    public AbstractArrow m_6394_(Level level, ItemStack stack, LivingEntity shooter) {
        HandBoltEntity bolt = new HandBoltEntity(level, shooter, kind);
        bolt.setArmourPiercing(this.armourPiercing);
        // stamp the bolt with the held crossbow and the shooter's precision skill
        if (KenshiCrossbowItem.held(shooter).m_41720_()
                instanceof KenshiCrossbowItem xb) {
            // With no Kenshi crossbow in hand, this is skipped and the bolt keeps only its kind
            // and armour-piercing flag.
            bolt.prepare(xb.bow,
                    BodyRules.skill(shooter, KenshiSkill.PRECISION_SHOOTING),
                    KenshiCrossbowItem.AIMED.get());
        }
        return bolt;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tip, TooltipFlag flag) {
        if (this.armourPiercing) {
            // (1 + 0.60) * 100 - 100 rounds to 60, so the tooltip is given the number 60.
            tip.add(Component.m_237110_("alvidor.bolt.armour_pen",
                    Math.round((1f + ARMOUR_PEN) * 100f - 100f))
                    .m_130940_(ChatFormatting.GOLD));
        }
    }

    @Override
    public boolean isInfinite(ItemStack stack, ItemStack bow, Player player) {
        // Returns false for every bow and player, so this bolt is never treated as infinite ammo.
        return false;
    }
}
