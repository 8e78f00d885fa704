/*
 * Moves version 12 to 13 by filling NULL network types with 0 and NULL content URI triggers with a
 * blob literal.
 */
package app.work.store

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object NetworkTypeDefaultsMigration : Migration(12, 13) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("UPDATE workspec SET required_network_type = 0 WHERE required_network_type IS NULL ")
        db.execSQL("UPDATE workspec SET content_uri_triggers = x'' WHERE content_uri_triggers is NULL")
    }
}
