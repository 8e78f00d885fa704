package app.work.store

import s0.b_2
import w0.g_2

object ContentTriggerDelayMigration : b_2(4, 5) {
    override fun a(db: g_2) {
        // Each NOT NULL column needs a default, so existing rows get -1.
        db.v("ALTER TABLE workspec ADD COLUMN `trigger_content_update_delay` INTEGER NOT NULL DEFAULT -1")
        db.v("ALTER TABLE workspec ADD COLUMN `trigger_max_content_delay` INTEGER NOT NULL DEFAULT -1")
    }
}
