package com.prinonia.flutter

import io.flutter.embedding.android.FlutterActivity
import android.content.Intent
import android.os.Bundle

class MainActivity: FlutterActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Relaunch in a new task when this activity is not the task root
        if (!this.isTaskRoot) {
            finish()
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
        // super.onCreate still runs after finish(), because Android throws if an activity skips
        // it.
        super.onCreate(savedInstanceState)
    }
}
