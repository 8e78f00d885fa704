/*
 * Pushes amplitude integers to whichever Flutter listener is attached; the sink is set in onListen
 * and cleared in onCancel.
 */
package app.audio

import io.flutter.plugin.common.EventChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AmplitudeStreamHandler : EventChannel.StreamHandler {
    private var eventSink: EventChannel.EventSink? = null

    override fun onCancel(events: Any?) {
        eventSink = null;
    }

    override fun onListen(events: Any?, sink: EventChannel.EventSink?) {
        eventSink = sink;
    }

    fun sendAmplitude(amplitude: Int) {
        // Posted to the main dispatcher; if no listener is attached when it runs, the value is
        // dropped.
        GlobalScope.launch(Dispatchers.Main) {
            eventSink?.success(amplitude)
        }
    }
}
