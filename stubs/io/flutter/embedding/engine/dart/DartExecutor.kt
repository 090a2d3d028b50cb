// Stand-in for the Flutter engine's DartExecutor: runs no Dart code, only carries the engine's messenger.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor : BinaryMessenger() {
    val binaryMessenger: BinaryMessenger get() = this
}
