/*
 * Asks for a customer code, fetches that customer's control JSON from the portal and saves it
 * before moving on to LoginActivity. When a customer code is already saved, the screen is skipped
 * at once. Verification runs on a background thread, and each view update goes back through
 * runOnUiThread. Before the JSON is written to control.json, portal config and user_files paths in
 * its string values are rewritten to the entered code.
 */
package com.britelio.newapp

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

class CustomerLoginActivity : AppCompatActivity() {

    private lateinit var customerCode: EditText
    private lateinit var btnContinue: Button
    private lateinit var progress: ProgressBar
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_login)

        customerCode = findViewById(R.id.customerCode)
        btnContinue = findViewById(R.id.btnContinue)
        progress = findViewById(R.id.progress)
        status = findViewById(R.id.status)

        // Auto-skip if customer already saved
        val customer = AppFiles.readJson(this, "customer.json")
        // A missing file, missing key or blank value all leave saved blank, so the form is shown.
        val saved = customer?.optString("customer_code", "") ?: ""
        if (saved.isNotBlank()) {
            startActivity(Intent(this, LoginActivity::class.java))
            // finish removes this screen from the back stack, and return skips wiring the button.
            finish()
            return
        }

        btnContinue.setOnClickListener {
            val code = customerCode.text.toString().trim()
            if (code.isBlank()) {
                Toast.makeText(this, "Enter customer code", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            verifyCustomer(code)
        }
    }

    private fun verifyCustomer(code: String) {
        setLoading(true, "Checking customer: $code")

        // The base comes from the portal.url system property when it is set, and from the default
        // otherwise; code abc gives <base>/config/abc/control.php.
        val url = "${System.getProperty("portal.url", "https://login.portal.example")}/config/$code/control.php"

        thread {
            try {
                // Network errors, HTTP failures, invalid JSON and a non-active status all end in
                // the catch below.
                val raw = Api.getString(url)
                val controlJson = JSONObject(raw)
                val normalized = normalizeControlJson(controlJson, code)

                // Enforce status if present
                val st = normalized.optString("status", "")
                // A missing or blank status is accepted; any other value must equal active,
                // ignoring case.
                if (st.isNotBlank() && st.lowercase(Locale.US) != "active") {
                    throw Exception("Customer status: $st")
                }

                // Save customer locally
                val customerJson = JSONObject().apply {
                    put("customer_code", code)
                    put("control_url", url)
                }
                // These writes happen only after the status check passes, so a rejected customer
                // leaves no customer.json to trigger the auto-skip.
                AppFiles.writeJson(this, "customer.json", customerJson)
                AppFiles.writeJson(this, "control.json", normalized)

                runOnUiThread {
                    setLoading(false, "Customer OK")
                    startActivity(Intent(this, LoginActivity::class.java))
                    finish()
                }

            } catch (e: Exception) {
                runOnUiThread {
                    setLoading(false, "Failed: ${e.message}")
                    Toast.makeText(this, "Customer not found / invalid", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /* =========================================================
    Normalize / Rewrite control.json URLs
     ========================================================= */
    private fun normalizeControlJson(control: JSONObject, customerCode: String): JSONObject {
        // Replaces the path segment after config/ or user_files/ on the portal host with the
        // customer code, but only when a slash follows it; with code abc, .../config/old/logo.png
        // becomes .../config/abc/logo.png.
        fun rewriteString(customerCode: String, s: String): String {
            // Rewrite only matching pattern:
            //   https://login.portal.example/config/<anything>/
            //   https://login.portal.example/user_files/<anything>/
            val reConfig = Regex("(https?://login\\.portal\\.example/config/)([^/]+)(/)")
            val reUser   = Regex("(https?://login\\.portal\\.example/user_files/)([^/]+)(/)")

            var out = s
            out = reConfig.replace(out) { mr -> mr.groupValues[1] + customerCode + mr.groupValues[3] }
            out = reUser.replace(out) { mr -> mr.groupValues[1] + customerCode + mr.groupValues[3] }
            return out
        }

        // Rebuilds the JSON tree recursively into new objects and arrays, rewrites every string
        // leaf, and passes numbers, booleans and JSONObject.NULL through unchanged.
        fun walk(customerCode: String, any: Any?): Any? {
            return when (any) {
                is JSONObject -> {
                    val out = JSONObject()
                    for (k in any.keys()) {
                        val v = any.get(k)
                        out.put(k, walk(customerCode, v))
                    }
                    out
                }
                is JSONArray -> {
                    val out = JSONArray()
                    for (i in 0 until any.length()) {
                        out.put(walk(customerCode, any.get(i)))
                    }
                    out
                }
                is String -> rewriteString(customerCode, any)
                else -> any
            }
        }

        // The input is a JSONObject, so the walk returns one and the cast holds.
        return walk(customerCode, control) as JSONObject
    }

    private fun setLoading(loading: Boolean, msg: String) {
        // GONE hides the spinner without keeping its space, and disabling the button blocks a
        // second request while one is running.
        progress.visibility = if (loading) View.VISIBLE else View.GONE
        btnContinue.isEnabled = !loading
        status.text = msg
    }
}
