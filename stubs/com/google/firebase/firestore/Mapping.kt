// Part of the stand-in for Cloud Firestore, which no registry here serves: turns the app's objects
// into document maps by their fields, and back into objects that have a no-argument constructor.
package com.google.firebase.firestore

import java.lang.reflect.Field
import java.lang.reflect.Modifier

/** Like the real service, whole numbers are kept as Long and fractions as Double. */
internal fun toStored(value: Any?): Any? = when (value) {
    null, is String, is Boolean, is Long, is Double, is com.google.firebase.Timestamp, is FieldValue -> value
    is Int -> value.toLong()
    is Short -> value.toLong()
    is Byte -> value.toLong()
    is Float -> value.toDouble()
    is Map<*, *> -> value.entries.associate { it.key.toString() to toStored(it.value) }
    is List<*> -> value.map { toStored(it) }
    else -> toMap(value)
}

@Suppress("UNCHECKED_CAST")
internal fun toMap(obj: Any): Map<String, Any?> =
    if (obj is Map<*, *>) toStored(obj) as Map<String, Any?>
    else fieldsOf(obj.javaClass).associate { it.name to toStored(it.get(obj)) }

@Suppress("UNCHECKED_CAST")
internal fun <T> toObject(data: Map<String, Any?>, type: Class<T>): T {
    val obj = type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    for (field in fieldsOf(type)) {
        if (data.containsKey(field.name)) field.set(obj, fromStored(data[field.name], field.type))
    }
    return obj
}

@Suppress("UNCHECKED_CAST")
private fun fromStored(value: Any?, type: Class<*>): Any? = when {
    value is Number -> when (type) {
        Int::class.java, Int::class.javaObjectType -> value.toInt()
        Long::class.java, Long::class.javaObjectType -> value.toLong()
        Double::class.java, Double::class.javaObjectType -> value.toDouble()
        Float::class.java, Float::class.javaObjectType -> value.toFloat()
        else -> value
    }
    value is Map<*, *> && !type.isAssignableFrom(Map::class.java) -> toObject(value as Map<String, Any?>, type)
    else -> value
}

private fun fieldsOf(type: Class<*>): List<Field> =
    generateSequence(type) { it.superclass }
        .takeWhile { it != Any::class.java }
        .flatMap { it.declaredFields.asSequence() }
        .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
        .onEach { it.isAccessible = true }
        .toList()
