/*
 * Moves version 8 to 9 by adding run_in_foreground to workspec, with existing rows set to 0.
 */
package app.work.store

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object RunInForegroundMigration : Migration(8, 9) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE workspec ADD COLUMN `run_in_foreground` INTEGER NOT NULL DEFAULT 0")
    }
}
