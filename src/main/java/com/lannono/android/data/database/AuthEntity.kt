/*
 * One saved login per status value, with its account id, phone and token, kept in tbl_auth.
 */
package com.lannono.android.data.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "tbl_auth")
class AuthEntity {

    @PrimaryKey
    var status: Int = -1
    var accountId: Int = 0
    var phone: String = ""
    var token: String = ""
}
