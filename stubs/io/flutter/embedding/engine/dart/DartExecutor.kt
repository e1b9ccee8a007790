// Stand-in for the Flutter embedding's DartExecutor: it runs no Dart, and is the engine's messenger.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor : BinaryMessenger {
    override val handlers = HashMap<String, Any>()
    val binaryMessenger: BinaryMessenger get() = this
}
