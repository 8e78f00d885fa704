/*
 * Moves the database from version 4 to 5 by adding two content-trigger delay columns to workspec,
 * with existing rows set to -1.
 */
package app.work.store

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object ContentTriggerDelayMigration : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE workspec ADD COLUMN `trigger_content_update_delay` INTEGER NOT NULL DEFAULT -1")
        db.execSQL("ALTER TABLE workspec ADD COLUMN `trigger_max_content_delay` INTEGER NOT NULL DEFAULT -1")
    }
}
