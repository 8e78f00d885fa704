/*
 * After Room's automatic migration has run, rewrites every last_enqueue_time of 0 in WorkSpec to
 * -1.
 */
package app.work.store

import androidx.room.migration.AutoMigrationSpec
import androidx.sqlite.db.SupportSQLiteDatabase

class ResetEnqueueTimeMigration : AutoMigrationSpec {
    override fun onPostMigrate(db: SupportSQLiteDatabase) {
        db.execSQL("UPDATE WorkSpec SET `last_enqueue_time` = -1 WHERE `last_enqueue_time` = 0")
    }
}
