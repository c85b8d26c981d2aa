// Stand-in for the Firebase Realtime Database client (not served by Maven Central): a real
// in-memory JSON tree per database URL. setValue writes it (as the backend, or a test, does);
// listeners get snapshots on the main looper, at once and after each change under or above their
// path. Only the members this app calls, written from its callers.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Each instance keeps its whole tree in memory, unlike the real client: nothing is sent to or read
 * from a server, and nothing outlasts the process.
 */
class FirebaseDatabase private constructor() {
    private var root: Any? = null
    private val registrations = mutableListOf<Registration>()

    private class Registration(val path: List<String>, val listener: ValueEventListener)

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, split(path))

    @Synchronized
    internal fun snapshot(path: List<String>): DataSnapshot {
        var node = root
        for (key in path) node = childOf(node, key)
        return DataSnapshot(path.lastOrNull(), node)
    }

    @Synchronized
    internal fun write(path: List<String>, value: Any?) {
        root = replace(root, path, normalize(value))
        // Every listener at, above or below the written path is called again even when its data is
        // unchanged, while the real client raises no event for a write that leaves the data the
        // same.
        registrations.filter { related(it.path, path) }.forEach { deliver(it.listener, snapshot(it.path)) }
    }

    @Synchronized
    internal fun listen(path: List<String>, listener: ValueEventListener, once: Boolean) {
        if (!once) registrations.add(Registration(path, listener))
        deliver(listener, snapshot(path))
    }

    @Synchronized
    internal fun remove(path: List<String>, listener: ValueEventListener) {
        registrations.removeAll { it.path == path && it.listener === listener }
    }

    @Synchronized
    internal fun cancel(path: List<String>, error: DatabaseError) {
        val cancelled = registrations.filter { related(it.path, path) }
        registrations.removeAll(cancelled)
        cancelled.forEach { main.post { it.listener.onCancelled(error) } }
    }

    private fun deliver(listener: ValueEventListener, snapshot: DataSnapshot) {
        main.post { listener.onDataChange(snapshot) }
    }

    private fun related(a: List<String>, b: List<String>): Boolean {
        val n = minOf(a.size, b.size)
        return a.subList(0, n) == b.subList(0, n)
    }

    /** A copy of [node] with [value] at [path]; the tree is never changed in place. */
    private fun replace(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        val map = LinkedHashMap<String, Any?>()
        when (node) {
            is Map<*, *> -> node.forEach { (k, v) -> map[k.toString()] = v }
            is List<*> -> node.forEachIndexed { i, v -> map[i.toString()] = v }
        }
        val child = replace(map[path[0]], path.subList(1, path.size), value)
        if (child == null) map.remove(path[0]) else map[path[0]] = child
        return if (map.isEmpty()) null else map
    }

    companion object {
        private val instances = HashMap<String, FirebaseDatabase>()
        private val main get() = Handler(Looper.getMainLooper())

        @JvmStatic
        @Synchronized
        fun getInstance(url: String): FirebaseDatabase = instances.getOrPut(url) { FirebaseDatabase() }

        /**
         * Keys are not checked here, while the real client throws DatabaseException for paths
         * containing '.', '#', '$', '[' or ']'.
         */
        private fun split(path: String) = path.split('/').filter { it.isNotEmpty() }

        internal fun childOf(node: Any?, key: String): Any? = when (node) {
            is Map<*, *> -> node[key]
            is List<*> -> key.toIntOrNull()?.let { node.getOrNull(it) }
            else -> null
        }

        /** The stored form: Long, Double, Boolean, String, maps and lists of them. */
        private fun normalize(value: Any?): Any? = when (value) {
            // Any other class, a bean included, throws here, while the real client stores objects
            // through their public fields and getters.
            null, is String, is Boolean, is Long, is Double -> value
            is Float -> value.toDouble()
            is Number -> value.toLong()
            is Map<*, *> -> value.entries.filter { it.value != null }
                .associateTo(LinkedHashMap()) { it.key.toString() to normalize(it.value) }.ifEmpty { null }
            is List<*> -> value.map { normalize(it) }
            else -> throw DatabaseException("Cannot store ${value.javaClass.name}")
        }
    }
}

class DatabaseReference internal constructor(private val database: FirebaseDatabase, private val path: List<String>) {
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.listen(path, listener, false)
        return listener
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) = database.listen(path, listener, true)

    fun removeEventListener(listener: ValueEventListener) = database.remove(path, listener)

    /** Writes [value] here (null deletes) and tells the listeners whose data changed. */
    fun setValue(value: Any?) = database.write(path, value)

    /** As the backend does when its rules stop allowing reads here: the listeners are cancelled. */
    fun denyAccess(message: String) = database.cancel(path, DatabaseError(message))
}

interface ValueEventListener {
    fun onDataChange(dataSnapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DatabaseError(val message: String) {
    override fun toString() = "DatabaseError: $message"
}

class DatabaseException(message: String) : RuntimeException(message)

/** The data at one path when it was read. */
class DataSnapshot internal constructor(val key: String?, private val value: Any?) {
    fun exists() = value != null

    fun hasChild(path: String) = child(path).exists()

    fun child(path: String): DataSnapshot {
        var node = value
        val keys = path.split('/').filter { it.isNotEmpty() }
        for (k in keys) node = FirebaseDatabase.childOf(node, k)
        return DataSnapshot(keys.lastOrNull() ?: key, node)
    }

    val children: Iterable<DataSnapshot>
        get() = when (value) {
            is Map<*, *> -> value.map { (k, v) -> DataSnapshot(k.toString(), v) }
            is List<*> -> value.mapIndexed { i, v -> DataSnapshot(i.toString(), v) }
            else -> emptyList()
        }

    val childrenCount: Long get() = children.count().toLong()

    /** The raw value: String, Long, Double, Boolean, HashMap or ArrayList. */
    fun getValue(): Any? = raw(value)

    /** The value mapped to [valueType]: a plain value, or a bean filled field by field. */
    fun <T> getValue(valueType: Class<T>): T? {
        @Suppress("UNCHECKED_CAST")
        return convert(value, valueType) as T?
    }

    override fun toString() = "DataSnapshot { key = $key, value = $value }"

    private fun raw(node: Any?): Any? = when (node) {
        is Map<*, *> -> node.entries.associateTo(HashMap<String, Any?>()) { it.key.toString() to raw(it.value) }
        is List<*> -> node.mapTo(ArrayList()) { raw(it) }
        else -> node
    }

    private fun convert(node: Any?, type: Type): Any? {
        if (node == null) return null
        val cls = (if (type is ParameterizedType) type.rawType else type) as? Class<*> ?: return raw(node)
        return when {
            cls == String::class.java -> node as? String ?: throw mismatch(node, cls)
            cls == java.lang.Boolean::class.java || cls == java.lang.Boolean.TYPE -> node as? Boolean ?: throw mismatch(node, cls)
            cls == java.lang.Long::class.java || cls == java.lang.Long.TYPE -> number(node, cls).toLong()
            // A Long outside the int range is silently truncated here, while the real client
            // throws DatabaseException.
            cls == java.lang.Integer::class.java || cls == Integer.TYPE -> number(node, cls).toInt()
            cls == java.lang.Double::class.java || cls == java.lang.Double.TYPE -> number(node, cls).toDouble()
            cls == java.lang.Float::class.java || cls == java.lang.Float.TYPE -> number(node, cls).toFloat()
            cls == Any::class.java -> raw(node)
            List::class.java.isAssignableFrom(cls) -> {
                val element = (type as? ParameterizedType)?.actualTypeArguments?.get(0) ?: Any::class.java
                DataSnapshot(key, node).children.mapTo(ArrayList()) { convert(it.value, element) }
            }
            Map::class.java.isAssignableFrom(cls) -> {
                val element = (type as? ParameterizedType)?.actualTypeArguments?.get(1) ?: Any::class.java
                DataSnapshot(key, node).children.associateTo(HashMap<String, Any?>()) { it.key!! to convert(it.value, element) }
            }
            node is Map<*, *> -> bean(node, cls)
            else -> throw mismatch(node, cls)
        }
    }

    private fun bean(node: Map<*, *>, cls: Class<*>): Any {
        val bean = cls.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        for ((name, child) in node) {
            val field = field(cls, name.toString()) ?: continue
            field.set(bean, convert(child, field.genericType))
        }
        return bean
    }

    private fun field(cls: Class<*>, name: String): Field? {
        var c: Class<*>? = cls
        while (c != null && c != Any::class.java) {
            c.declaredFields.firstOrNull { it.name == name && !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) }
                ?.let { it.isAccessible = true; return it }
            c = c.superclass
        }
        return null
    }

    private fun number(node: Any, cls: Class<*>) = node as? Number ?: throw mismatch(node, cls)

    private fun mismatch(node: Any, cls: Class<*>) =
        DatabaseException("Can't convert ${node.javaClass.simpleName} at $key to ${cls.simpleName}")
}
