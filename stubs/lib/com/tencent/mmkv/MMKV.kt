// Stand-in for MMKV (com.tencent:mmkv): the library is served, but its native part is built for
// Android's libc and cannot load in this JVM host. A key-value store with the members the app
// calls, one file per store id under the root directory given to initialize, rewritten whole on
// every change, so a store opened after a restart reads what the previous one wrote.
package com.tencent.mmkv

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File

class MMKV private constructor(private val file: File) {
    private val values = LinkedHashMap<String, Any>()

    init {
        if (file.isFile) {
            DataInputStream(file.inputStream().buffered()).use { input ->
                repeat(input.readInt()) {
                    val key = input.readText()
                    values[key] = when (val type = input.readByte().toInt()) {
                        T_STRING -> input.readText()
                        T_INT -> input.readInt()
                        T_LONG -> input.readLong()
                        T_FLOAT -> input.readFloat()
                        T_BOOL -> input.readBoolean()
                        T_SET -> List(input.readInt()) { input.readText() }.toHashSet()
                        else -> error("Unknown MMKV value type $type in $file")
                    }
                }
            }
        }
    }

    fun encode(key: String, value: String?): Boolean = put(key, value)
    fun encode(key: String, value: Int): Boolean = put(key, value)
    fun encode(key: String, value: Long): Boolean = put(key, value)
    fun encode(key: String, value: Float): Boolean = put(key, value)
    fun encode(key: String, value: Boolean): Boolean = put(key, value)
    fun encode(key: String, value: Set<String>?): Boolean = put(key, value?.let(::HashSet))

    fun decodeString(key: String, defaultValue: String?): String? = read(key) ?: defaultValue
    fun decodeInt(key: String, defaultValue: Int): Int = read(key) ?: defaultValue
    fun decodeLong(key: String, defaultValue: Long): Long = read(key) ?: defaultValue
    fun decodeFloat(key: String, defaultValue: Float): Float = read(key) ?: defaultValue
    fun decodeBool(key: String, defaultValue: Boolean): Boolean = read(key) ?: defaultValue

    // Copies, so a caller that edits the returned set does not edit the stored one.
    fun decodeStringSet(key: String, defaultValue: Set<String>?): Set<String>? =
        read<HashSet<String>>(key)?.let(::HashSet) ?: defaultValue

    @Synchronized
    fun containsKey(key: String): Boolean = key in values

    @Synchronized
    fun allKeys(): Array<String>? = values.keys.toTypedArray().takeIf { it.isNotEmpty() }

    @Synchronized
    fun removeValueForKey(key: String) {
        if (values.remove(key) != null) save()
    }

    @Synchronized
    fun clearAll() {
        values.clear()
        save()
    }

    // A value of another type than the one asked for reads as missing.
    private inline fun <reified T> read(key: String): T? = synchronized(this) { values[key] } as? T

    // A null value removes the key, as MMKV does.
    @Synchronized
    private fun put(key: String, value: Any?): Boolean {
        if (value == null) values.remove(key) else values[key] = value
        return save()
    }

    private fun save(): Boolean = runCatching {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.writeInt(values.size)
            values.forEach { (key, value) ->
                out.writeText(key)
                when (value) {
                    is String -> { out.writeByte(T_STRING); out.writeText(value) }
                    is Int -> { out.writeByte(T_INT); out.writeInt(value) }
                    is Long -> { out.writeByte(T_LONG); out.writeLong(value) }
                    is Float -> { out.writeByte(T_FLOAT); out.writeFloat(value) }
                    is Boolean -> { out.writeByte(T_BOOL); out.writeBoolean(value) }
                    else -> {
                        val set = value as Set<*>
                        out.writeByte(T_SET)
                        out.writeInt(set.size)
                        set.forEach { out.writeText(it as String) }
                    }
                }
            }
        }
        // Written beside the store and renamed over it, so a reader never sees half a file.
        val temp = File(file.path + ".tmp")
        temp.writeBytes(bytes.toByteArray())
        temp.renameTo(file)
    }.getOrDefault(false)

    companion object {
        const val MULTI_PROCESS_MODE = 2

        private const val T_STRING = 1
        private const val T_INT = 2
        private const val T_LONG = 3
        private const val T_FLOAT = 4
        private const val T_BOOL = 5
        private const val T_SET = 6

        private var rootDir: File? = null
        private val stores = HashMap<String, MMKV>()

        /** Root directory filesDir/mmkv, as MMKV uses; stores opened before are dropped. */
        @JvmStatic
        @Synchronized
        fun initialize(context: Context): String {
            val root = File(context.filesDir, "mmkv").apply { mkdirs() }
            rootDir = root
            stores.clear()
            return root.path
        }

        // The host runs the app's processes as one, so every [mode] shares the same store.
        @JvmStatic
        @Synchronized
        fun mmkvWithID(mmapID: String, mode: Int): MMKV {
            val root = checkNotNull(rootDir) { "MMKV.initialize must be called first" }
            return stores.getOrPut(mmapID) { MMKV(File(root, mmapID)) }
        }

        private fun DataOutputStream.writeText(text: String) {
            val bytes = text.toByteArray(Charsets.UTF_8)
            writeInt(bytes.size)
            write(bytes)
        }

        private fun DataInputStream.readText(): String =
            String(ByteArray(readInt()).also(::readFully), Charsets.UTF_8)
    }
}
