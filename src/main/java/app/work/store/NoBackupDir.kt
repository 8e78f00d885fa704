/*
 * Returns the app's no-backup files directory, whose contents automatic backup leaves out.
 */
package app.work.store

import android.content.Context
import java.io.File

object NoBackupDir {
    fun getNoBackupDir(context: Context): File {
        return context.getNoBackupFilesDir()
    }
}
