/*
 * Lets the user pick a server entry read from control.json, enter credentials and sign in against
 * that server on a background thread. onCreate first checks service_data.json and, when dns,
 * username and password are all non-blank, goes straight to HomeActivity without wiring any
 * controls. Otherwise loadHostsFromControl fills hosts and resets dnsIndex, the arrow buttons and
 * D-pad keys move dnsIndex around the list, and updateDnsLabel shows the current entry. The login
 * button validates input and calls doLogin, which checks the server's user_info reply, saves the
 * credentials to service_data.json and opens HomeActivity, with setLoading locking the controls
 * meanwhile.
 */
package com.britelio.newapp

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.net.URLEncoder
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    private lateinit var dnsValue: TextView
    private lateinit var btnPrevDns: Button
    private lateinit var btnNextDns: Button

    private lateinit var username: EditText
    private lateinit var password: EditText
    private lateinit var btnLogin: Button

    private lateinit var status: TextView
    private lateinit var progress: ProgressBar

    /**
     * One selectable server: name is the label shown to the user and url is the trimmed base
     * address, which is never blank because loadHostsFromControl skips such entries.
     */
    private data class HostItem(val name: String, val url: String)

    private var hosts: List<HostItem> = emptyList()
    /**
     * Stays within 0 until hosts.size whenever hosts is non-empty, because it is reset to 0 on
     * load and only changed modulo the size; every reader checks for an empty list first.
     */
    private var dnsIndex: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        dnsValue = findViewById(R.id.dnsValue)
        btnPrevDns = findViewById(R.id.btnPrevDns)
        btnNextDns = findViewById(R.id.btnNextDns)

        username = findViewById(R.id.username)
        password = findViewById(R.id.password)
        btnLogin = findViewById(R.id.btnLogin)

        status = findViewById(R.id.status)
        progress = findViewById(R.id.progress)

        // If already saved dns/username/password, skip login
        val saved = AppFiles.readJson(this, "service_data.json")
        // A missing file gives a null saved, and a missing key gives the default, so both cases
        // count as blank and fall through to the login screen.
        val savedDns = saved?.optString("dns", "") ?: ""
        val savedUser = saved?.optString("username", "") ?: ""
        val savedPass = saved?.optString("password", "") ?: ""
        if (savedDns.isNotBlank() && savedUser.isNotBlank() && savedPass.isNotBlank()) {
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
            // Returning here keeps listeners from being attached to an activity that is already
            // finishing.
            return
        }

        // Load host list from control.json and show in arrow selector
        loadHostsFromControl()

        // Click/DPAD support for prev/next (works like a selector)
        btnPrevDns.setOnClickListener { selectPrevDns() }
        btnNextDns.setOnClickListener { selectNextDns() }

        btnPrevDns.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    selectPrevDns()
                    true
                }
                // DOWN on the previous button moves focus to the next button instead of changing
                // the selection.
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    btnNextDns.requestFocus()
                    true
                }
                else -> false
            }
        }

        btnNextDns.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    selectPrevDns()
                    true
                }
                // DOWN on the next button leaves the selector for the username field.
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    username.requestFocus()
                    true
                }
                else -> false
            }
        }

        // If dnsValue gets focus, UP/DOWN cycle the hosts there too
        dnsValue.isFocusable = true
        // The label is made focusable so the key listener below can receive D-pad events.
        dnsValue.isFocusableInTouchMode = true
        dnsValue.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    selectPrevDns()
                    true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    selectNextDns()
                    true
                }
                else -> false
            }
        }
        // Posting defers the focus request until the view is attached and laid out, so initial
        // focus lands on the previous button.
        btnPrevDns.post { btnPrevDns.requestFocus() }

        btnLogin.setOnClickListener {
            // Input is trimmed, so a value of only spaces counts as blank.
            val u = username.text?.toString()?.trim() ?: ""
            val p = password.text?.toString()?.trim() ?: ""
            val dns = currentDns()
            // The server is checked before the credentials, so with an empty host list the user
            // sees the server message even when both fields are empty.
            if (dns.isBlank()) {
                Toast.makeText(this, "No DNS available", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (u.isBlank() || p.isBlank()) {
                Toast.makeText(this, "Enter username and password", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            doLogin(dns, u, p)
        }
    }

    private fun loadHostsFromControl() {
        // A null result leaves arr null, so the list stays empty unless the single-host fallback
        // applies.
        val j = AppFiles.readJson(this, "control.json")
        val list = ArrayList<HostItem>()

        val arr = j?.optJSONArray("host_urls")
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Blank names get a label from the array position, counting skipped entries: the
                // element at i = 2 becomes "DNS 3".
                val name = o.optString("name", "").ifBlank { "DNS ${i + 1}" }
                val url = o.optString("url", "").trim()
                if (url.isNotBlank()) list.add(HostItem(name, url))
            }
        }

        // fallback to single host if no host_urls
        val single = j?.optString("host", "")?.trim() ?: ""
        // The "host" value is used only when host_urls yields no usable entry.
        if (list.isEmpty() && single.isNotBlank()) {
            list.add(HostItem("Default", single))
        }

        hosts = list
        dnsIndex = 0
        updateDnsLabel()
    }

    private fun currentDns(): String {
        if (hosts.isEmpty()) return ""
        // Trailing slashes are removed so the "/player_api.php" appended in doLogin does not
        // produce a double slash; "host/" becomes "host".
        return hosts[dnsIndex].url.trim().trimEnd('/')
    }

    private fun selectPrevDns() {
        if (hosts.isEmpty()) return
        // Adding hosts.size keeps the dividend non-negative: with 3 hosts at index 0, (0 - 1 + 3)
        // % 3 = 2, wrapping to the last entry.
        dnsIndex = (dnsIndex - 1 + hosts.size) % hosts.size
        updateDnsLabel()
    }

    private fun selectNextDns() {
        if (hosts.isEmpty()) return
        // With 3 hosts at index 2, (2 + 1) % 3 = 0, wrapping back to the first entry.
        dnsIndex = (dnsIndex + 1) % hosts.size
        updateDnsLabel()
    }

    private fun updateDnsLabel() {
        if (hosts.isEmpty()) {
            dnsValue.text = "(none)"
            return
        }
        val host = hosts[dnsIndex]
        dnsValue.text = "${host.name}\n${host.url}"
    }

    private fun doLogin(dns: String, user: String, pass: String) {
        setLoading(true, "Logging in...")

        thread {
            try {
                // Encoding keeps characters such as & or = in the credentials from breaking the
                // query string.
                val encUser = URLEncoder.encode(user, "UTF-8")
                val encPass = URLEncoder.encode(pass, "UTF-8")
                val url = "$dns/player_api.php?username=$encUser&password=$encPass"

                val resp = Api.getString(url)
                // A body that is not a JSON object throws here and is reported through the catch
                // block below.
                val json = JSONObject(resp)

                val userInfo = json.optJSONObject("user_info")
                val auth = userInfo?.optInt("auth", -1) ?: -1
                val st = userInfo?.optString("status", "") ?: ""

                // Only auth 1 signs in; with user_info missing, auth is -1.
                if (auth != 1) {
                    throw Exception(if (userInfo == null) "Invalid response from server" else "Wrong username or password")
                }

                // A missing or blank status is accepted; otherwise the comparison ignores case, so
                // "Active" passes and "Expired" fails with "Account status: Expired".
                if (st.isNotBlank()) {
                    val s = st.lowercase(Locale.US)
                    if (s != "active") {
                        throw Exception("Account status: $st")
                    }
                }

                // These keys match the ones read in onCreate, so the next launch skips this
                // screen.
                val serviceData = JSONObject().apply {
                    put("dns", dns)
                    put("username", user)
                    put("password", pass)
                }
                AppFiles.writeJson(this, "service_data.json", serviceData)

                // Views and navigation are touched only on the UI thread, hence the hop back from
                // the worker thread.
                runOnUiThread {
                    setLoading(false, "Login OK")
                    startActivity(Intent(this, HomeActivity::class.java))
                    finish()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    setLoading(false, "Login failed: ${e.message}")
                    Toast.makeText(this, "Login failed", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Disabling the login and arrow buttons while a request runs keeps a second login from
     * starting and the selection from changing mid-request.
     */
    private fun setLoading(on: Boolean, msg: String) {
        progress.visibility = if (on) View.VISIBLE else View.GONE
        btnLogin.isEnabled = !on
        btnPrevDns.isEnabled = !on
        btnNextDns.isEnabled = !on
        status.text = msg
    }
}
