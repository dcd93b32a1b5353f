// Stand-in for the analytics library that app.model.AppService reports to. The real one needs an
// API key of its service and sends the events to that service's servers; this one keeps the
// events of the running process in order and writes each to logcat.
package analytics

import android.content.Context
import android.util.Log

object EventReporter {
    class Event(val name: String, val attributes: Map<String, String>)

    private val events = ArrayList<Event>()
    @Volatile
    var isActive = false
        private set

    fun activate(context: Context) {
        isActive = true
    }

    fun reportEvent(name: String, attributes: Map<String, String> = emptyMap()) {
        if (!isActive) return
        synchronized(events) { events.add(Event(name, attributes)) }
        Log.i("EventReporter", "$name $attributes")
    }

    fun events(): List<Event> = synchronized(events) { ArrayList(events) }
}
