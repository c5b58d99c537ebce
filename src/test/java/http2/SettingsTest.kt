package http2

import org.junit.Assert.assertEquals
import org.junit.Test

class SettingsTest {

    @Test
    fun mergeOverwritesOnlyTheIdsTheOtherHas() {
        val local = Settings().set(1, 4096).set(7, 100)
        val peer = Settings().set(7, 200).set(4, 10).set(12, 1)

        // A fresh Settings reports 65535 for initialWindowSize although nothing set it.
        assertEquals(65535, Settings().initialWindowSize)
        local.merge(peer)

        assertEquals(3, local.size())
        assertEquals(4096, local.headerTableSize)
        // The peer's 200 replaces local's 100 for id 7, and id 1 keeps 4096 because the peer never
        // set it.
        assertEquals(200, local.initialWindowSize)
        assertEquals(10, local.maxConcurrentStreams)
        // Nothing set the max frame size, so the passed default 16384 comes back.
        assertEquals(16384, local.getMaxFrameSize(16384))
    }
}
