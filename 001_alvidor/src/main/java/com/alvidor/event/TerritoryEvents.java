package com.alvidor.event;

import com.alvidor.block.StandardBlock;
import com.alvidor.block.machine.AbstractMachineBlock;
import com.alvidor.block.machine.MachineRegistry;
import com.alvidor.city.CityCapture;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolSim;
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
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Серверные guards территорий:
 *
 * <ul>
 *   <li>{@link BlockEvent.EntityPlaceEvent}: ставить блоки можно только там,
 *       где это разрешает {@link Territories#canModify} — кроме знамени
 *       захвата в городе, который можно захватить. Сундуки, бочки, станки,
 *       печи и верстаки на территории маяка регистрируются за его владельцем.</li>
 *   <li>{@link BlockEvent.BreakEvent}: снятие этих блоков с регистров.</li>
 *   <li>{@link PlayerInteractEvent.RightClickBlock}: выливать жидкость из ведра
 *       можно только там, где можно строить.</li>
 *   <li>{@link ExplosionEvent.Detonate}: взрывы не ломают блоки в защищённых зонах.</li>
 *   <li>{@link EntityMobGriefingEvent}: мобы не грейфят в защищённых зонах.</li>
 * </ul>
 *
 * <p>Игрок в creative обходит проверки установки и вёдер.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TerritoryEvents {

    private TerritoryEvents() {}

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.m_7500_()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        if (!Territories.canModify(level, player, event.getPos())) {
            // Знамя захвата разрешено в городе, который можно захватить.
            if (isClaimBanner(event.getPlacedBlock()) && cityIsUpForGrabs(level, event.getPos())) return;
            // Cancel first and then resync, so the client drops its locally placed block and its
            // inventory matches the server again.
            event.setCanceled(true);
            // Возвращаем клиенту серверное состояние блока и инвентаря.
            resync(player, level, event.getPos());
            // На знамени объясняем, кто и почему не пускает, вместо общего
            // сообщения о чужой территории.
            CitySites.City bannerCity = isClaimBanner(event.getPlacedBlock())
                    && player instanceof ServerPlayer
                    ? Territories.cityAt(level, event.getPos().m_123341_(),
                            event.getPos().m_123343_()) : null;
            if (bannerCity != null) {
                StandardBlock.explainRefusal(level, (ServerPlayer) player, bannerCity);
                return;
            }
            player.m_5661_(Component.m_237115_(
                    "alvidor.msg.territory.no_build")
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }

        // Сундуки и бочки на территории маяка регистрируем за его
        // владельцем; вне территории — пропускаем.
        if (event.getPlacedBlock().m_60734_() instanceof ChestBlock
                || event.getPlacedBlock().m_60734_() instanceof BarrelBlock) {
            UUID beaconOwner = Territories.beaconOwnerAt(level,
                    event.getPos().m_123341_(), event.getPos().m_123343_());
            if (beaconOwner != null) {
                TerritoryChestRegistry.get(level)
                        .register(beaconOwner, event.getPos());
            }
        }
        // Станки — в MachineRegistry за владельцем маяка.
        if (event.getPlacedBlock().m_60734_()
                instanceof AbstractMachineBlock) {
            UUID beaconOwner = Territories.beaconOwnerAt(level,
                    event.getPos().m_123341_(), event.getPos().m_123343_());
            if (beaconOwner != null) {
                MachineRegistry.get(level)
                        .register(beaconOwner, event.getPos());
            }
        }
        // Печи и верстаки — в FixedStationRegistry за владельцем маяка.
        if (level.m_7702_(event.getPos())
                        instanceof AbstractFurnaceBlockEntity
            || event.getPlacedBlock().m_60734_()
                        == Blocks.f_50091_) {
            UUID beaconOwner = Territories.beaconOwnerAt(level,
                    event.getPos().m_123341_(), event.getPos().m_123343_());
            if (beaconOwner != null) {
                FixedStationRegistry.get(level)
                        .register(beaconOwner, event.getPos());
            }
        }
    }

    @SubscribeEvent
    public static void onChestBreak(BlockEvent.BreakEvent event) {
        // Unregistering runs for every break in a ServerLevel, whoever breaks the block and
        // wherever it is.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Снять сундуки и станки с регистра на любом break — иначе
        // в регистрах остаются записи о несуществующих блоках.
        if (event.getState().m_60734_() instanceof ChestBlock
                || event.getState().m_60734_()
                        instanceof BarrelBlock) {
            TerritoryChestRegistry.get(level).unregister(event.getPos());
        }
        if (event.getState().m_60734_() instanceof AbstractMachineBlock) {
            MachineRegistry.get(level).unregister(event.getPos());
        }
        // This block entity check relies on the block still being present at pos while the event
        // runs.
        if (level.m_7702_(event.getPos())
                        instanceof AbstractFurnaceBlockEntity
            || event.getState().m_60734_()
                        == Blocks.f_50091_) {
            FixedStationRegistry.get(level).unregister(event.getPos());
        }
        // WorkGraph and StationClaims are notified for every broken block, not only for the
        // registered kinds.
        WorkGraph.get(level).onBlockRemoved(event.getPos());
        // Снять занятость рабочего места на этой позиции.
        StationClaims.releaseAt(event.getPos());
    }

    @SubscribeEvent
    public static void onBucketPour(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        if (player.m_7500_()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        ItemStack stack = event.getItemStack();
        if (!(stack.m_150930_(Items.f_42448_)
                || stack.m_150930_(Items.f_42447_)
                || stack.m_150930_(Items.f_151055_))) {
            return;
        }

        BlockPos hit = event.getPos();
        // A null face is treated as UP. Both the clicked block and its neighbour on that face must
        // be modifiable, since the fluid can end up in either.
        BlockPos into = hit.m_121945_(
                event.getFace() == null ? Direction.UP : event.getFace());
        if (!Territories.canModify(level, player, hit)
            || !Territories.canModify(level, player, into)) {
            event.setCanceled(true);
            player.m_5661_(Component.m_237115_(
                    "alvidor.msg.territory.no_fluids")
                    .m_130940_(ChatFormatting.RED), true);
        }
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        // Only the block list is filtered. The explosion still happens and its affected entities
        // are left untouched.
        event.getAffectedBlocks().removeIf(pos -> Territories.mobProtected(
                level, pos.m_123341_(), pos.m_123343_()));
    }

    /**
     * Запрет грейфа мобов в защищённых зонах. Игроки и Alvidor-мобы
     * не затрагиваются.
     */
    @SubscribeEvent
    public static void onMobGriefing(EntityMobGriefingEvent event) {
        Entity entity = event.getEntity();
        if (entity == null) return;
        if (entity instanceof Player) return;
        if (entity instanceof KenshiMobBase) return;
        // The check uses the mob's own column, not the blocks it would change, so a mob standing
        // just outside a zone is not denied.
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;

        if (Territories.mobProtected(level, entity.m_146903_(), entity.m_146907_())) {
            // Outside protected zones the result is left unchanged, so the usual mob griefing
            // rules decide.
            event.setResult(Event.Result.DENY);
        }
    }

    /** Блок — знамя захвата ({@link StandardBlock}). */
    private static boolean isClaimBanner(BlockState state) {
        return state.m_60734_() instanceof StandardBlock;
    }

    private static boolean cityIsUpForGrabs(ServerLevel level, BlockPos pos) {
        CitySites.City city = Territories.cityAt(level, pos.m_123341_(), pos.m_123343_());
        // A position outside any city never allows the banner.
        if (city == null) return false;
        // Город можно захватить, если он сейчас уязвим или остался без защиты.
        long now = level.m_46467_();
        // Either condition is enough: a non-null vulnerability at the current tick, or CityCapture
        // reporting the city undefended.
        return CityOwnership.get(level)
                .vulnerabilityOf(PatrolSim.key(city), now) != null
                || CityCapture.undefended(level, city);
    }

    /** Явный ресинк клиента после отмены установки: блок + инвентарь. */
    private static void resync(Player p, ServerLevel level, BlockPos pos) {
        // Players that are not a ServerPlayer get no resync.
        if (!(p instanceof ServerPlayer sp)) return;
        sp.f_8906_.m_9829_(new ClientboundBlockUpdatePacket(
                level, pos));
        sp.f_36095_.m_150429_();
    }
}
