// Stand-in for the proxy engine library libv2ray (a Go AAR the app calls and that is not rebuilt here):
// the entry points CoreNativeManager calls, and the callback interface the app implements.
package libv2ray

/** Callbacks the engine makes; the app implements them. */
interface CoreCallbackHandler {
    fun startup(): Long

    fun shutdown(): Long

    fun onEmitStatus(code: Long, message: String?): Long
}

object Libv2ray {
    /**
     * The engine reads its geo data files from [envPath]; this stand-in routes without geo data, so
     * there is nothing to prepare.
     */
    @JvmStatic
    fun initCoreEnv(envPath: String?, key: String?) = Unit

    @JvmStatic
    fun newCoreController(handler: CoreCallbackHandler): CoreController = CoreController(handler)
}
