/*
 * The launcher's placeholder splash: shows the app name, then opens MainActivity after a second or
 * at a tap.
 */
package com.mo.client.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import app.bridge.ActionClickListener
import com.mo.client.R

class SplashActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = TextView(this).apply {
            text = getString(R.string.app_name)
            textSize = 48f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            // 0xFF0E0E0E is a Long literal in Kotlin, so toInt yields the opaque near-black ARGB
            // color.
            setBackgroundColor(0xFF0E0E0E.toInt())
            setOnClickListener(ActionClickListener(1, this@SplashActivity))
        }
        setContentView(view)
        view.postDelayed({ proceed() }, 1000)
    }

    fun proceed() {
        // Once finish() has run, a later call returns here, so a second call, such as the
        // one-second timer firing after the activity already finished, starts nothing.
        if (isFinishing) return
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
