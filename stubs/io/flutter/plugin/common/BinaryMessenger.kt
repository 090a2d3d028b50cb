// Stand-in for the Flutter engine's binary messenger. The real one carries encoded calls between Dart and
// the platform; here they pass as objects. setMethodCallHandler is what MethodChannel uses; send is the
// engine's side: it hands a call to the channel's handler, whose answer comes back through reply.
package io.flutter.plugin.common

open class BinaryMessenger {
    private val handlers = linkedMapOf<String, MethodChannel.MethodCallHandler>()

    val channels: Set<String> get() = handlers.keys

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** A channel with no handler answers notImplemented, as the engine does. */
    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result) =
        handlers[channel]?.onMethodCall(call, reply) ?: reply.notImplemented()
}
