// Test fixtures named as the fragment library's classes that the visitor matches.
package androidx.fragment.app

import android.content.Intent

open class Fragment {
    /**
     * The bodies are empty, so every call the tests record comes from injected hooks.
     */
    open fun setUserVisibleHint(isVisibleToUser: Boolean) {}
}

open class FragmentActivity {
    open fun onNewIntent(intent: Intent) {}
}
