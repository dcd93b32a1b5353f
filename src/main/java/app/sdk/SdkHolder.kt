/*
 * Shares one Store, created eagerly, and one Service, created on first use, through a static
 * instance.
 */
package app.sdk

class SdkHolder {

    val store: Store = Store()

    val service: Service by lazy(::Service)

    fun clear() {
        store.clear()
    }

    /**
     * Calling this creates the Service if it was not yet accessed.
     */
    fun configure(configuration: Configuration) {
        service.configure(configuration)
    }

    companion object {

        @Volatile
        private var sInstance: SdkHolder = SdkHolder()

        @JvmStatic
        val instance: SdkHolder
            get() = sInstance
    }
}
