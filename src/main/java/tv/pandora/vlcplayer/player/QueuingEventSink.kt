package tv.pandora.vlcplayer.player

import io.flutter.plugin.common.EventChannel

/**
 * An EventSink that holds events until a delegate sink is set, then passes them on in order.
 */
class QueuingEventSink : EventChannel.EventSink {
    private var delegate: EventChannel.EventSink? = null
    private val eventQueue = ArrayList<Any?>()
    private var done = false

    fun setDelegate(delegate: EventChannel.EventSink?) {
        this.delegate = delegate
        maybeFlush()
    }

    override fun endOfStream() {
        enqueue(EndOfStreamEvent)
        maybeFlush()
        done = true
    }

    override fun error(code: String?, message: String?, details: Any?) {
        enqueue(ErrorEvent(code, message, details))
        maybeFlush()
    }

    override fun success(event: Any?) {
        enqueue(event)
        maybeFlush()
    }

    private fun enqueue(event: Any?) {
        if (done) return
        eventQueue.add(event)
    }

    private fun maybeFlush() {
        val sink = delegate ?: return
        for (event in eventQueue) {
            when (event) {
                is EndOfStreamEvent -> sink.endOfStream()
                is ErrorEvent -> sink.error(event.code, event.message, event.details)
                else -> sink.success(event)
            }
        }
        eventQueue.clear()
    }

    private object EndOfStreamEvent

    private class ErrorEvent(val code: String?, val message: String?, val details: Any?)
}
