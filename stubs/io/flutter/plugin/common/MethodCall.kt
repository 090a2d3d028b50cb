// Stand-in for the Flutter engine's MethodCall (the engine's embedding is served by no registry here):
// a method's name and its arguments, a map as the engine's standard codec hands them on.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
