package com.alvidor.event;

import com.alvidor.block.turret.TurretBlock;
import com.alvidor.territory.SiegeDamageData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Рукопашная по турели: ЛКМ игрока по {@link TurretBlock} наносит осадный урон через
 * {@link SiegeDamageData#hit}, не чаще одного удара в {@link #HIT_EVERY} тиков на игрока.
 * Ванильное ломание блока отменяется; в креативе турель снимается сразу.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TurretMeleeHandler {

    private TurretMeleeHandler() {}

    /** Минимальный интервал между ударами одного игрока, в тиках. */
    private static final int HIT_EVERY = 8;

    /** UUID игрока → серверный тик его последнего засчитанного удара. */
    private static final Map<UUID, Long> LAST_HIT = new HashMap<>();

    /**
     * Entries are never removed per player; only this full clear empties the map.
     */
    public static void clearAll() {
        LAST_HIT.clear();
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        Player player = event.getEntity();
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        BlockPos pos = event.getPos();
        // Only turret blocks are handled; every other left-click passes through untouched.
        if (!(level.m_8055_(pos).m_60734_() instanceof TurretBlock)) return;

        if (player.m_7500_()) {
            // Креатив: мгновенный снос без накопления урона.
            level.m_46953_(pos, false, player);
            event.setCanceled(true);
            return;
        }
        long now = level.m_46467_();
        Long last = LAST_HIT.get(player.m_20148_());
        // With HIT_EVERY 8, a hit at tick 100 blocks clicks through tick 107; tick 108 counts
        // again.
        if (last != null && now - last < HIT_EVERY) {
            // Интервал ещё не вышел — удар не засчитывается.
            event.setCanceled(true);
            return;
        }
        // The time is stored before damage, so every counted hit starts a new interval whether or
        // not the turret breaks.
        LAST_HIT.put(player.m_20148_(), now);
        ItemStack weapon = player.m_21205_();
        boolean broke = SiegeDamageData.get(level)
                .hit(level, pos, SiegeDamageData.turretMeleeDamage(weapon), player);
        player.m_6674_(InteractionHand.MAIN_HAND);
        if (!broke) {
            // Турель устояла — звук удара.
            level.m_5594_(null, pos, SoundEvents.f_11668_, SoundSource.BLOCKS, 0.3f, 1.6f);
        }
        // Always cancelled so vanilla block breaking never runs alongside siege damage.
        event.setCanceled(true);
    }
}
