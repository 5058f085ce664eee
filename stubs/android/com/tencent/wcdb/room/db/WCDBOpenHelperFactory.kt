// Stand-in for WCDB's com.tencent.wcdb.room.db.WCDBOpenHelperFactory (WCDB is not usable here): it
// hands on to androidx.sqlite's FrameworkSQLiteOpenHelperFactory.
package com.tencent.wcdb.room.db

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

class WCDBOpenHelperFactory : SupportSQLiteOpenHelper.Factory {
    private var wal = false
    private var acp = false

    fun writeAheadLoggingEnabled(wal: Boolean): WCDBOpenHelperFactory {
        this.wal = wal
        return this
    }

    // Stored only: androidx.sqlite has no asynchronous checkpointing.
    fun asyncCheckpointEnabled(acp: Boolean): WCDBOpenHelperFactory {
        this.acp = acp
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
