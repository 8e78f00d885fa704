package app.audio

/**
 * One audio input as listed to Flutter: isActive marks the routed device, isValid a type that can
 * be chosen as input.
 */
data class AudioInputInfo(
    val id: Int,
    val name: String,
    val type: String,
    val isActive: Boolean,
    val isValid: Boolean,
)
