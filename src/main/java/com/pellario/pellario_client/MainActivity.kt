/*
 * Android activity hosting Flutter content, with all behavior inherited unchanged from
 * FlutterActivity.
 */
package com.pellario.pellario_client

import io.flutter.embedding.android.FlutterActivity

class MainActivity: FlutterActivity()
