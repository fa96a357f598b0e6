package com.alvidor.territory;

import com.alvidor.alife.Column;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;

import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

/**
 * Заявления на вступление в город: бесхозный бодрый {@link BehaviorRole#WANDERER}
 * рядом с маяком с малым шансом сворачивается в NBT и кладётся в очередь
 * заявлений хозяина маяка, а сам моб убирается из мира.
 */
public final class BeaconApplicationDirector {

    /**
     * The pass over beacons is meant to run once every this many ticks.
     */
    public static final int TICK_INTERVAL = 100;

    /** Шанс подать заявление для одного подходящего моба за такт. */
    private static final float APPLY_CHANCE = 0.01f;

    /** Запас к радиусу маяка при поиске кандидатов. */
    private static final int RADIUS_BUFFER = 16;

    private BeaconApplicationDirector() {}

    public static void tick(ServerLevel level) {
        TerritoryData data = TerritoryData.get(level);
        if (data.all().isEmpty()) return;

        for (Map.Entry<UUID, TerritoryData.Beacon> e : data.all().entrySet()) {
            UUID owner = e.getKey();
            // очередь заявлений полна
            if (data.applicationsFor(owner).size() >= 5) continue;
            BlockPos beaconPos = e.getValue().pos();
            // The buffer lets wanderers just outside the beacon radius apply too.
            int r = Territories.beaconRadius(level, owner) + RADIUS_BUFFER;
            AABB box = new AABB(beaconPos).m_82377_(r, 24.0, r);
            for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class, box,
                    mm -> mm.m_6084_() && !mm.isDown() && mm.getOwnerUUID().isEmpty()
                            && !mm.isImprisoned() && !mm.standingInCage()
                            && mm.brain().role() == BehaviorRole.WANDERER)) {
                // The roll is per candidate. With ten candidates the chance that one applies in a
                // pass is 1 - 0.99^10, about 9.6%.
                if (level.f_46441_.m_188501_() >= APPLY_CHANCE) continue;
                apply(level, data, owner, m);
                // не больше одного заявления за такт на маяк
                break;
            }
        }
    }

    private static void apply(ServerLevel level, TerritoryData data, UUID owner, KenshiMobBase m) {
        // The name is read before the mob is folded, so the application and the chat message show
        // the same name.
        String name = m.m_7755_().getString();
        CompoundTag nbt = new CompoundTag();
        if (m.m_20159_()) m.m_8127_();       // слезть с транспорта перед сворачиванием
        // A patrol-group mob leaves its column first because it is about to be removed from the
        // world.
        if (m.isSimEphemeral() && m.brain().patrolGroupId() != 0L) {
            Column.detach(level, m);
        }
        // If saving fails or the tag has no "id", nothing is queued and the mob stays, though it
        // may already be dismounted and detached.
        if (!m.m_20223_(nbt) || !nbt.m_128441_("id")) return;

        TerritoryData.Application app = new TerritoryData.Application();
        app.id = UUID.randomUUID();
        app.name = name;
        app.foldedMob = nbt;
        app.appliedAt = level.m_46467_();
        if (!data.addApplication(owner, app)) return;

        // The mob is removed only after the queue accepted the application, so a rejection keeps
        // it in the world.
        m.m_146870_();
        ServerPlayer sp = level.m_7654_().m_6846_().m_11259_(owner);
        if (sp != null) {
            sp.m_213846_(Component.m_237110_("alvidor.msg.beacon.application_received", name)
                    .m_130940_(ChatFormatting.GOLD));
        }
    }
}
