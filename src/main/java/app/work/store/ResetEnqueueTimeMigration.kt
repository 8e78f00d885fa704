package app.work.store

import s0.a_2
import w0.g_2

class ResetEnqueueTimeMigration : a_2 {
    override fun a(db: g_2) {
        // Only rows holding 0 change to -1; all other values stay.
        db.v("UPDATE WorkSpec SET `last_enqueue_time` = -1 WHERE `last_enqueue_time` = 0")
    }
}
