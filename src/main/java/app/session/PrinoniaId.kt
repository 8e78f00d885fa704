package app.session

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class PrinoniaId(val value: String)
