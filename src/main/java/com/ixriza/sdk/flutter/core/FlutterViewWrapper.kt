package com.ixriza.sdk.flutter.core

import android.content.Context
import android.widget.FrameLayout

/** The extra layer around the FlutterView that SdkFlutterFragment hands out as its view. */
class FlutterViewWrapper(context: Context) : FrameLayout(context)
