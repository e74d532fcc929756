// Stand-in for the small types of Cloud Firestore, which no registry here serves: the listener and
// its registration, the read source, FieldValue.increment and the error a failed write gives.
package com.google.firebase.firestore

import com.google.firebase.FirebaseException

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

enum class Source { DEFAULT, SERVER }

abstract class FieldValue internal constructor() {

    internal class Increment(val by: Long) : FieldValue()

    companion object {
        /** Adds [l] to the stored number, or stores [l] when the field holds none. */
        @JvmStatic
        fun increment(l: Long): FieldValue = Increment(l)
    }
}

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    enum class Code { NOT_FOUND }
}
