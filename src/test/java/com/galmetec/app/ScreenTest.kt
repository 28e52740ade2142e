/*
 * Runs MainActivity in Robolectric and drives it through Screen. The tests check the sign-in card,
 * the connect and disconnect flow and the error texts against the account service that Host
 * starts. Before and after each test the service is started or stopped and the core and
 * VpnStateHolder are reset, and every opened Screen is closed so no pending frame reaches the next
 * test. Robolectric only records the intent of a started service. The tests take that intent from
 * the shadow application, run TunnelService with it by hand, then poll the main looper until the
 * screen shows the result.
 */
package com.galmetec.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.TextLayoutResult
import com.galmetec.app.vpn.TunnelService
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVpnService
import standin.AccountServiceStandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ScreenTest {
    /**
     * Set before each test by Host.accountService, which also clears the stored session and points
     * HTTPS at this service; stopped in stop().
     */
    private lateinit var accounts: AccountServiceStandIn
    /**
     * The shadow application records each service the activity starts, and nextStartedService
     * hands them out in order, giving null when none is left.
     */
    private val app = shadowOf(RuntimeEnvironment.getApplication())

    @Before
    fun start() {
        accounts = Host.accountService()
        // Stops any core a previous test left running and sets the state Off, which also clears
        // the last failure reason.
        Host.resetVpn()
    }

    /**
     * Every Screen a test opens, including ones opened mid-test as in signsOut, so stop() can
     * close each one.
     */
    private val screens = ArrayList<Screen>()

    @After
    fun stop() {
        // Closes each activity first so its last frames run before Robolectric resets the looper.
        screens.forEach { it.close() }
        accounts.stop()
        Host.resetVpn()
    }

    private fun open() = Screen().also { screens.add(it) }

    /**
     * Types the login into the first editable field and the password into the second, taps the
     * sign-in label and waits, up to Screen's 15 s default, for the login to appear.
     */
    private fun signedIn(): Screen = open().apply {
        type(0, Host.LOGIN)
        type(1, Host.PASSWORD)
        click("Войти")
        waitFor("the account") { has(Host.LOGIN) }
    }

    /** Runs the service as the system would for the intent the screen started it with. */
    private fun runService(intent: Intent, service: ServiceController<TunnelService>? = null) =
        (service?.withIntent(intent) ?: Robolectric.buildService(TunnelService::class.java, intent).create()).startCommand(0, 1)

    /**
     * Gives the VPN permission (a null prepare result), taps connect, runs the started service and
     * returns its controller so a later stop intent reaches the same instance.
     */
    private fun Screen.connected(): ServiceController<TunnelService> {
        ShadowVpnService.setPrepareResult(null)
        click("Подключить")
        val service = runService(app.nextStartedService)
        waitFor("the VPN on") { has("Подключено") }
        return service
    }

    /**
     * Native graphics lets the decor view draw into a real bitmap and lets text layout measure the
     * title.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun opensSignedOut() {
        val screen = open()
        val texts = screen.texts()
        // "[]" is an editable field with empty text, as Screen.texts renders it.
        assertTrue(texts.containsAll(listOf("Логин", "[]", "Пароль", "Войти")))
        assertFalse(screen.has("Выйти"))
        val layouts = ArrayList<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the title's layout; one line means the title
        // fits the 411dp width from the class's qualifiers.
        screen.node("Galmetec VPN").config[SemanticsActions.GetTextLayoutResult].action!!.invoke(layouts)
        assertEquals(1, layouts[0].lineCount)

        val view = screen.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The rendering and the text list are written under target/; nothing asserts on them.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File("target/screen.txt").writeText(texts.joinToString("\n", postfix = "\n"))
    }

    @Test
    fun signsIn() {
        val screen = signedIn()
        assertTrue(screen.has("Отключено"))
        assertTrue(screen.has("Выйти"))
        assertFalse(screen.has("Войти"))
    }

    @Test
    fun connectsOnceTheVpnPermissionIsGiven() {
        val screen = signedIn()
        screen.click("Подключить")
        // Without the permission, connect starts an activity for result, and no service may start
        // before that result arrives.
        val asked = shadowOf(screen.activity).nextStartedActivityForResult
        assertNull("connected before the permission", app.nextStartedService)

        ShadowVpnService.setPrepareResult(null)
        // Setting the prepare result to null first means any prepare call from here on reports the
        // permission as given.
        shadowOf(screen.activity).receiveResult(asked.intent, Activity.RESULT_OK, null)
        val started = app.nextStartedService
        // The service intent carries the signed-in account's subscription URL under the
        // subscription_url extra.
        assertEquals(accounts.subscriptionUrl(), started.getStringExtra("subscription_url"))
        runService(started)
        screen.waitFor("the VPN on") { screen.has("Подключено") }
        assertTrue(screen.has("Отключить"))
    }

    @Test
    fun disconnects() {
        val screen = signedIn()
        val service = screen.connected()
        screen.click("Отключить")
        val stop = app.nextStartedService
        // Disconnect sends the STOP action to the service instead of stopping it, and that intent
        // goes to the same controller.
        assertEquals("com.galmetec.app.STOP", stop.action)
        runService(stop, service)
        screen.waitFor("the VPN off") { screen.has("Отключено") }
        assertTrue(screen.has("Подключить"))
    }

    @Test
    fun signsOut() {
        val screen = signedIn()
        screen.click("Выйти")
        screen.waitFor("the sign-in card") { screen.has("Войти") }
        assertFalse(screen.has(Host.LOGIN))
        // A freshly opened activity shows no account, so signing out also removed the stored
        // session.
        assertNull(open().activity.viewModel.authState.value.account)
    }

    @Test
    fun anEmptyFieldIsMarkedAndNothingIsSent() {
        val screen = open()

        screen.click("Войти")
        assertTrue(screen.isError(0))
        assertTrue(screen.isError(1))
        // After only the login is typed, its field loses the error mark while the empty password
        // keeps it.
        screen.type(0, Host.LOGIN)
        screen.click("Войти")
        assertFalse(screen.isError(0))
        assertTrue(screen.isError(1))
        // The view model neither loaded nor recorded an error code, so the empty fields stopped
        // the sign-in before any request.
        val state = screen.activity.viewModel.authState.value
        assertFalse(state.loading)
        assertNull(state.errorCode)
    }

    @Test
    fun aRefusedSignInIsShownInTheBanner() {
        val screen = open()
        screen.type(0, Host.LOGIN)
        screen.type(1, "wrong")
        screen.click("Войти")
        // A wrong password is refused by the account service, and the refusal shows in the banner
        // while the sign-in card stays.
        screen.waitFor("the refusal") { screen.has("Неверный логин или пароль") }
        assertTrue(screen.has("Войти"))
    }

    @Test
    fun aConnectFailureIsShownWithItsReason() {
        val screen = signedIn()
        ShadowVpnService.setPrepareResult(null)
        screen.click("Подключить")
        // Stopping the account service after connect is tapped but before the service runs makes
        // the subscription fetch fail.
        accounts.stop()
        runService(app.nextStartedService)
        screen.waitFor("the reason") { screen.has("Не удалось загрузить подписку") }
        assertTrue(screen.has("Отключено"))
    }
}
