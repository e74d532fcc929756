// Stand-in for the documents of Cloud Firestore, which no registry here serves: reads and writes go
// to the in-memory store of FirebaseFirestore.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {

    val id: String get() = path.substringAfterLast('/')

    /** The store is cache and server at once, so every [source] answers the same. */
    fun get(source: Source): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    fun set(data: Any): Task<Void> =
        firestore.commit(listOf(FirebaseFirestore.Write(path, FirebaseFirestore.Write.Kind.SET, toMap(data))))

    /** Fails with NOT_FOUND when the document does not exist. */
    fun update(field: String, value: Any?): Task<Void> = firestore.commit(listOf(updateWrite(field, value)))

    fun delete(): Task<Void> = firestore.commit(listOf(deleteWrite()))

    fun collection(collectionPath: String) = CollectionReference(firestore, "$path/$collectionPath")

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.watch({ it == path }) { listener.onEvent(snapshot(), null) }

    internal fun updateWrite(field: String, value: Any?) =
        FirebaseFirestore.Write(path, FirebaseFirestore.Write.Kind.UPDATE, mapOf(field to toStored(value)))

    internal fun deleteWrite() = FirebaseFirestore.Write(path, FirebaseFirestore.Write.Kind.DELETE)

    private fun snapshot() = DocumentSnapshot(this, firestore.read(path))
}
