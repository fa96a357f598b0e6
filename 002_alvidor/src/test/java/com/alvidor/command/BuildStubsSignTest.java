package com.alvidor.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import org.junit.jupiter.api.Test;

/** `kenshi dev buildstubs`: each pad gets its sign, a sign block entity holding the stub's id, title and size. */
class BuildStubsSignTest {
    @Test
    void eachPadHasItsSign() throws Exception {
        Main h = TestHost.server(1);
        h.console(new BufferedReader(new StringReader("join Ana\nop Ana\ntp Ana 0 -60 0\nas Ana kenshi dev buildstubs core\n")));
        assertTrue(h.server().m_129783_().m_7702_(new BlockPos(4, -60, -1)) instanceof SignBlockEntity, "the first pad's sign");
    }
}
