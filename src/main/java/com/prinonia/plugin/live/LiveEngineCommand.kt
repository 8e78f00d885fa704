/*
 * Defines the closed set of requests the live engine accepts. Because the class is sealed, a when
 * over a LiveEngineCommand can cover every case without an else branch.
 */
package com.prinonia.plugin.live

import app.audio.PrinoniaError
import app.session.PrinoniaId

/**
 * Commands sent to the live engine. All except HardStopLiveEngine and ChangeInputSource target one
 * recording by PrinoniaId.
 */
sealed class LiveEngineCommand {
    /**
     * The three Int fields are nullable, so a restart can be requested without any of those limits
     * being supplied.
     */
    data class RestartLiveEngine(val prinoniaId: PrinoniaId, val logUrl: String, val allowedSessionLength: Int?, val allowanceUsed: Int?, val usageBudget: Int?) : LiveEngineCommand()
    data object HardStopLiveEngine : LiveEngineCommand()
    data class PauseLiveEngine(val prinoniaId: PrinoniaId) : LiveEngineCommand()
    data class StopLiveEngine(val prinoniaId: PrinoniaId) : LiveEngineCommand()
    data class ResumeLiveEngine(val prinoniaId: PrinoniaId) : LiveEngineCommand()
    data class ChangeInputSource(val inputId: String) : LiveEngineCommand()
    data class HandleFatalError(val prinoniaId: PrinoniaId, val error: PrinoniaError, val detail: String) :
        LiveEngineCommand()

    data class ScheduleReassemblyFor(val prinoniaId: PrinoniaId) : LiveEngineCommand()
}
