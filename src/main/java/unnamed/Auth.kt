package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** Signed in when account is set; errorCode is the code of the last failure. */
data class AuthState(
    val account: Account? = null,
    val loading: Boolean = false,
    val errorCode: String? = null,
    val errorMessage: String? = null,
    val userName: String? = null,
    val restoring: Boolean = false,
) {
    companion object {
        /**
         * A copy of state. Bit i of mask set means parameter i is not given and the state's own
         * value stays (parameter 0 is the state itself).
         */
        @JvmStatic
        fun copyWith(
            state: AuthState?, account: Account?, loading: Boolean, errorCode: String?, errorMessage: String?,
            userName: String?, restoring: Boolean, mask: Int,
        ): AuthState {
            val base = state ?: AuthState()
            return AuthState(
                if (mask and 2 != 0) base.account else account,
                if (mask and 4 != 0) base.loading else loading,
                if (mask and 8 != 0) base.errorCode else errorCode,
                if (mask and 16 != 0) base.errorMessage else errorMessage,
                if (mask and 32 != 0) base.userName else userName,
                if (mask and 64 != 0) base.restoring else restoring,
            )
        }
    }
}

/** The encrypted token in the app's preferences, under a key kept in the Android keystore. */
class TokenStorage(context: Context) {
    @JvmField
    val preferences: SharedPreferences = context.getSharedPreferences("auth", Context.MODE_PRIVATE)

    /** The stored token (IV then AES/GCM ciphertext, Base64), or null when none can be read. */
    fun readToken(): String? {
        val stored = preferences.getString("token", null) ?: return null
        return try {
            val bytes = Base64.decode(stored, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(128, bytes, 0, 12))
            String(cipher.doFinal(bytes, 12, bytes.size - 12), Charsets.UTF_8)
        } catch (e: Exception) {
            clear()
            null
        }
    }

    fun clear() {
        preferences.edit().remove("token").apply()
    }

    companion object {
        private const val KEY_ALIAS = "auth_token_key"

        /** The app's AES key, made in the Android keystore on first use. */
        @JvmStatic
        fun secretKey(): SecretKey {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            (keyStore.getKey(KEY_ALIAS, null) as SecretKey?)?.let { return it }
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            generator.init(
                KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build()
            )
            return generator.generateKey()
        }
    }
}

/** Signs in through TokenSaver, restores a stored session and signs out; state holds an AuthState. */
class AuthRepository(context: Context, @JvmField val api: ApiClient) {
    @JvmField
    val tokenStorage = TokenStorage(context)

    @JvmField
    val state: MutableStateFlow<Any?> = MutableStateFlow<Any?>(AuthState())

    private fun edit(change: (AuthState) -> AuthState) = state.update { change(it as AuthState) }

    suspend fun signIn(userName: String, password: String) {
        edit { it.copy(loading = true, errorCode = null, errorMessage = null, userName = userName.trim()) }
        val failure = try {
            suspendCoroutineUninterceptedOrReturn<Any?> { TokenSaver(this, userName, password, null).invoke(it.intercepted()) }
            null
        } catch (e: ApiException) {
            e
        }
        edit { it.copy(loading = false, errorCode = failure?.code, errorMessage = failure?.message) }
    }

    /** Loads the account for a stored token, if there is one. */
    suspend fun restore() {
        val token = tokenStorage.readToken() ?: return
        edit { it.copy(restoring = true) }
        try {
            val account = suspendCoroutineUninterceptedOrReturn<Any?> { api.loadAccount(token, it.intercepted()) } as Account
            edit { it.copy(account = account, restoring = false) }
        } catch (e: ApiException) {
            edit { it.copy(restoring = false, errorCode = e.code, errorMessage = e.message) }
        }
    }

    fun signOut() {
        tokenStorage.clear()
        state.value = AuthState()
    }
}
