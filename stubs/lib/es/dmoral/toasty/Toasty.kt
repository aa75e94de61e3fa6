// Stand-in for the Toasty library (es.dmoral.toasty, not served by the registries here): only the
// configuration members the app calls. The app shows no Toasty toast, so the applied gravity is
// only kept.
package es.dmoral.toasty

object Toasty {
    @Volatile
    private var gravity: Triple<Int, Int, Int>? = null

    class Config private constructor() {
        private var pending: Triple<Int, Int, Int>? = null

        fun setGravity(gravity: Int, xOffset: Int, yOffset: Int): Config = apply {
            pending = Triple(gravity, xOffset, yOffset)
        }

        /**
         * Unlike Toasty, whose apply sets every configured option, this one stores only the
         * gravity.
         */
        fun apply() {
            Toasty.gravity = pending
        }

        companion object {
            @JvmStatic
            fun getInstance(): Config = Config()
        }
    }
}
