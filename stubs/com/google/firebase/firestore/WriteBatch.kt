// Stand-in for the write batches of Cloud Firestore, which no registry here serves: the writes are
// kept until commit() applies them together to the in-memory store.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {

    private val writes = mutableListOf<FirebaseFirestore.Write>()

    fun update(documentRef: DocumentReference, field: String, value: Any?): WriteBatch =
        apply { writes.add(documentRef.updateWrite(field, value)) }

    fun delete(documentRef: DocumentReference): WriteBatch = apply { writes.add(documentRef.deleteWrite()) }

    /** Nothing is written when one of the updates finds no document. */
    fun commit(): Task<Void> = firestore.commit(writes.toList())
}
