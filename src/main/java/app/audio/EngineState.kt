package app.audio

/**
 * The live engine's state as LiveEngineService tracks it.
 */
enum class EngineState { Unknown, Started, Paused, Stopped }
