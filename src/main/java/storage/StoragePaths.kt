/*
 * Returns Context.filesDir, the app's private internal files directory.
 */
package storage

import android.content.Context
import java.io.File

/**
 * The app's own storage folder, under which the live engine keeps its logs.
 */
object StoragePaths {
    fun baseDirectory(context: Context): File = context.filesDir
}
