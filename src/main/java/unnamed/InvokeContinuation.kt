/*
 * Passes a point to the handler, either wrapped in PointerEventWrapper or directly.
 */
package unnamed

suspend fun GestureHandler.invokeWrapped(point: PointerPoint) {
    handle(PointerEventWrapper(point))
}

suspend fun GestureHandler.invokePoint(point: PointerPoint) {
    handle(point)
}
