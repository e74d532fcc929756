// Stand-in for Cloud Firestore, which no registry here serves: one in-memory store per process,
// holding each document as a map under its full path ("users/{uid}/devices/{id}"). Writes apply at
// once and snapshot listeners are called synchronously on the writing thread.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore private constructor() {

    private val docs = HashMap<String, Map<String, Any?>>()
    private val watchers = mutableListOf<Watcher>()

    internal class Write(val path: String, val kind: Kind, val fields: Map<String, Any?> = emptyMap()) {
        enum class Kind { SET, UPDATE, DELETE }
    }

    private class Watcher(val watches: (String) -> Boolean, val deliver: () -> Unit)

    fun collection(path: String) = CollectionReference(this, path)

    fun batch() = WriteBatch(this)

    @Synchronized
    internal fun read(path: String): Map<String, Any?>? = docs[path]

    /** The documents directly inside the collection at [path], in id order. */
    @Synchronized
    internal fun readCollection(path: String): List<Pair<String, Map<String, Any?>>> =
        docs.filterKeys { it.substringBeforeLast('/') == path }.toList().sortedBy { it.first }

    /** Applies all [writes] or, when an update finds no document, none of them. */
    internal fun commit(writes: List<Write>): Task<Void> {
        val toNotify: List<Watcher>
        synchronized(this) {
            val next = HashMap(docs)
            for (write in writes) {
                when (write.kind) {
                    Write.Kind.SET -> next[write.path] = resolve(null, write.fields)
                    Write.Kind.UPDATE -> {
                        val old = next[write.path] ?: return Tasks.forException(
                            FirebaseFirestoreException(
                                "No document to update: ${write.path}",
                                FirebaseFirestoreException.Code.NOT_FOUND
                            )
                        )
                        next[write.path] = old + resolve(old, write.fields)
                    }
                    Write.Kind.DELETE -> next.remove(write.path)
                }
            }
            docs.clear()
            docs.putAll(next)
            toNotify = watchers.filter { watcher -> writes.any { watcher.watches(it.path) } }
        }
        toNotify.forEach { it.deliver() }
        return Tasks.forResult(null)
    }

    /** Registers a listener for the document paths [watches] accepts and gives it the current state. */
    internal fun watch(watches: (String) -> Boolean, deliver: () -> Unit): ListenerRegistration {
        val watcher = Watcher(watches, deliver)
        synchronized(this) { watchers.add(watcher) }
        deliver()
        return ListenerRegistration { synchronized(this) { watchers.remove(watcher) } }
    }

    private fun resolve(old: Map<String, Any?>?, fields: Map<String, Any?>): Map<String, Any?> =
        fields.mapValues { (name, value) ->
            if (value is FieldValue.Increment) ((old?.get(name) as? Number)?.toLong() ?: 0L) + value.by else value
        }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}
