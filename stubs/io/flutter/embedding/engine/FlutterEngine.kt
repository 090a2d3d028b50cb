// Stand-in for the Flutter engine: no renderer and no Dart VM, only the executor whose messenger carries calls.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
