// Stand-in for Flutter's engine (a host program): it holds the messenger that joins the
// platform channels to the Dart side, which the caller plays.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
