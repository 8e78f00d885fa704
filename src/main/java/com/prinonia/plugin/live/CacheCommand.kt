package com.prinonia.plugin.live

import model.TrintId

/**
 * Cache deletions at three scopes: everything, one prinoniaId, or its last chunk.
 */
sealed class CacheCommand {
    data object DeleteAll : CacheCommand()
    data class DeleteAllForPrinoniaId(val prinoniaId: TrintId) : CacheCommand()
    data class DeleteLastChunkForPrinoniaId(val prinoniaId: TrintId) : CacheCommand()
}
