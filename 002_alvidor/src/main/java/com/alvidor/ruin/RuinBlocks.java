/*
 * Registers two ruin blocks, the phantom and the debris, plus one block-entity type for each, on
 * the block and block-entity registers shared with the rest of the mod. Each entry is a supplier,
 * so its object is built only when the register runs it. The block-entity suppliers call
 * PHANTOM.get() and DEBRIS.get(), so they need those blocks to be registered already.
 * Ruin.placePhantom sets PHANTOM and then looks for a PhantomBlockEntity at the same spot, which
 * only appears because PHANTOM_BE binds that entity type to the phantom block.
 */
package com.alvidor.ruin;

import com.alvidor.block.KenshiBlockEntities;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.worldgen.SrgSafeVanilla;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.registries.RegistryObject;

/**
 * Ruin block and block-entity registration on the shared block and block-entity registers.
 */
public final class RuinBlocks {
    /**
     * Only static registry entries live here, so instances are never needed.
     */
    private RuinBlocks() {
    }

    /**
     * The empty body still matters: calling it loads and initializes this class, which runs the
     * static register calls below. Without some reference to the class, those entries would never
     * be added to the registers.
     */
    public static void init() {
    }

    /** Phantom: unbreakable, no collision, no loot, blocks pistons; nothing spawns on it. */
    public static final RegistryObject<PhantomBlock> PHANTOM = KenshiBlocks.BLOCKS.register("ruin_phantom", () ->
            new PhantomBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283808_)
                    .m_60910_()
                    .m_60955_()
                    .m_222994_()
                    .m_60913_(-1.0F, 3600000.0F)
                    .m_278166_(PushReaction.BLOCK)
                    .m_60922_((s, l, p, e) -> false)
                    .m_60924_((s, l, p) -> false)
                    .m_60960_((s, l, p) -> false)
                    .m_60971_((s, l, p) -> false)
                    .m_60918_(SoundType.f_56744_)));

    /** Debris: rubble left by wrecked blocks; no loot, destroyed by pistons. */
    public static final RegistryObject<DebrisBlock> DEBRIS = KenshiBlocks.BLOCKS.register("ruin_debris", () ->
            new DebrisBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283947_)
                    .m_60955_()
                    .m_222994_()
                    .m_60966_()
                    .m_60956_(0.6F)
                    .m_278166_(PushReaction.DESTROY)
                    .m_60924_((s, l, p) -> false)
                    .m_60960_((s, l, p) -> false)
                    .m_60971_((s, l, p) -> false)
                    .m_60918_(SoundType.f_56739_)));

    /** Phantom block entity, holding the original state. */
    public static final RegistryObject<net.minecraft.world.level.block.entity.BlockEntityType<PhantomBlockEntity>> PHANTOM_BE =
            KenshiBlockEntities.BLOCK_ENTITIES.register("ruin_phantom", () ->
                    SrgSafeVanilla.blockEntityTypeBuilderBuild(
                            SrgSafeVanilla.blockEntityTypeBuilderOf(PhantomBlockEntity::new, PHANTOM.get())));

    /** Debris block entity. */
    public static final RegistryObject<net.minecraft.world.level.block.entity.BlockEntityType<DebrisBlockEntity>> DEBRIS_BE =
            KenshiBlockEntities.BLOCK_ENTITIES.register("ruin_debris", () ->
                    SrgSafeVanilla.blockEntityTypeBuilderBuild(
                            SrgSafeVanilla.blockEntityTypeBuilderOf(DebrisBlockEntity::new, DEBRIS.get())));
}
