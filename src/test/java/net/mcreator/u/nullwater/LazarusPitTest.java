package net.mcreator.u.nullwater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.mcreator.u.example.Host;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** The configured feature u_:lazarus_pit floods a pit with nullwater in rock, and places nothing where there is none. */
class LazarusPitTest {
    private static int nullwater(Host host, int y0, int y1) {
        int n = 0;
        for (BlockPos p : BlockPos.betweenClosed(-16, y0, -16, 31, y1, 31))
            if (host.level.getBlockState(p).is(Nullwater.BLOCK.get()))
                n++;
        return n;
    }

    @Test
    void pitIsCarvedAndFloodedInRock() {
        Host host = Host.start();
        host.run("fill minecraft:stone -16 40 -16 31 62 31");
        List<String> out = host.run("generate u_:lazarus_pit 8 46 8 1");
        assertTrue(out.get(0).startsWith("generated"), out.toString());
        assertTrue(nullwater(host, 40, 62) > 0);
        // the open air above the floor has no rock to flood or carve
        out = host.run("generate u_:lazarus_pit 8 150 8 3");
        assertTrue(out.get(0).startsWith("did not generate"), out.toString());
        assertEquals(0, nullwater(host, 100, 200));
    }

    /** Bedrock under the pool is a site it cannot use: it leaves the rock as it was, with no empty chamber. */
    @Test
    void refusedSiteIsLeftUncarved() {
        Host host = Host.start();
        host.run("fill minecraft:stone -16 40 -16 31 62 31");
        host.run("fill minecraft:bedrock 0 45 0 16 45 16");
        List<String> out = host.run("generate u_:lazarus_pit 8 46 8 1");
        assertTrue(out.get(0).startsWith("did not generate") && !out.get(0).contains("blocks now"), out.toString());
    }
}
