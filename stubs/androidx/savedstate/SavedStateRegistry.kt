/*
 * Stand-in for AndroidX SavedState's registry and controller, for this host alone: the Android
 * activity (Bundle) and desktop Compose (SavedState) share one copy of these classes here, so each
 * member comes in both forms. State lives for the process; nothing is recreated.
 */
package androidx.savedstate

import android.os.Bundle

class SavedStateRegistry internal constructor() {
    fun interface SavedStateProvider { fun saveState(): Bundle }
    interface AutoRecreated { fun onRecreated(owner: SavedStateRegistryOwner) }

    private val providers = LinkedHashMap<String, SavedStateProvider>()
    internal var restored: Bundle? = null

    fun registerSavedStateProvider(key: String, provider: SavedStateProvider) {
        require(providers.putIfAbsent(key, provider) == null) { "SavedStateProvider with the given key is already registered" }
    }
    fun unregisterSavedStateProvider(key: String) { providers.remove(key) }
    fun getSavedStateProvider(key: String): SavedStateProvider? = providers[key]
    fun consumeRestoredStateForKey(key: String): Bundle? = restored?.getBundle(key)?.also { restored?.remove(key) }
    @JvmName("consumeRestoredStateForKey") fun consumeRestoredSavedState(key: String): SavedState? = null
    fun runOnNextRecreation(clazz: Class<out AutoRecreated>) {}
    internal fun save(out: Bundle) = providers.forEach { (key, provider) -> out.putBundle(key, provider.saveState()) }
}

class SavedStateRegistryController private constructor() {
    val savedStateRegistry = SavedStateRegistry()
    fun performAttach() {}
    fun performRestore(savedState: Bundle?) { savedStateRegistry.restored = savedState }
    @JvmName("performRestore") fun performRestoreSavedState(savedState: SavedState?) {}
    fun performSave(outBundle: Bundle) = savedStateRegistry.save(outBundle)
    @JvmName("performSave") fun performSaveSavedState(outState: SavedState) {}

    companion object {
        @JvmStatic fun create(owner: SavedStateRegistryOwner) = SavedStateRegistryController()
    }
}
