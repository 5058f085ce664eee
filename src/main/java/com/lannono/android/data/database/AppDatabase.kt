/*
 * Holds two Room databases opened through WCDB's helper factory: one shared file, lannono.db, for
 * the account and auth tables, and one file per phone for the chat, message and notification
 * tables. The shared database is built when the single instance is made, but the per-phone one
 * exists only after prepare. So chatDao, messageDao and notificationDao must not be called before
 * prepare. Calling prepare again switches all three to the new phone's file. Both databases allow
 * queries on the main thread.
 */
package com.lannono.android.data.database

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import com.lannono.android.AppApplication
import com.tencent.wcdb.room.db.WCDBOpenHelperFactory

class AppDatabase {

    /**
     * Set only by prepare; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var userDB: UserDatabase

    private var commonDB: CommonDatabase

    init {
        // The factory turns on write-ahead logging and asynchronous checkpoints for the shared
        // file.
        val factory = WCDBOpenHelperFactory()
                .writeAheadLoggingEnabled(true)
                .asyncCheckpointEnabled(true)
        commonDB = Room.databaseBuilder(AppApplication.instance(), CommonDatabase::class.java, "lannono.db")
                .allowMainThreadQueries()
                .openHelperFactory(factory)
                .build()
    }

    /**
     * Each phone gets its own file, so phone 123 opens lannono.db.123. The one opened before is
     * closed.
     */
    fun prepare(phone: String) {
        // The earlier phone's database is closed before the field is replaced, so it does not stay
        // open once it can no longer be reached.
        if (::userDB.isInitialized) userDB.close()
        val factory = WCDBOpenHelperFactory()
                .writeAheadLoggingEnabled(true)
                .asyncCheckpointEnabled(true)
        userDB = Room.databaseBuilder(AppApplication.instance(), UserDatabase::class.java, "lannono.db.$phone")
                .allowMainThreadQueries()
                .openHelperFactory(factory)
                .build()
    }

    fun authDao(): AuthDao {
        return commonDB.authDao()
    }

    fun accountDao(): AccountDao {
        return commonDB.accountDao()
    }

    fun chatDao(): ChatDao {
        return userDB.chatDao()
    }

    fun messageDao(): MessageDao {
        return userDB.messageDao()
    }

    fun notificationDao(): NotificationDao {
        return userDB.notificationDao()
    }

    private object Single {
        val sin = AppDatabase()
    }

    /**
     * Schema version 3 for the shared file; exportSchema false means Room writes out no schema
     * file.
     */
    @Database(entities = [
        AccountEntity::class,
        AuthEntity::class
    ], version = 3, exportSchema = false)
    abstract class CommonDatabase : RoomDatabase() {

        abstract fun accountDao(): AccountDao

        abstract fun authDao(): AuthDao

    }

    /**
     * Schema version 9 for each per-phone file.
     */
    @Database(entities = [
        ChatEntity::class,
        MessageEntity::class,
        NotificationEntity::class
    ], version = 9, exportSchema = false)
    abstract class UserDatabase : RoomDatabase() {

        abstract fun chatDao(): ChatDao

        abstract fun messageDao(): MessageDao

        abstract fun notificationDao(): NotificationDao

    }

    companion object {
        /**
         * JvmField makes this a static field for Java callers, and getInstance returns the same
         * object held by Single.
         */
        @JvmField
        val instance = Single.sin

        fun getInstance() = instance
    }
}
