package app.work.store

import s0.b_2
import w0.g_2

object RunInForegroundMigration : b_2(8, 9) {
    override fun a(db: g_2) {
        // SQLite needs a non-null default here, so existing rows get 0.
        db.v("ALTER TABLE workspec ADD COLUMN `run_in_foreground` INTEGER NOT NULL DEFAULT 0")
    }
}
