/*
 * Moves version 11 to 12 by adding out_of_quota_policy to workspec, with existing rows set to 0.
 */
package app.work.store

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object OutOfQuotaPolicyMigration : Migration(11, 12) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE workspec ADD COLUMN `out_of_quota_policy` INTEGER NOT NULL DEFAULT 0")
    }
}
