/*
 * Starts the background service unless the singleton reports it is already running, binds to it
 * when created and unbinds when destroyed. It inflates no layout, and its connection callbacks
 * only log.
 */
package com.lannono.android

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.lannono.android.service.AppService

class RoutineActivity : AppCompatActivity(), ServiceConnection {
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i("RoutineActivity", "onCreate")
        super.onCreate(savedInstanceState)
        val intent = Intent()
        intent.setClass(this, AppService::class.java)
        if(!AppService.instance.isServiceRunning){
            startService(intent)
        }
        // The bind happens whether or not startService ran here, so the unbindService in onDestroy
        // always has a binding to release.
        bindService(intent, this, Context.BIND_NOT_FOREGROUND)
    }

    override fun onDestroy() {
        unbindService(this)
        super.onDestroy()
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        Log.i("RoutineActivity", "onServiceDisconnected")
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        Log.i("RoutineActivity", "onServiceConnected")
    }
}
