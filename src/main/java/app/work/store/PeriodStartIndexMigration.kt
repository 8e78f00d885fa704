package app.work.store

import s0.b_2
import w0.g_2

object PeriodStartIndexMigration : b_2(7, 8) {
    override fun a(db: g_2) {
        // IF NOT EXISTS lets this run without failing when the index exists.
        db.v(
            """
    CREATE INDEX IF NOT EXISTS `index_WorkSpec_period_start_time` ON `workspec`(`period_start_time`)
    """
        )
    }
}
