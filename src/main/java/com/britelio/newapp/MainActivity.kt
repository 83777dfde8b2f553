/*
 * An entry activity with no layout that launches CustomerLoginActivity and finishes at once.
 */
package com.britelio.newapp

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, CustomerLoginActivity::class.java))
        finish()
    }
}
