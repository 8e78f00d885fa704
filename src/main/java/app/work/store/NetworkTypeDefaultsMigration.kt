package app.work.store

import s0.b_2
import w0.g_2

object NetworkTypeDefaultsMigration : b_2(12, 13) {
    override fun a(db: g_2) {
        // Only NULL rows change; rows that already hold values are untouched.
        db.v("UPDATE workspec SET required_network_type = 0 WHERE required_network_type IS NULL ")
        db.v("UPDATE workspec SET content_uri_triggers = x'' WHERE content_uri_triggers is NULL")
    }
}
