// Stand-in for moe.banana:jsonapi2 (not served by Maven Central): JSON:API documents read with
// Moshi. Only what this app calls: Resource (id), Document (asArrayDocument) and the Moshi adapter
// factory for Document. Written from the app's callers and the JSON:API format.
package moe.banana.jsonapi2

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.io.IOException
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.Type

/** A JSON:API resource object; subclasses hold its attributes as fields. */
open class Resource {
    var id: String? = null
}

/** A JSON:API top-level document; its primary data is one resource or an array of them. */
open class Document(internal val data: List<Resource>) {
    fun asArrayDocument(): ArrayDocument = this as? ArrayDocument ?: ArrayDocument(data)
}

/** A document whose primary data is an array: the resources in order. */
class ArrayDocument(data: List<Resource>) : Document(data), List<Resource> by data

/**
 * Moshi adapters for Document: each resource's "type" picks its class in [types], "id" and
 * "attributes" fill its fields by name. Resources of other types are skipped.
 */
class DocumentAdapterFactory(private val types: Map<String, Class<out Resource>>) : JsonAdapter.Factory {

    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        if (type !is Class<*> || !Document::class.java.isAssignableFrom(type)) return null
        return DocumentAdapter(types, moshi)
    }

    private class DocumentAdapter(val types: Map<String, Class<out Resource>>, val moshi: Moshi) : JsonAdapter<Document>() {

        override fun fromJson(reader: JsonReader): Document? {
            val root = reader.readJsonValue() as? Map<*, *> ?: throw IOException("not a JSON:API document")
            return when (val data = root["data"]) {
                is List<*> -> ArrayDocument(data.mapNotNull { resource(it as Map<*, *>) })
                is Map<*, *> -> Document(listOfNotNull(resource(data)))
                else -> Document(emptyList())
            }
        }

        private fun resource(json: Map<*, *>): Resource? {
            val type = types[json["type"]] ?: return null
            val resource = type.getDeclaredConstructor().newInstance()
            resource.id = json["id"]?.toString()
            (json["attributes"] as? Map<*, *>)?.forEach { (name, value) ->
                val field = field(type, name.toString()) ?: return@forEach
                field.set(resource, moshi.adapter<Any>(field.genericType).fromJsonValue(value))
            }
            return resource
        }

        private fun field(type: Class<*>, name: String): Field? {
            var c: Class<*>? = type
            while (c != null) {
                c.declaredFields.firstOrNull { it.name == name && !Modifier.isStatic(it.modifiers) }
                    ?.let { it.isAccessible = true; return it }
                c = c.superclass
            }
            return null
        }

        override fun toJson(writer: JsonWriter, value: Document?) {
            throw UnsupportedOperationException("documents are only read")
        }
    }
}
