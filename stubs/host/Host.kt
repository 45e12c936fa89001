// The host's part of running the app under Robolectric, done before MainActivity starts, as a
// phone has it done before any app runs: the Android Keystore stand-in, Firebase's init provider
// (which Robolectric does not create from the manifest) and the app's API on this machine (the
// stand-in server, which ApiConfig is pointed at through its system property).
package stubs.host

import com.google.firebase.provider.FirebaseInitProvider
import java.net.URI
import org.robolectric.Robolectric
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.server.ScholarApiStub

object Host {
    private var server: ScholarApiStub? = null

    /**
     * A new API stand-in with the seed's state. ApiConfig reads the address once per class
     * loader, so a restart keeps the port.
     */
    fun freshServer(seedJson: String? = null): ScholarApiStub {
        val port = server?.let { URI(it.hostUrl).port } ?: 0
        server?.stop()
        val s = if (seedJson == null) ScholarApiStub.start(port = port) else ScholarApiStub.startWithSeed(seedJson, port = port)
        System.setProperty("urbanflow.api.host", s.hostUrl)
        server = s
        return s
    }

    /** Everything the app finds in place when it starts; returns the API stand-in. */
    fun boot(): ScholarApiStub {
        val s = freshServer()
        AndroidKeyStoreStandIn.install()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "za.co.raltevex.urbanflowscholar.firebaseinitprovider")
        return s
    }
}
