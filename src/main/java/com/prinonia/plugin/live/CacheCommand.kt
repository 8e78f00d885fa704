package com.prinonia.plugin.live

import app.session.PrinoniaId

/**
 * Cache deletions at three scopes: everything, one prinoniaId, or its last chunk.
 */
sealed class CacheCommand {
    data object DeleteAll : CacheCommand()
    data class DeleteAllForPrinoniaId(val prinoniaId: PrinoniaId) : CacheCommand()
    data class DeleteLastChunkForPrinoniaId(val prinoniaId: PrinoniaId) : CacheCommand()
}
