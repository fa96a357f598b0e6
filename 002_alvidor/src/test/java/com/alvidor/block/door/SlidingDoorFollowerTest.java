package com.alvidor.block.door;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Ana's followers open a shut, unlocked sliding door in the only gap of a wall on their way to her; it shuts behind them, also behind one that lingered in the doorway. */
class SlidingDoorFollowerTest {

    static Main h;

    @BeforeAll
    static void start() throws Exception {
        h = TestHost.server(1);
    }

    @Test
    void followersOpenAShutSlidingDoor() throws Exception {
        h.consoleLine("join Ana");
        h.consoleLine("op Ana");
        for (int i = 0; i < 9; i += 3) {
            through(h, 40 * i, "alvidor:kenshi_door_3x2", -1, 1);
            through(h, 40 * i + 40, "alvidor:kenshi_door", 0, 0);
            through(h, 40 * i + 80, "alvidor:kenshi_barn_door", 0, 1);
        }
    }

    /** A mob that opened a door and lingers in the doorway past its close timer still shuts the door once it has gone on. */
    @Test
    void aDoorOpenerThatLingersShutsTheDoorWhenItGoesOn() throws Exception {
        ServerLevel level = h.server().m_129783_();
        for (String line : List.of("join Bea", "op Bea", "/fill -208 -65 -4 -192 -65 24 minecraft:stone", "/fill -208 -64 12 -192 -62 12 minecraft:stone",
                "/fill -200 -64 12 -200 -63 12 minecraft:air", "give Bea alvidor:kenshi_door", "tp Bea -200 -64 10", "use Bea -200 -65 12", "tp Bea -199.5 -64 22.5")) h.consoleLine(line);
        KenshiMobBase mob = KenshiEntities.HUMAN.get().m_20615_(level);
        mob.m_6034_(-199.5, -64, 8.5);
        level.m_7967_(mob);
        mob.f_21345_.m_262460_(g -> true);                                    // only the test moves it; its locomotion works the door
        BlockPos door = new BlockPos(-200, -64, 12);
        java.util.function.BooleanSupplier open = () -> level.m_8055_(door).m_61138_(BlockStateProperties.f_61446_) && level.m_8055_(door).m_61143_(BlockStateProperties.f_61446_);
        for (int t = 0; t < 300 && !open.getAsBoolean(); t++) {
            if (mob.m_21573_().m_26571_()) mob.m_21573_().m_26519_(-199.5, -64, 16.5, 1.0);
            h.tick();
            Thread.sleep(50);                                                   // paths are searched on a worker thread
        }
        assertTrue(open.getAsBoolean(), "the mob opened the door");
        mob.m_21573_().m_26573_();
        mob.m_6034_(-199.5, -64, 11.5);                                            // it waits in the doorway past the close timer
        for (int t = 0; t < 100; t++) h.tick();
        mob.m_6034_(-199.5, -64, 18.5);                                         // then goes on
        for (int t = 0; t < 40; t++) h.tick();
        mob.m_146870_();
        assertTrue(!open.getAsBoolean(), "the door shut behind it");
    }

    /** A wall at z 12 whose only gap (x + from to x + to) holds the shut door; the squad south of it, Ana north. */
    private static void through(Main h, int x, String door, int from, int to) throws Exception {
        ServerLevel level = h.server().m_129783_();
        for (String line : List.of("/fill " + (x - 8) + " -65 -4 " + (x + 8) + " -65 24 minecraft:stone", "/fill " + (x - 8) + " -64 12 " + (x + 8) + " -62 12 minecraft:stone",
                "/fill " + (x + from) + " -64 12 " + (x + to) + " -63 12 minecraft:air", "give Ana " + door, "tp Ana " + x + " -64 10", "use Ana " + (x + from) + " -65 12",
                "tp Ana " + x + ".5 -64 8.5", "as Ana kenshi spawn squad 2", "tp Ana " + x + ".5 -64 17.5")) h.consoleLine(line);
        List<KenshiMobBase> squad = level.m_45976_(KenshiMobBase.class, null);
        boolean opened = false, reached = false, shut = false;
        for (int t = 0; t < 300 && !(reached && shut); t++) {
            h.tick();
            Thread.sleep(50);                                                   // a server's pace: their paths are searched on a worker thread
            BlockState st = level.m_8055_(new BlockPos(x, -64, 12));
            shut = !(st.m_61138_(BlockStateProperties.f_61446_) && st.m_61143_(BlockStateProperties.f_61446_));
            opened |= !shut;
            reached = squad.stream().allMatch(m -> m.m_20189_() > 13);
        }
        assertTrue(squad.size() == 2 && reached && opened && shut, door + " opened " + opened + ", shut " + shut + ", followers at " + squad.stream().map(m -> m.m_20182_().toString()).toList());
        squad.forEach(m -> m.m_146870_());
    }
}
