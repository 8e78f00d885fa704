package config

import android.content.res.Configuration

/**
 * Describes a config change, with an "enabled" flag and the new [Configuration].
 */
class ConfigChange(
        val enabled: Boolean,
) {
    lateinit var configuration: Configuration

    constructor(enabled: Boolean, newConfig: Configuration) : this(enabled) {
        this.configuration = newConfig
    }
}
