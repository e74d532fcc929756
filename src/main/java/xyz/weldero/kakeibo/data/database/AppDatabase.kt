package xyz.weldero.kakeibo.data.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import xyz.weldero.kakeibo.domain.model.ExpenseSyncStatus

@Database(entities = [ExpenseEntity::class], version = 3)
abstract class AppDatabase : RoomDatabase() {
    abstract fun expenseDao(): ExpenseDao

    companion object {
        /**
         * Version 3 adds the sync state. Rows kept from version 2 were never uploaded, so they
         * become PENDING: as SYNCED, the first sync would take them for rows deleted remotely and
         * remove them.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE expenses ADD COLUMN syncState INTEGER NOT NULL DEFAULT 0")
                db.execSQL("UPDATE expenses SET syncState = ?", arrayOf<Any>(ExpenseSyncStatus.PENDING.id))
            }
        }
    }
}
