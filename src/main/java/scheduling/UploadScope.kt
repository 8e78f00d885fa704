package scheduling

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The scope the simple uploader's calls run in, off the main thread; one failed call does not
 * cancel the others.
 */
object UploadScope : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.IO)
