/*
 * Exercises AuthRepository with ApiClient against the account service that Host starts. A sign-in
 * must store the token encrypted, each kind of failure must record its error code, and a stored
 * session must reach a new repository until sign-out. The service starts as each test instance is
 * built, which also clears the stored preferences, and stops after the test. Every call runs in
 * runBlocking so the state can be read right after it.
 */
package unnamed

import android.util.Base64
import org.robolectric.RuntimeEnvironment
import com.galmetec.app.Host
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.AccountServiceStandIn

@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {
    private val service: AccountServiceStandIn = Host.accountService()
    private val repository = AuthRepository(RuntimeEnvironment.getApplication(), ApiClient())

    @After
    fun stop() = service.stop()

    private val state get() = repository.state.value as AuthState

    /**
     * The login is padded with spaces, and the account still comes back under the plain login.
     */
    private fun signIn(password: String = Host.PASSWORD) = runBlocking { repository.signIn("  ${Host.LOGIN} ", password) }

    @Test
    fun signingInStoresTheTokenEncryptedAndLoadsTheAccount() {
        signIn()
        assertEquals(Account(Host.LOGIN, service.subscriptionUrl()), state.account)
        assertFalse(state.loading)
        assertNull(state.errorCode)

        val stored = repository.tokenStorage.preferences.getString("token", null)!!
        // The stored value is Base64 of a 12-byte GCM IV followed by the ciphertext with its
        // 128-bit tag, under TokenStorage's key; the plain token must not appear in it.
        val bytes = Base64.decode(stored, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, TokenStorage.secretKey(), GCMParameterSpec(128, bytes, 0, 12))
        val token = String(cipher.doFinal(bytes, 12, bytes.size - 12))
        assertFalse(stored.contains(token))
        // The decrypted token is the one the service gave: it loads the account.
        val account = runBlocking { ApiClient().request("/api/account", "GET", token, null) }
        assertEquals(Host.LOGIN, account.getString("login"))
    }

    @Test
    fun aRefusedPasswordRecordsTheServicesCode() {
        signIn("wrong")
        assertEquals("invalid_credentials", state.errorCode)
        assertNull(state.account)
        assertNull(repository.tokenStorage.preferences.getString("token", null))
    }

    @Test
    fun aFailingNetworkIsRecordedAsNetwork() {
        // With the service stopped the connection fails, and that is recorded as network.
        service.stop()
        signIn()
        assertEquals("network", state.errorCode)
    }

    @Test
    fun anAnswerThatIsNotJsonIsABadResponse() {
        // setOutage makes the service answer with this body, which can't parse as JSON.
        service.setOutage("<html><body>Maintenance</body></html>")
        signIn()
        assertEquals("bad_response", state.errorCode)
    }

    @Test
    fun aRefusalWithoutAnErrorCodeIsNamedByItsStatus() {
        // An empty JSON object has no error code, so the code comes from the status, here 503.
        service.setOutage("{}")
        signIn()
        assertEquals("http_503", state.errorCode)
    }

    @Test
    fun startRestoresTheStoredSession() {
        signIn()
        // A second repository over the same application's preferences reads the stored token and
        // loads the account again.
        val restarted = AuthRepository(RuntimeEnvironment.getApplication(), ApiClient())
        runBlocking { restarted.restore() }
        assertEquals(Account(Host.LOGIN, service.subscriptionUrl()), (restarted.state.value as AuthState).account)
    }

    @Test
    fun signingOutRemovesTheTokenAndClearsTheState() {
        signIn()
        assertNotNull(state.account)
        repository.signOut()
        // Equal to a default AuthState: no account, not loading, no error code.
        assertEquals(AuthState(), state)
        assertNull(repository.tokenStorage.preferences.getString("token", null))
        val restarted = AuthRepository(RuntimeEnvironment.getApplication(), ApiClient())
        runBlocking { restarted.restore() }
        assertNull((restarted.state.value as AuthState).account)
    }
}
