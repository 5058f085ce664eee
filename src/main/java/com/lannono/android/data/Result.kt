/*
 * Holds an operation's outcome as either a Success with its data or an Error with its exception,
 * each with a readable toString.
 */
package com.lannono.android.data

sealed class Result<out T : Any?> {

    data class Success<out T : Any>(val data: T) : Result<T>()

    data class Error(val exception: Exception) : Result<Nothing>()

    override fun toString(): String {
        return when (this) {
            is Success<*> -> "Success[data=$data]"
            is Error -> "Error[exception=$exception]"
        }
    }
}
