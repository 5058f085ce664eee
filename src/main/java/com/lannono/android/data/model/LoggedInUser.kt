/*
 * Pairs a user's id string with a display name string.
 */
package com.lannono.android.data.model

data class LoggedInUser(val userId: String, val displayName: String)
