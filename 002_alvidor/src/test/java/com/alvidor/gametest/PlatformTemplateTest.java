/*
 * Checks that the template named by the game tests of two holder classes is a flat 9 by 9 floor.
 * Each test's path is built from its holder's namespace and its template value. All of these paths
 * must be the same one before the .nbt file under /data is read and its size and block positions
 * are compared.
 */
package com.alvidor.gametest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraftforge.gametest.GameTestHolder;

import org.junit.jupiter.api.Test;

/** Game tests: the template the tests name ships in their namespace as the 9 by 9 floor (x and z 0..8) they build on. */
class PlatformTemplateTest {

    @Test
    void theNamedTemplateIsTheFloorTheTestsStandOn() throws Exception {
        Set<String> named = new HashSet<>();
        for (Class<?> c : new Class<?>[] {LawBaseGameTest.class, WorkGraphGameTest.class})
            Arrays.stream(c.getDeclaredMethods()).map(m -> m.getAnnotation(GameTest.class)).filter(a -> a != null)
                    .forEach(a -> named.add(c.getAnnotation(GameTestHolder.class).value() + "/structures/" + a.m_177046_()));
        // Every test in both classes must name this single template.
        assertEquals(Set.of("alvidor/structures/gametest_platform"), named);

        InputStream in = PlatformTemplateTest.class.getResourceAsStream("/data/" + named.iterator().next() + ".nbt");
        assertNotNull(in);
        // Structure files are gzip-compressed NBT, so the stream is unzipped before it is parsed.
        CompoundTag template = NbtIo.read(new DataInputStream(new GZIPInputStream(in)));
        assertEquals("[9,1,9]", template.m_128423_("size").toString());
        // 10 is the NBT type id of compound tags; each block entry is one compound.
        ListTag blocks = template.m_128437_("blocks", 10);
        Set<String> floor = new HashSet<>();
        for (int i = 0; i < blocks.size(); i++) floor.add(blocks.m_128728_(i).m_128423_("pos").toString());
        // 81 distinct positions, together with the 81 checks below, mean the floor is exactly the
        // cells x and z 0..8 at y 0 and nothing more.
        assertEquals(81, floor.size());
        for (int x = 0; x < 9; x++) for (int z = 0; z < 9; z++) assertTrue(floor.contains("[" + x + ",0," + z + "]"));
    }
}
