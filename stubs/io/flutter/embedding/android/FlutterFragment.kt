/*
 * Stand-in for Flutter's FlutterFragment: an androidx Fragment that, when it builds its view,
 * takes the cached engine named in its arguments and builds a FlutterView on it, then calls
 * onFlutterUiDisplayed once that view shows. Build one with CachedEngineFragmentBuilder.
 */
package io.flutter.embedding.android

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache

open class FlutterFragment : Fragment() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val engineId = arguments?.getString(ARG_CACHED_ENGINE_ID)
        val engine = engineId?.let { FlutterEngineCache.getInstance().get(it) }
            ?: throw IllegalStateException("The requested cached FlutterEngine did not exist: '$engineId'")
        flutterEngine = engine
        return FlutterView(requireContext(), engine).apply { post { onFlutterUiDisplayed() } }
    }

    open fun onFlutterUiDisplayed() {}

    open fun shouldRestoreAndSaveState(): Boolean = true

    class CachedEngineFragmentBuilder(private val subclass: Class<out FlutterFragment>, private val engineId: String) {
        @Suppress("UNCHECKED_CAST")
        fun <T : FlutterFragment> build(): T = (subclass.getDeclaredConstructor().newInstance() as T).apply {
            arguments = Bundle().apply { putString(ARG_CACHED_ENGINE_ID, engineId) }
        }
    }

    companion object {
        const val ARG_CACHED_ENGINE_ID = "cached_engine_id"
    }
}
