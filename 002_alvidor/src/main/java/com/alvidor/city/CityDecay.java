package com.alvidor.city;

import com.alvidor.AlviDor;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.pvp.PvpConfig;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Запустение города: если ни лидер, ни члены его группы не заходили дольше
 *  {@link PvpConfig#cityAbandonDays()} реальных суток, город возвращается исходной фракции. */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CityDecay {

    private static final long DAY_MS = 86_400_000L;

    private CityDecay() {}

    /** Вход и выход отмечают присутствие игрока. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // Login stamps the time of arrival.
        touch(e.getEntity());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Logout also stamps the time, so the countdown starts from the moment the player left.
        touch(e.getEntity());
    }

    private static void touch(Player p) {
        if (p instanceof ServerPlayer sp) {
            HolderPresence.get(sp.m_284548_()).touch(sp.m_20148_(), System.currentTimeMillis());
        }
    }

    /** Ход: отмечает всех игроков онлайн и возвращает брошенные города. */
    public static void tick(MinecraftServer server) {
        int days = PvpConfig.cityAbandonDays();
        if (days <= 0) return;                          // запустение отключено
        ServerLevel ow = server.m_129783_();
        // Every online player is touched on each tick, so a group with anyone online never reaches
        // the limit.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            HolderPresence.get(ow).touch(p.m_20148_(), System.currentTimeMillis());
        }
        sweep(ow, System.currentTimeMillis(), days, k -> CityHoldings.cityByKey(ow, k));
    }

    /**
     * Находит города игроков, чья группа не появлялась дольше {@code days} суток, и передаёт их
     * исходной фракции.
     *
     * @return ключи возвращённых городов
     */
    public static List<String> sweep(ServerLevel ow, long now, int days,
                                     Function<String, CitySites.City> cityByKey) {
        HolderPresence pres  = HolderPresence.get(ow);
        PlayerFactionData pf = PlayerFactionData.get(ow);

        // Последнее появление считается по всей группе: лидер и все её члены.
        List<String> gone = new ArrayList<>();
        for (Map.Entry<String, CityOwnership.Holder> en : CityOwnership.get(ow).holdersSnapshot().entrySet()) {
            UUID leader = en.getValue().player();
            if (leader == null) continue;           // город не у игрока
            long last = 0L;
            List<UUID> crew = new ArrayList<>(pf.membersOf(leader));
            crew.add(leader);
            boolean anyKnown = false;
            for (UUID u : crew) {
                // Only members with a recorded visit count. An unknown member cannot pull the
                // last-seen time back to zero.
                if (pres.known(u)) { anyKnown = true; last = Math.max(last, pres.lastSeen(u, 0L)); }
            }
            // Никого из группы ещё не видели — отмечаем всех сейчас, отсчёт начнётся с этого момента.
            if (!anyKnown) { for (UUID u : crew) pres.touch(u, now); continue; }
            // The gap must be strictly longer than the limit. With days = 7 it must exceed
            // 604,800,000 ms. Because DAY_MS is a long, the product is a long and does not
            // overflow int.
            if (now - last > days * DAY_MS) gone.add(en.getKey());
        }

        List<String> returned = new ArrayList<>();
        // Keys are collected first and transferred only after the scan over owners is complete.
        for (String key : gone) {
            CitySites.City c = cityByKey.apply(key);
            // A key that no longer resolves to a city is skipped and stays with its player owner.
            if (c == null) continue;
            // The announcing overload is used, so the return is broadcast and recorded like any
            // other capture.
            CityCapture.transfer(ow, c, CityOwnership.Holder.of(c.faction()));
            returned.add(key);
            AlviDor.LOGGER.info("[CityDecay] {} брошен хозяином на {}+ реальных суток - возвращён {}",
                    c.name(), days, c.faction());
        }
        return returned;
    }
}
