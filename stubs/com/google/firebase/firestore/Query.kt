// Stand-in for the queries of Cloud Firestore, which no registry here serves: filters run over the
// in-memory store of FirebaseFirestore.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val filters: List<(Map<String, Any?>) -> Boolean>
) {
    fun whereEqualTo(field: String, value: Any?): Query {
        val wanted = toStored(value)
        // Matches by Kotlin equality of stored values, so a stored Long never equals a Double here
        // (1 against 1.0), unlike Firestore, which compares integers and doubles as numbers.
        return Query(firestore, path, filters + { doc -> doc.containsKey(field) && doc[field] == wanted })
    }

    /** Documents without the field, or with a value of another kind, never match. */
    fun whereLessThan(field: String, value: Any): Query {
        val bound = toStored(value)
        return Query(firestore, path, filters + { doc ->
            val v = doc[field]
            when {
                v is Number && bound is Number -> v.toDouble() < bound.toDouble()
                v is String && bound is String -> v < bound
                v is Timestamp && bound is Timestamp -> v < bound
                else -> false
            }
        })
    }

    fun get(): Task<QuerySnapshot> = Tasks.forResult(snapshot())

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.watch({ it.substringBeforeLast('/') == path }) { listener.onEvent(snapshot(), null) }

    private fun snapshot() = QuerySnapshot(
        firestore.readCollection(path)
            .filter { (_, data) -> filters.all { it(data) } }
            .map { (docPath, data) -> DocumentSnapshot(DocumentReference(firestore, docPath), data) }
    )
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) :
    Query(firestore, path, emptyList()) {

    fun document(id: String) = DocumentReference(firestore, "$path/$id")
}
