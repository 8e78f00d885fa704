package sessions

/**
 * What LiveEngineService.start registers for a session: its segment length in seconds.
 */
data class SessionStart(val segmentDurationInSeconds: Int)
