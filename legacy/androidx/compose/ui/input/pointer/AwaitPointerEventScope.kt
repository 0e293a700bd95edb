package androidx.compose.ui.input.pointer

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize

/**
 * Scope in which pointer events of a pointer input modifier can be awaited.
 */
interface AwaitPointerEventScope : Density {
    /**
     * The size (the width and the height) of the extended area which can be reached by
     * the event.
     */
    val extendedTouchPadding: Size

    /**
     * The size in pixels (the width and the height) of the current pointer input modifier.
     */
    val size: IntSize

    /**
     * A configuration of a view which is using the pointer input modifier.
     */
    val viewConfiguration: ViewConfiguration

    /**
     * The event most recently received by the pointer input modifier.
     */
    val currentEvent: PointerEvent

    /**
     * Waits for the next pointer event during the given [pass].
     */
    suspend fun awaitPointerEvent(pass: PointerEventPass = PointerEventPass.Main): PointerEvent

    /**
     * Runs the given suspending [block] with this scope as receiver and throws a
     * [TimeoutCancellationException] if it does not finish within [timeMillis].
     *
     * @param timeMillis timeout time in milliseconds
     * @param block the given suspending block of code inline. The block will receive
     * AwaitPointerEventScope as a receiver.
     */
    suspend fun <T> withTimeout(timeMillis: Long, block: suspend AwaitPointerEventScope.() -> T): T

    /**
     * Runs the given suspending [block] with this scope as receiver and returns null if it
     * does not finish within [timeMillis].
     *
     * @param timeMillis timeout time in milliseconds
     * @param block the given suspending block of code inline. The block will receive
     * AwaitPointerEventScope as a receiver.
     */
    suspend fun <T> withTimeoutOrNull(
        timeMillis: Long,
        block: suspend AwaitPointerEventScope.() -> T?
    ): T?
}
