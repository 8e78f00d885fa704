/*
 * Checks the WorkSpec migrations against a hand-built table in an in-memory SQLite database under
 * Robolectric. Two rows go through every migration, with PeriodStartIndexMigration run twice, then
 * through the post-migrate reset. The test then compares each row's columns, looks up the
 * period_start_time index and checks the no-backup folder.
 */
package app.work.store

import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MigrationsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun migrationsChangeTheWorkSpecTableAsTheirSqlSays() {
        val callback = object : SupportSQLiteOpenHelper.Callback(1) {
            override fun onCreate(db: SupportSQLiteDatabase) = db.execSQL(
                "CREATE TABLE WorkSpec (id TEXT PRIMARY KEY, required_network_type INTEGER, content_uri_triggers BLOB, " +
                    "period_start_time INTEGER, last_enqueue_time INTEGER)"
            )
            override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
        // name(null) opens an in-memory database, so each run starts from the onCreate table and
        // leaves nothing on disk.
        val db = FrameworkSQLiteOpenHelperFactory()
            .create(SupportSQLiteOpenHelper.Configuration.builder(context).name(null).callback(callback).build()).writableDatabase
        // Row unset leaves the network type and trigger blob NULL with enqueue time 0; row set
        // fills them, so only unset shows the migrations' defaults.
        db.execSQL("INSERT INTO WorkSpec VALUES ('unset', NULL, NULL, 5, 0), ('set', 2, x'01', 5, 9)")

        // Running it twice means the test fails if a repeated run throws.
        listOf(ContentTriggerDelayMigration, PeriodStartIndexMigration, PeriodStartIndexMigration, RunInForegroundMigration,
            OutOfQuotaPolicyMigration, NetworkTypeDefaultsMigration).forEach { it.migrate(db) }
        ResetEnqueueTimeMigration().onPostMigrate(db)

        // Each row becomes its columns joined by spaces; a SQL NULL would show as the text null.
        val rows = db.query("SELECT id, required_network_type, length(content_uri_triggers), last_enqueue_time, " +
            "trigger_content_update_delay, trigger_max_content_delay, run_in_foreground, out_of_quota_policy FROM WorkSpec ORDER BY id").use { c ->
            generateSequence { if (c.moveToNext()) (0 until c.columnCount).joinToString(" ") { c.getString(it) } else null }.toList()
        }
        // unset's NULL network type now reads 0, its trigger blob has length 0, and enqueue time 0
        // became -1, while set keeps 2, 1 and 9; both get -1 delays and 0 in the two added
        // columns.
        assertEquals(listOf("set 2 1 9 -1 -1 0 0", "unset 0 0 -1 -1 -1 0 0"), rows)
        db.query("SELECT name FROM sqlite_master WHERE type = 'index' AND tbl_name = 'WorkSpec'").use { c ->
            assertTrue(generateSequence { if (c.moveToNext()) c.getString(0) else null }.contains("index_WorkSpec_period_start_time"))
        }

        // NoBackupDir has to create the folder, not only name it.
        val noBackup = NoBackupDir.getNoBackupDir(context)
        assertEquals("no_backup", noBackup.name)
        assertTrue(noBackup.isDirectory)
    }
}
