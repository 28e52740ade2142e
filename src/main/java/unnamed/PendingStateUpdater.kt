/*
 * Launches a PendingRequestTask in the scope, then hands the sink an allow or deny action for any
 * pending request, as the checker decides.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

class PendingStateUpdater(
    private val checker: ConditionChecker,
    private val holder: PendingRequestHolder,
    private val timeout: Long,
    private val sink: ActionHandler
) {
    suspend fun update(scope: CoroutineScope) {
        CoroutineLauncher.launch(scope, null, PendingRequestTask(holder, timeout, sink, null, 2), 3)
        val allow = checker.check()
        val request = holder.pendingRequest ?: return
        val result: ActionResult = if (allow)
            AllowAction(request)
        else
            DenyAction(request)
        sink.handle(result)
        // Cleared only after handle returns; if it throws, the request stays pending.
        holder.pendingRequest = null
    }
}
