/*
 * Enforces territory rules with Forge handlers. Non-creative players may place blocks or pour
 * fluids only where Territories.canModify allows, and mobs other than KenshiMobBase are denied
 * griefing in protected columns. Allowed placements of chests, barrels, machines, furnaces and the
 * workbench on beacon land go into the beacon owner's registries. Any break removes them again by
 * position and also notifies WorkGraph and StationClaims. A refused placement is cancelled and the
 * client resynced, except a claim banner in a city that can currently be taken.
 */
package com.alvidor.event;

import com.alvidor.alife.Settlement;
import com.alvidor.block.StandardBlock;
import com.alvidor.block.machine.AbstractMachineBlock;
import com.alvidor.block.machine.MachineRegistry;
import com.alvidor.city.CityCapture;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.territory.FixedStationRegistry;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryChestRegistry;
import com.alvidor.work.StationClaims;
import com.alvidor.work.WorkGraph;
import com.alvidor.worldgen.city.CitySites;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Правила территорий: кто может ставить блоки и лить жидкости, где мобам запрещено
 * грифить, а также учёт сундуков, машин и станций, поставленных на земле маяка.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TerritoryEvents {

    private TerritoryEvents() {
    }

    /**
     * The order of checks matters: an allowed placement registers its block and returns before the
     * banner test, a banner in a capturable city passes untouched, and anything else is cancelled.
     */
    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof Player p) || p.m_7500_()) return;
        if (!(event.getLevel() instanceof ServerLevel sl)) return;
        // The block tests below are independent, and each one looks up the beacon owner at the
        // position's X and Z; where no beacon owns the column, nothing is registered.
        if (Territories.canModify(sl, p, event.getPos())) {
            // Сундук / бочка на земле маяка — регистрируем за владельцем маяка.
            if (event.getPlacedBlock().m_60734_() instanceof ChestBlock
                    || event.getPlacedBlock().m_60734_() instanceof BarrelBlock) {
                UUID beaconOwner = Territories.beaconOwnerAt(sl, event.getPos().m_123341_(), event.getPos().m_123343_());
                if (beaconOwner != null) {
                    TerritoryChestRegistry.get(sl).register(beaconOwner, event.getPos());
                }
            }
            // Машины на земле маяка — в реестр машин владельца.
            if (event.getPlacedBlock().m_60734_() instanceof AbstractMachineBlock) {
                UUID beaconOwner = Territories.beaconOwnerAt(sl, event.getPos().m_123341_(), event.getPos().m_123343_());
                if (beaconOwner != null) {
                    MachineRegistry.get(sl).register(beaconOwner, event.getPos());
                }
            }
            // Печи (по block-entity) и верстак — фиксированные станции владельца маяка.
            if (sl.m_7702_(event.getPos()) instanceof AbstractFurnaceBlockEntity
                    || event.getPlacedBlock().m_60734_() == Blocks.f_50091_) {
                UUID beaconOwner = Territories.beaconOwnerAt(sl, event.getPos().m_123341_(), event.getPos().m_123343_());
                if (beaconOwner != null) {
                    FixedStationRegistry.get(sl).register(beaconOwner, event.getPos());
                }
            }
            return;
        }
        // Знамя захвата можно ставить в городе, который сейчас можно взять.
        if (isClaimBanner(event.getPlacedBlock()) && cityIsUpForGrabs(sl, event.getPos())) {
            // A banner reaches this point only where canModify refused the player, and it is let
            // through without any registration.
            return;
        }
        event.setCanceled(true);
        resync(p, sl, event.getPos());
        // Only a refused claim banner from a server player inside a city gets StandardBlock's
        // explanation; every other refusal falls through to the generic no_build message.
        CitySites.City bannerCity = isClaimBanner(event.getPlacedBlock()) && p instanceof ServerPlayer
                ? Territories.cityAt(sl, event.getPos().m_123341_(), event.getPos().m_123343_()) : null;
        if (bannerCity != null) {
            StandardBlock.explainRefusal(sl, (ServerPlayer) p, bannerCity);
            return;
        }
        p.m_5661_(Component.m_237115_("alvidor.msg.territory.no_build").m_130940_(ChatFormatting.RED), true);
    }

    /**
     * Runs for every broken block. The registry removals are chosen by block type and keyed by
     * position alone, while WorkGraph and StationClaims are notified for any block.
     */
    @SubscribeEvent
    public static void onChestBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel sl)) return;
        if (event.getState().m_60734_() instanceof ChestBlock
                || event.getState().m_60734_() instanceof BarrelBlock) {
            TerritoryChestRegistry.get(sl).unregister(event.getPos());
        }
        // Снесли машину — убираем её из реестра.
        if (event.getState().m_60734_() instanceof AbstractMachineBlock) {
            MachineRegistry.get(sl).unregister(event.getPos());
        }
        // Фиксированная станция — тот же признак, что при установке.
        if (sl.m_7702_(event.getPos()) instanceof AbstractFurnaceBlockEntity
                || event.getState().m_60734_() == Blocks.f_50091_) {
            // Uses the same test as onPlace, so a station registered at placement is found again
            // here.
            FixedStationRegistry.get(sl).unregister(event.getPos());
        }
        WorkGraph.get(sl).onBlockRemoved(event.getPos());
        // Место станции освобождается сразу.
        StationClaims.releaseAt(event.getPos());
    }

    @SubscribeEvent
    public static void onBucketPour(PlayerInteractEvent.RightClickBlock event) {
        Player p = event.getEntity();
        if (p.m_7500_()) return;
        if (!(event.getLevel() instanceof ServerLevel sl)) return;
        ItemStack stack = event.getItemStack();
        // Only these three fluid items are policed; any other right-click passes through.
        if (!stack.m_150930_(Items.f_42448_)
                && !stack.m_150930_(Items.f_42447_)
                && !stack.m_150930_(Items.f_151055_)) {
            return;
        }
        // Проверяем и блок, по которому кликнули, и соседний, куда польётся жидкость.
        BlockPos hit = event.getPos();
        // With no clicked face, UP is used, so a click on a block at y=64 also checks the block at
        // y=65.
        BlockPos into = hit.m_121945_(
                event.getFace() == null ? Direction.UP : event.getFace());
        // If either side fails, the pour is cancelled, so fluid cannot be placed across a
        // territory border in either direction.
        if (!Territories.canModify(sl, p, hit) || !Territories.canModify(sl, p, into)) {
            event.setCanceled(true);
            p.m_5661_(Component.m_237115_("alvidor.msg.territory.no_fluids")
                    .m_130940_(ChatFormatting.RED), true);
        }
    }

    @SubscribeEvent
    public static void onMobGriefing(EntityMobGriefingEvent event) {
        Entity e = event.getEntity();
        if (e == null || e instanceof Player) return;
        // Свои NPC-мобы этим правилом не ограничиваются.
        if (e instanceof KenshiMobBase) return;
        if (!(e.m_9236_() instanceof ServerLevel sl)) return;
        // Protection is decided by the mob's own block X and Z, not by the block it would change;
        // DENY vetoes the griefing, and otherwise the default result stands.
        if (Territories.mobProtected(sl, e.m_146903_(), e.m_146907_())) {
            event.setResult(Event.Result.DENY);
        }
    }

    private static boolean isClaimBanner(BlockState state) {
        return state.m_60734_() instanceof StandardBlock;
    }

    /** Город уязвим для захвата или не защищён. */
    private static boolean cityIsUpForGrabs(ServerLevel sl, BlockPos pos) {
        // Outside any city this is false. Inside one, it is true when a vulnerability is reported
        // for the settlement key at the current game time, or when CityCapture finds the city
        // undefended.
        CitySites.City city = Territories.cityAt(sl, pos.m_123341_(), pos.m_123343_());
        if (city == null) return false;
        return CityOwnership.get(sl).vulnerabilityOf(Settlement.key(city), sl.m_46467_()) != null
                || CityCapture.undefended(sl, city);
    }

    /** Возвращает клиенту настоящий блок и инвентарь после отменённой установки. */
    private static void resync(Player p, ServerLevel sl, BlockPos pos) {
        if (p instanceof ServerPlayer sp) {
            // The packet carries the level's current state at pos, which undoes the block the
            // client predicted.
            sp.f_8906_.m_9829_(new ClientboundBlockUpdatePacket(sl, pos));
            // Resending the inventory restores the item the client may already have taken from the
            // stack.
            sp.f_36095_.m_150429_();
        }
    }
}
