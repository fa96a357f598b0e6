/*
 * Deploys a CatapultEntity of the stored tier: on use it builds the entity from the supplied type,
 * centres it on a block position taken from the context, spawns it, and shrinks the stack by one
 * unless m_43723_ is non-null with m_7500_ true.
 */
package com.alvidor.item;

import com.alvidor.entity.siege.CatapultEntity;
import com.alvidor.entity.siege.CatapultTier;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * Catapult item — right-click a block to deploy a {@link CatapultEntity} of its tier.
 */
public class CatapultItem extends Item {

    private final CatapultTier tier;
    private final Supplier<EntityType<CatapultEntity>> type;

    public CatapultItem(Properties props, CatapultTier tier, Supplier<EntityType<CatapultEntity>> type) {
        super(props);
        this.tier = tier;
        this.type = type;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        Level level = ctx.m_43725_();
        // When m_5776_ is true it returns SUCCESS early, so the spawn and the item use happen only
        // on the other side.
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        BlockPos pos = ctx.m_8083_().m_121945_(ctx.m_43719_());
        CatapultEntity cat = new CatapultEntity(type.get(), level, tier);
        // Adding 0.5 to x and z centres the entity in the block. For example, block (10, 64, -3)
        // gives (10.5, 64, -2.5).
        cat.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        if (ctx.m_43723_() != null) cat.m_146922_(ctx.m_43723_().m_146908_());
        level.m_7967_(cat);
        if (ctx.m_43723_() == null || !ctx.m_43723_().m_7500_()) ctx.m_43722_().m_41774_(1);
        return InteractionResult.CONSUME;
    }
}
