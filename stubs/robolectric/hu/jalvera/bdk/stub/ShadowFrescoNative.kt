// Stand-in for Fresco's native libraries (libimagepipeline, libnative-imagetranscoder), which are
// built for Android devices only and so can't be loaded on the JVM: the native memory of Fresco's
// NativeMemoryChunk is kept in Java byte arrays, addressed like native memory (a chunk's pointer
// plus an offset), and NativeCodeSetup tells Fresco that no other native code is there, so that it
// takes its Java transcoder. With them Fresco fetches, pools and decodes images under Robolectric.
// Registered in src/test/resources/robolectric.properties for the tests and the start run.
package hu.jalvera.bdk.stub

import java.util.TreeMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "com.facebook.imagepipeline.memory.NativeMemoryChunk", isInAndroidSdk = false)
class ShadowNativeMemoryChunk {
    companion object {
        private val chunks = TreeMap<Long, ByteArray>()
        private var next = 0x1000L

        /** The chunk that holds [pointer], and the pointer's offset in it. */
        private fun at(pointer: Long): Pair<ByteArray, Int> = synchronized(chunks) {
            val (start, bytes) = chunks.floorEntry(pointer) ?: error("bad pointer $pointer")
            bytes to (pointer - start).toInt()
        }

        @JvmStatic
        @Implementation
        fun __staticInitializer__() = Unit

        /**
         * Memory comes zeroed, unlike malloc in Fresco's native code. The 0x1000 gap after each
         * chunk makes an overrun throw rather than reach the next chunk.
         */
        @JvmStatic
        @Implementation
        fun nativeAllocate(size: Int): Long = synchronized(chunks) {
            val pointer = next
            chunks[pointer] = ByteArray(size)
            next += size + 0x1000L
            pointer
        }

        @JvmStatic
        @Implementation
        fun nativeFree(pointer: Long) {
            synchronized(chunks) { chunks.remove(pointer) }
        }

        @JvmStatic
        @Implementation
        fun nativeCopyToByteArray(pointer: Long, target: ByteArray, offset: Int, count: Int) {
            val (bytes, start) = at(pointer)
            System.arraycopy(bytes, start, target, offset, count)
        }

        @JvmStatic
        @Implementation
        fun nativeCopyFromByteArray(pointer: Long, source: ByteArray, offset: Int, count: Int) {
            val (bytes, start) = at(pointer)
            System.arraycopy(source, offset, bytes, start, count)
        }

        @JvmStatic
        @Implementation
        fun nativeMemcpy(target: Long, source: Long, count: Int) {
            val (to, toStart) = at(target)
            val (from, fromStart) = at(source)
            System.arraycopy(from, fromStart, to, toStart, count)
        }

        @JvmStatic
        @Implementation
        fun nativeReadByte(pointer: Long): Byte = at(pointer).let { (bytes, start) -> bytes[start] }
    }
}

@Implements(className = "com.facebook.imagepipeline.core.NativeCodeSetup", isInAndroidSdk = false)
class ShadowNativeCodeSetup {
    companion object {
        @JvmStatic
        @Implementation
        fun getUseNativeCode() = false
    }
}
