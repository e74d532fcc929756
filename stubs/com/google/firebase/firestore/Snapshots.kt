// Stand-in for the snapshots of Cloud Firestore, which no registry here serves: a document's map as
// read from the in-memory store, and the documents a query matched.
package com.google.firebase.firestore

class DocumentSnapshot internal constructor(val reference: DocumentReference, private val data: Map<String, Any?>?) {

    val id: String get() = reference.id

    fun exists() = data != null

    fun getBoolean(field: String) = data?.get(field) as? Boolean

    fun getLong(field: String) = (data?.get(field) as? Number)?.toLong()

    /** Null when the document does not exist. */
    fun <T : Any> toObject(valueType: Class<T>): T? = data?.let { toObject(it, valueType) }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {

    val isEmpty: Boolean get() = documents.isEmpty()

    fun <T : Any> toObjects(clazz: Class<T>): List<T> = documents.mapNotNull { it.toObject(clazz) }
}
