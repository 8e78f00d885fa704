/*
 * One process-wide set of stopped session ids decides, per session, whether work runs Live or
 * Local. markStopped adds an id and setPrinoniaId removes it, so setting an id again after a stop
 * sends its work back to Live.
 */
package com.prinonia.plugin.live

import app.session.PrinoniaId
import java.util.concurrent.ConcurrentHashMap

/**
 * Where the engine of a session runs. A session is served by the live engine until it is marked
 * stopped; work that still comes for it afterwards ends locally.
 */
class EngineMode private constructor() {
    enum class EngineLocation { Live, Local }

    /**
     * A concurrent key set, so marks and lookups from different threads need no lock.
     */
    private val stoppedPrinoniaIds = ConcurrentHashMap.newKeySet<PrinoniaId>()

    fun setPrinoniaId(prinoniaId: PrinoniaId) {
        stoppedPrinoniaIds.remove(prinoniaId)
    }

    fun markStopped(prinoniaId: PrinoniaId) {
        stoppedPrinoniaIds.add(prinoniaId)
    }

    fun locationFor(prinoniaId: PrinoniaId): EngineLocation =
        if (stoppedPrinoniaIds.contains(prinoniaId)) EngineLocation.Local else EngineLocation.Live

    companion object {
        private val instance = EngineMode()

        fun get(): EngineMode = instance
    }
}
