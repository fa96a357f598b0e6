/*
 * Crate items that each hold one Stock entry (a species and a price) and release that species as a
 * young, adopted animal. Using a crate on a block goes through release, which builds the entity on
 * the server next to the clicked face and runs its spawn-egg finalization. It then lets the before
 * hook age it, adds it to the level, and lets the after hook record the player as owner. Last, it
 * uses up the crate unless the player is in creative mode.
 */
package com.alvidor.animal;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * A crate holding one animal of a given species. Using it on a block releases a young animal there,
 * adopted by the player.
 */
public class AnimalCrateItem extends Item {
    /**
     * Each entry ties a species to a fixed price. itemId joins "animal_crate_" and the species id,
     * so each species gets its own crate id.
     */
    public enum Stock {
        GOAT(AnimalSpecies.GOAT, 300),
        GARRU(AnimalSpecies.GARRU, 900),
        BULL(AnimalSpecies.BULL, 1600),
        BONEDOG(AnimalSpecies.BONEDOG, 700),
        BEAK_THING(AnimalSpecies.BEAK_THING, 6000);

        public final AnimalSpecies species;
        public final int price;
        Stock(AnimalSpecies species, int price) {
            this.species = species;
            this.price = price;
        }
        public String itemId() {
            return "animal_crate_" + species.id;
        }
    }

    private final Stock stock;

    public AnimalCrateItem(Stock stock, Item.Properties p) {
        super(p.m_41487_(1));
        this.stock = stock;
    }

    public Stock stock() {
        return stock;
    }

    @Override
    public Component m_7626_(ItemStack s) {
        // One translation key serves every crate, with the species' entity name passed in as its
        // argument.
        return Component.m_237110_("item.alvidor.animal_crate", Component.m_237115_("entity.alvidor." + stock.species.id));
    }

    @Override
    public void m_7373_(ItemStack s, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.m_237115_("item.alvidor.animal_crate.tip").m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        // The before hook refuses the spawn unless the mob is a Kenshi animal with a keep record.
        // The after hook relies on that check, since it casts and calls keep().adopt with no
        // further check.
        return release(ctx, sl -> KenshiAnimals.type(stock.species).m_20615_(sl), (m, player) -> {
            if (m instanceof KenshiAnimalEntity a && a.keep() != null) {
                // A lifespan of 40 days gives 40 × 0.15 = 6 days of age. The after hook sets the
                // same age again once the animal is adopted.
                a.body().setAgeDays(stock.species.lifespan * 0.15); // young
                return true;
            }
            return false;
        }, (m, player) -> {
            KenshiAnimalEntity a = (KenshiAnimalEntity) m;
            a.keep().adopt(player.m_20148_(), player.m_36316_().getName());
            a.body().setAgeDays(stock.species.lifespan * 0.15);
        });
    }

    /**
     * The shared crate-release shape: build a mob at the clicked face, finalize it, let {@code before}
     * adjust it (return false to refuse the spawn), add it, then let {@code after} finish it off.
     */
    static <T extends Mob> InteractionResult release(UseOnContext ctx, java.util.function.Function<ServerLevel, T> make,
                                                     java.util.function.BiPredicate<T, Player> before,
                                                     java.util.function.BiConsumer<T, Player> after) {
        Player player = ctx.m_43723_();
        // On the client, or with no player, this returns SUCCESS without spawning anything or
        // using up the crate.
        if (!(ctx.m_43725_() instanceof ServerLevel sl) || player == null) {
            return InteractionResult.SUCCESS;
        }
        // The spawn block is the one next to the clicked face, so clicking the top of a block puts
        // the animal on top of it.
        BlockPos at = ctx.m_8083_().m_121945_(ctx.m_43719_());
        T m = make.apply(sl);
        if (m == null) return InteractionResult.FAIL;
        // The mob is centred in the block, and its yaw is the player's plus 180 degrees, so it
        // faces the player.
        m.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, player.m_146908_() + 180, 0);
        m.m_6518_(sl, sl.m_6436_(at), MobSpawnType.SPAWN_EGG, null, null);
        // A refusal returns FAIL before the mob is added, and the crate is kept.
        if (!before.test(m, player)) return InteractionResult.FAIL;
        sl.m_7967_(m);
        after.accept(m, player);
        if (!player.m_150110_().f_35937_) ctx.m_43722_().m_41774_(1);
        return InteractionResult.CONSUME;
    }
}
