/*
 * Item that places a KenshiBoat, or a KenshiChestBoat when its chest flag is set, of its wood kind
 * at the block the player's ray hits. Placement stops early in three cases: the ray misses every
 * block, a nearby entity's box holds the player's point, or the level rejects the new entity's
 * box. The entity is added and the stack shrunk only where m_5776_ is false.
 */
package com.alvidor.wood;

import java.util.List;

import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class KenshiBoatItem extends Item {
    private final KWood wood;
    private final boolean chest;

    public KenshiBoatItem(KWood wood, boolean chest, Properties props) {
        super(props);
        this.wood = wood;
        this.chest = chest;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        HitResult hit = m_41435_(level, player, ClipContext.Fluid.ANY);
        // Any hit type other than BLOCK returns the stack unchanged.
        if (hit.m_6662_() != HitResult.Type.BLOCK) return InteractionResultHolder.m_19098_(stack);
        Vec3 view = player.m_20252_(1.0F);
        // The search box is the player's box stretched five blocks along the view vector and then
        // grown by one on every side; entities must pass both selector tests.
        List<Entity> near = level.m_6249_(player,
                player.m_20191_().m_82369_(view.m_82490_(5.0D)).m_82400_(1.0D),
                EntitySelector.f_20408_.and(Entity::m_6087_));
        // If the grown box of any such entity contains the point that m_146892_ returns for the
        // player, no boat is placed.
        for (Entity e : near) {
            if (e.m_20191_().m_82400_((double)e.m_6143_()).m_82390_(player.m_146892_()))
                return InteractionResultHolder.m_19098_(stack);
        }
        Vec3 at = hit.m_82450_();
        Entity entity = chest
                ? new KenshiChestBoat(level, at.f_82479_, at.f_82480_, at.f_82481_, wood)
                : new KenshiBoat(level, at.f_82479_, at.f_82480_, at.f_82481_, wood);
        entity.m_146922_(player.m_146908_());
        // A rejected box returns the other result holder, and nothing is added or consumed.
        if (!level.m_45756_(entity, entity.m_20191_())) return InteractionResultHolder.m_19100_(stack);
        if (!level.m_5776_()) {
            level.m_7967_(entity);
            level.m_220400_(player, GameEvent.f_157810_, at);
            // One item is taken unless the player's f_35937_ ability flag is set.
            if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        }
        // The stat is awarded on both sides, outside the side check.
        player.m_36246_(Stats.f_12982_.m_12902_(this));
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }
}
