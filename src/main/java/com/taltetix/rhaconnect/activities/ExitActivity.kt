/*
 * Closes the app's task. exit starts this activity in a new, cleared task, and onCreate
 * immediately finishes it and removes the task, so no activity of the app remains open or in the
 * recents list.
 */
package com.taltetix.rhaconnect.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class ExitActivity : AppCompatActivity() {

    companion object {
        fun exit(context: Context) {
            Intent(context, ExitActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }.also {
                context.startActivity(it)
            }
        }
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finishAndRemoveTask()
    }
}
