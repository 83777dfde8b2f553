/*
 * Covers the two sign-in screens: the customer code screen and the service login that follows. It
 * checks what each one saves to the app's files, which inputs it refuses and with what message,
 * and how the host picker steps between hosts. Each test starts a fresh driver. A second launch in
 * the same test finds the saved files and must skip the screens already passed.
 */
package com.britelio.newapp

import android.content.Intent
import android.view.KeyEvent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import start.AppDriver

class SignInTest : AppTest() {

    @Test
    fun startOpensTheCustomerCodeScreen() {
        val d = AppDriver().launch()
        assertTrue(d.current is CustomerLoginActivity)
        // An empty field shows as its hint in brackets, so "[Customer code]" means the code field
        // is still blank.
        assertEquals(listOf("[Customer code]", "Continue"), d.texts())
    }

    @Test
    fun customerCodeSavesTheControlRewrittenForTheCodeAndOpensServiceLogin() {
        val d = AppDriver().launch().type("customerCode", "demo").click("Continue")
        assertTrue(d.current is LoginActivity)
        // A good code saves the customer and the control reply. The portal's help URL is rewritten
        // to contain the code, and icon paths come back as absolute URLs on the stub server.
        assertEquals("demo", json("customer.json")!!.getString("customer_code"))
        val control = json("control.json")!!
        assertEquals("https://login.portal.example/user_files/demo/help.html", control.getString("help_url"))
        assertEquals("${stub.base}/img/logo.png", control.getJSONObject("icons").getString("logo"))
        // a saved customer skips ahead
        assertTrue(AppDriver().launch().current is LoginActivity)
    }

    @Test
    fun blankUnknownAndInactiveCustomersAreRefused() {
        // Three refusals in turn: an empty code gives only a toast. An unknown code gets a 404
        // from the portal, and a known but suspended one fails on its status. None of them leaves
        // the screen or writes customer.json.
        val d = AppDriver().launch().click("Continue")
        assertEquals("Enter customer code", toast())
        d.type("customerCode", "nobody").click("Continue")
        assertEquals("Customer not found / invalid", toast())
        assertTrue(d.text(R.id.status).startsWith("Failed: HTTP 404"))
        d.type("customerCode", "late").click("Continue")
        assertEquals("Failed: Customer status: Suspended", d.text(R.id.status))
        assertTrue(d.current is CustomerLoginActivity)
        assertNull(json("customer.json"))
    }

    @Test
    fun serviceLoginSavesTheServiceAndOpensHome() {
        val d = AppDriver().launch().type("customerCode", "demo").click("Continue")
            .type("username", "alice").type("password", "secret").click("Login")
        assertTrue(d.current is HomeActivity)
        val saved = json("service_data.json")!!
        // The saved service holds the host that was chosen, with the typed username and password.
        assertEquals(listOf(stub.base, "alice", "secret"), listOf(saved["dns"], saved["username"], saved["password"]))
        // a saved login skips ahead
        assertTrue(AppDriver().launch().current is HomeActivity)
    }

    @Test
    fun hostsStepBothWaysWrappingAndFallBackToTheSingleHost() {
        // The customer "demo" has two hosts. The stub gives the second one the same server under
        // the name localhost, so both hosts work but can still be told apart.
        val backup = "Backup\n" + stub.base.replace("127.0.0.1", "localhost")
        val d = AppDriver().launch().type("customerCode", "demo").click("Continue")
        assertEquals("Main\n${stub.base}", d.text(R.id.dnsValue))
        // With two hosts, stepping back from the first wraps round to the last.
        d.click("btnPrevDns")
        assertEquals(backup, d.text(R.id.dnsValue))
        // DPAD_DOWN on the host value steps forward and DPAD_UP on the next button steps back, so
        // both keys wrap between the same two hosts.
        d.focus("dnsValue").key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("Main\n${stub.base}", d.text(R.id.dnsValue))
        d.focus("btnNextDns").key(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(backup, d.text(R.id.dnsValue))
        d.type("username", "alice").type("password", "secret").click("Login")
        // The host showing when Login is pressed is the one saved, here the localhost form.
        assertEquals(stub.base.replace("127.0.0.1", "localhost"), json("service_data.json")!!.getString("dns"))

        // Deleting both files makes the next launch start from the customer code again.
        AppFiles.deleteFile(ctx, "customer.json")
        AppFiles.deleteFile(ctx, "service_data.json")
        val solo = AppDriver().launch().type("customerCode", "solo").click("Continue")
        // The customer "solo" has no list of hosts, only a single host, which the picker shows
        // under the name Default.
        assertEquals("Default\n${stub.base}", solo.text(R.id.dnsValue))
    }

    @Test
    fun blankFieldsNoHostWrongPasswordAndInactiveAccountAreRefused() {
        // Login with both fields empty is refused by a toast, before any request is made.
        val d = AppDriver().launch().type("customerCode", "demo").click("Continue").click("Login")
        assertEquals("Enter username and password", toast())
        d.type("username", "alice").type("password", "wrong").click("Login")
        assertEquals("Login failed: Wrong username or password", d.text(R.id.status))
        // bob's password is right but his account is Expired, so the status line gives the account
        // status instead of a credentials failure.
        d.type("username", "bob").type("password", "hunter2").click("Login")
        assertEquals("Login failed: Account status: Expired", d.text(R.id.status))
        assertTrue(d.current is LoginActivity)
        assertNull(json("service_data.json"))

        // An empty control object leaves no host at all. The picker then shows "(none)", and Login
        // stops with a toast.
        AppFiles.writeJson(ctx, "control.json", JSONObject())
        val none = AppDriver().launch(Intent(ctx, LoginActivity::class.java))
        assertEquals("(none)", none.text(R.id.dnsValue))
        none.type("username", "alice").type("password", "secret").click("Login")
        assertEquals("No DNS available", toast())
    }
}
