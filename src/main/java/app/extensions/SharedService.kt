package app.extensions

/**
 * The one service instance shared by the whole process.
 */
class SharedService private constructor() {
    companion object {
        /**
         * Created eagerly with the companion; the private constructor blocks other instances.
         */
        private val instance = SharedService()

        /**
         * Lets Java callers write SharedService.getInstance() without going through Companion.
         */
        @JvmStatic
        fun getInstance(): SharedService = instance
    }
}
