// Stand-in for WCDB's com.tencent.wcdb.room.db.WCDBOpenHelperFactory (WCDB is not usable here): it
// hands on to androidx.sqlite's FrameworkSQLiteOpenHelperFactory.
package com.tencent.wcdb.room.db

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

class WCDBOpenHelperFactory : SupportSQLiteOpenHelper.Factory {
    private var wal = false

    fun writeAheadLoggingEnabled(wal: Boolean): WCDBOpenHelperFactory {
        this.wal = wal
        return this
    }

    // androidx.sqlite has no asynchronous checkpointing.
    fun asyncCheckpointEnabled(acp: Boolean): WCDBOpenHelperFactory {
        return this
    }

    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper {
        val helper = FrameworkSQLiteOpenHelperFactory().create(configuration)
        if (wal) {
            helper.setWriteAheadLoggingEnabled(true)
        }
        return helper
    }
}
