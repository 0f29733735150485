// Stand-in for Flutter's embedding (not served here): a method call as the Dart side sends it.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {

    /** The value under [key] in the arguments map, or null when there is none. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
