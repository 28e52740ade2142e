/*
 * Renders the main screen from the view model's state flows. The auth state picks between a
 * sign-in card and an account card, and the account card also reads the VPN state and failure
 * flows. Taps go back to the view model as signIn, connect, disconnect and signOut calls. The
 * functions at the end turn states, failure reasons and error codes into the Russian text shown.
 */
package unnamed

import android.app.Activity
import android.net.VpnService
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** The app's screen: the sign-in card when signed out, the account and the VPN's power button when signed in. */
@Composable
fun MainScreen(viewModel: MainViewModel) {
    // collectAsState recomposes the screen each time the auth flow emits, so the card choice below
    // follows every new state.
    val auth by viewModel.authState.collectAsState()
    Box(Modifier.fillMaxSize()) {
        BackgroundCanvas(Modifier, UiComposer(currentComposer), 0)
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                GradientBadge(Modifier, UiComposer(currentComposer), 0)
                Spacer(Modifier.width(16.dp))
                SectionHeader("Galmetec VPN", Modifier, UiComposer(currentComposer), 0)
            }
            val account = auth.account
            // Only a null account picks the sign-in card; loading and restoring keep it shown and
            // just disable its button.
            if (account == null) SignInCard(viewModel, auth) else AccountCard(viewModel, account)
        }
    }
}

@Composable
private fun SignInCard(viewModel: MainViewModel, auth: AuthState) {
    val login = remember { TextInputState() }
    val password = remember { TextInputState() }
    // Becomes true at the first submit, so empty fields are marked in error only after the user
    // has tried to sign in.
    var checked by remember { mutableStateOf(false) }
    // Both fields and the button share this. It always sets checked but calls signIn only when the
    // login is not blank and the password is not empty. For example, a login of " " marks the
    // login field and sends nothing, while a password of " " is accepted.
    val submit = {
        checked = true
        if (login.text.isNotBlank() && password.text.isNotEmpty()) viewModel.signIn(login.text, password.text)
    }
    Card {
        Field(login, "Логин", checked && login.text.isBlank(), false, submit)
        Field(password, "Пароль", checked && password.text.isEmpty(), true, submit)
        // The button is disabled during a sign-in or a session restore, so it cannot start a
        // second signIn meanwhile.
        PrimaryButton(if (auth.loading) "Вход…" else "Войти", submit,
            Modifier.fillMaxWidth(), !auth.loading && !auth.restoring, UiComposer(currentComposer), 0, 0)
        val code = auth.errorCode
        // The banner stays for as long as the auth state holds an error code.
        if (code != null) {
            InfoBanner(0, Palette.ERROR, UiComposer(currentComposer), Modifier, signInFailure(code))
        }
    }
}

/** A labeled field; one left empty is marked in error, for the eye and for accessibility. */
@Composable
private fun Field(state: TextInputState, label: String, isError: Boolean, secure: Boolean, submit: () -> kotlin.Unit) {
    // The error semantics give accessibility services the same empty-field message that isError
    // shows visually.
    Box(if (isError) Modifier.semantics { error("Заполните поле") } else Modifier) {
        LabeledTextField(state, label, Modifier, isError, secure, if (secure) KeyboardSpec.PASSWORD else KeyboardSpec.TEXT,
            submit, UiComposer(currentComposer), 0, 0)
    }
}

@Composable
private fun AccountCard(viewModel: MainViewModel, account: Account) {
    val vpn by viewModel.vpnState.collectAsState()
    val failure by viewModel.vpnError.collectAsState()
    val context = LocalContext.current
    // The callback connects only on RESULT_OK; a declined or cancelled consent leaves the VPN off.
    val permission = rememberActivityResultLauncher(ResultContract.START_ACTIVITY_FOR_RESULT,
        { result -> if ((result as ActivityResult).resultCode == Activity.RESULT_OK) viewModel.connect() },
        UiComposer(currentComposer))
    val color = when (vpn) {
        VpnState.On -> Palette.ACCENT
        VpnState.Connecting -> Palette.GLOW
        VpnState.Off -> Palette.TEXT_SECONDARY
    }
    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                BasicText(account.login, style = TypographyLocals.LOCAL_TYPOGRAPHY.current.bodyStyle)
                TagChip(0, color, UiComposer(currentComposer), Modifier, vpnStateText(vpn))
            }
            GlowIconButton(color, if (vpn == VpnState.Off) "Подключить" else "Отключить",
                {
                    // Any state but Off, Connecting included, makes the button disconnect.
                    if (vpn != VpnState.Off) {
                        viewModel.disconnect()
                    } else {
                        // prepare returns null when the app already holds VPN consent, so it
                        // connects at once. Otherwise the returned intent asks the user, and the
                        // launcher connects on approval. If the launcher is null, the tap does
                        // nothing.
                        val ask = VpnService.prepare(context)
                        if (ask == null) viewModel.connect() else permission?.launch(ask)
                    }
                },
                Modifier, { scope, tint -> (scope as CanvasScope).run { drawPowerGlyph(this, tint as Long, toPx(7f), toPx(2f)) } }, UiComposer(currentComposer), 0)
        }
        // The failure banner shows while vpnError holds a reason, whatever the current VPN state.
        failure?.let { InfoBanner(0, Palette.ERROR, UiComposer(currentComposer), Modifier, connectFailure(it)) }
    }
    // Placed after Card, so the sign-out link sits below the account card rather than inside it.
    TextLink("Выйти", { viewModel.signOut() }, Modifier, UiComposer(currentComposer), 0)
}

@Composable
private fun Card(content: @Composable ColumnScope.() -> kotlin.Unit) {
    val spaced: @Composable ColumnScope.() -> kotlin.Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp), content = content)
    }
    // The content is wrapped in a column that spaces its children 14dp apart inside the card
    // container.
    CardContainer(Modifier, null, ComposableBlock(-1, true, spaced), UiComposer(currentComposer), 0, 0)
}

fun vpnStateText(state: VpnState): String = when (state) {
    VpnState.Off -> "Отключено"
    VpnState.Connecting -> "Подключение"
    VpnState.On -> "Подключено"
}

fun connectFailure(reason: ConnectFailure): String = when (reason) {
    ConnectFailure.Subscription -> "Не удалось загрузить подписку"
    ConnectFailure.NoServers -> "В подписке нет серверов"
    ConnectFailure.Tunnel -> "Не удалось создать туннель"
    ConnectFailure.Core -> "Ядро не запустилось"
}

/**
 * An unknown code is shown raw after a generic prefix; for example, "timeout" becomes "Вход не
 * удался: timeout".
 */
fun signInFailure(code: String): String = when (code) {
    "invalid_credentials" -> "Неверный логин или пароль"
    "network" -> "Нет связи с сервером"
    "bad_response" -> "Сервер ответил непонятно"
    else -> "Вход не удался: $code"
}
