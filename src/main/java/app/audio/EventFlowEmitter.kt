/*
 * Broadcasts arbitrary values to collectors of flow, launching a GlobalScope coroutine for each
 * emit.
 */
package app.audio

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

internal class EventFlowEmitter {
  /**
   * With no replay or buffer, a value emitted while nobody collects is dropped.
   */
  private val channel = MutableSharedFlow<Any?>()
  val flow = channel.asSharedFlow()

  @OptIn(DelicateCoroutinesApi::class)
  fun emit(value: Any?) {
    GlobalScope.launch { channel.emit(value) }
  }
}
