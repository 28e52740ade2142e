package unnamed

import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** A refusal or failure of the account service: code from error.code, http_<status>, network or bad_response. */
class ApiException(@JvmField val code: String, message: String?) : Exception(message)

/** The signed-in account. */
data class Account(val login: String, val subscriptionUrl: String) {
    companion object {
        fun fromJson(json: JSONObject): Account = Account(json.optString("login"), json.optString("subscription_url"))
    }
}

/** The account service's calls; login and loadAccount take the caller's continuation. */
class ApiClient {

    /** Stage 0 of ApiRequestCoroutine, the HTTP call, run on the IO dispatcher. */
    suspend fun request(path: String, method: String, token: String?, body: JSONObject?): JSONObject =
        withContext(Dispatchers.IO) {
            suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
                ApiRequestCoroutine(this@ApiClient, path, method, token, body, null).invoke(this, continuation)
            } as JSONObject
        }

    /** Gives the token for the user name and password. */
    fun login(userName: String, password: String?, continuation: Continuation<Any?>): Any? =
        suspend {
            request("/api/login", "POST", null, JSONObject().put("login", userName).put("password", password))
                .optString("token").ifEmpty { throw ApiException("bad_response", null) }
        }.startCoroutineUninterceptedOrReturn(continuation)

    fun loadAccount(token: String?, continuation: Continuation<Any?>): Any? =
        suspend { Account.fromJson(request("/api/account", "GET", token, null)) }
            .startCoroutineUninterceptedOrReturn(continuation)

    companion object {
        /** Marks a lazy value that is not computed yet. */
        @JvmField
        val UNINITIALIZED: Any = Any()
    }
}
