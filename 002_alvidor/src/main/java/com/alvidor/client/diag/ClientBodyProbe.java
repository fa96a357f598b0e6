package com.alvidor.client.diag;

import com.alvidor.client.anim.KenshiAnimEngine;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/**
 * Клиентская часть сличения тела: как клиент видит сущность (позиция, посадка, скорость, бокс,
 * анимация) и есть ли у него серверное сиденье.
 */
public final class ClientBodyProbe {

    private ClientBodyProbe() {
    }

    /**
     * @param id            id сущности на клиенте
     * @param serverVehicle id сиденья по данным сервера; меньше 0 - сиденья нет
     * @return строка с клиентским состоянием тела
     */
    public static String describe(int id, int serverVehicle) {
        // Before a world is loaded the level is null, and the probe reports that there is no
        // entity.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        Entity e = level == null ? null : level.m_6815_(id);
        if (e == null) {
            return "клиент: сущности нет";
        }
        // Entities that are not LivingEntity get "-" for animation.
        String anim = e instanceof LivingEntity le ? KenshiAnimEngine.debugState(le) : "-";
        // Есть ли у клиента то сиденье, на котором сущность сидит по данным сервера.
        Entity sv = serverVehicle < 0 ? null : level.m_6815_(serverVehicle);
        // A negative serverVehicle adds nothing. Otherwise the line says whether the client knows
        // an entity with that id, and if so gives its type, position and rider count.
        String seat = serverVehicle < 0 ? "" : sv == null
                ? ", серверного сиденья у клиента НЕТ"
                : String.format(Locale.ROOT, ", серверное сиденье у клиента есть (%s у %.1f,%.1f,%.1f, седоков %d)",
                EntityType.m_20613_(sv.m_6095_()), sv.m_20185_(), sv.m_20186_(), sv.m_20189_(), sv.m_20197_().size());
        // The three %s after the rider flag are the vehicle name and id when riding, then the
        // server seat part.
        return String.format(Locale.ROOT,
                "клиент: ноги %.2f (x %.2f z %.2f), на земле %s, седок %s%s%s, скорость %.3f/%.3f/%.3f, бокс %.1f×%.1f, анимация: %s",
                e.m_20186_(), e.m_20185_(), e.m_20189_(), e.m_20096_(), e.m_20159_(),
                e.m_20202_() == null ? "" : " (" + e.m_20202_().m_7755_().getString()
                        + " #" + e.m_20202_().m_19879_() + ")", seat,
                e.m_20184_().f_82479_, e.m_20184_().f_82480_, e.m_20184_().f_82481_,
                e.m_20205_(), e.m_20206_(), anim);
    }
}
