/*
 * Logs in with the trimmed user name and the password, encrypts the returned token with AES/GCM
 * under TokenStorage.secretKey(), and stores it under "token" in the storage preferences. It then
 * loads the account for that token and writes it into repository.state with a compareAndSet retry
 * loop. Label 0 is the start, 1 follows login and 2 follows loadAccount. The lateinit and nullable
 * fields keep the locals of the retry loop across the suspension at label 2.
 */
package unnamed

import android.util.Base64
import java.util.Arrays
import javax.crypto.Cipher
import kotlinx.coroutines.flow.MutableStateFlow

class TokenSaver(
    @JvmField val repository: AuthRepository?,
    @JvmField val userName: String?,
    @JvmField val password: String?,
    completion: Continuation<Any?>?,
) : SuspendLambda(1, completion), Function1<Any?, Any?> {
    /**
     * token, stateFlow, savedRepository, currentValue and currentState are written just before
     * loadAccount and read back at label 2.
     */
    @JvmField var token: String? = null
    lateinit var stateFlow: MutableStateFlow<Any?>
    lateinit var savedRepository: AuthRepository
    @JvmField var currentValue: Any? = null
    @JvmField var currentState: AuthState? = null
    @JvmField var resumeLabel: Byte = 0

    /**
     * Each call builds a new instance from the captured repository and credentials, so the
     * receiver itself is never run.
     */
    override fun invoke(p1: Any?): Any? {
        val completion = p1 as Continuation<Any?>?
        return TokenSaver(repository, userName, password, completion).invokeSuspend(Unit)
    }

    override fun invokeSuspend(result: Any?): Any? {
        val label = resumeLabel.toInt()
        var owner: AuthRepository? = repository
        val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
        val flow: MutableStateFlow<Any?>
        val savedToken: String?
        if (label == 2) {
            val state = currentState
            val expected = currentValue
            owner = savedRepository
            flow = stateFlow
            savedToken = token
            ResultUtils.throwOnFailure(result)
            // If this compareAndSet fails because the state changed during loadAccount, control
            // falls into the loop, which rereads the state and loads the account again.
            if (flow.compareAndSet(expected, AuthState.copyWith(state, result as Account?, false, null, null, null, false, 125))) {
                return Unit
            }
        } else {
            val loginResult: Any?
            if (label == 0) {
                ResultUtils.throwOnFailure(result)
                // A null repository or userName throws here, before any login call is made.
                val api = owner!!.api
                val trimmed = userName!!.trim()
                resumeLabel = 1
                loginResult = api.login(trimmed, password, this)
                if (loginResult === suspended) {
                    return suspended
                }
            } else if (label == 1) {
                ResultUtils.throwOnFailure(result)
                loginResult = result
            } else {
                ErrorLogger.fail("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            // The login result must be a non-null String, or this cast throws.
            val newToken = loginResult as String
            savedToken = newToken
            val storage = owner!!.tokenStorage
            val editor = storage.preferences.edit()
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The cipher generates its own IV here, and it is read back after doFinal.
            cipher.init(Cipher.ENCRYPT_MODE, TokenStorage.secretKey())
            val bytes = newToken.toByteArray(Charsets.UTF_8)
            val encrypted = cipher.doFinal(bytes)
            val iv = cipher.iv
            // stored value: IV followed by the ciphertext, Base64-encoded
            val combined = Arrays.copyOf(iv, iv.size + encrypted.size)
            // combined now holds the IV bytes first, then the ciphertext, so the IV can be read
            // back from the front.
            System.arraycopy(encrypted, 0, combined, iv.size, encrypted.size)
            // NO_WRAP keeps line breaks out of the stored string.
            val encoded = Base64.encodeToString(combined, Base64.NO_WRAP)
            editor.putString("token", encoded).apply()
            flow = owner.state
        }
        // Each pass remembers the state read before loadAccount. The compareAndSet fails if
        // another writer changed it meanwhile, and the loop then retries with the fresh value.
        while (true) {
            val value = flow.value
            val state = value as AuthState?
            val api = owner!!.api
            token = savedToken
            stateFlow = flow
            savedRepository = owner
            currentValue = value
            currentState = state
            resumeLabel = 2
            val account = api.loadAccount(savedToken, this)
            if (account === suspended) {
                return suspended
            }
            if (flow.compareAndSet(value, AuthState.copyWith(state, account as Account?, false, null, null, null, false, 125))) {
                return Unit
            }
        }
    }
}
