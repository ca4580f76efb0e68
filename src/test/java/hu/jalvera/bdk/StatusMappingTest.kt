/*
 * Runs the authentication, report upload and user repositories against a local HttpServer that
 * answers with a status code the test sets, and checks which bus event classes each answer
 * produces. The server starts in the field initializer and publishes its address in the bdk.origin
 * system property before the init block fetches anything from Koin. A catch-all Otto subscriber
 * collects every posted event. expect sets the status, clears the list, makes the call, then idles
 * the main looper until enough events arrive or 5 s pass, and compares the event classes in order.
 * tearDown stops the server, clears the property and stops Koin.
 */
package hu.jalvera.bdk

import android.os.Looper
import com.squareup.otto.Bus
import com.squareup.otto.Subscribe
import com.sun.net.httpserver.HttpServer
import hu.jalvera.bdk.event.authentication.AuthorizationInformationIsMissingOrInvalidEvent
import hu.jalvera.bdk.event.authentication.PasswordDifficultyNotGoodEvent
import hu.jalvera.bdk.event.common.BadRequestEvent
import hu.jalvera.bdk.event.common.ConflictEvent
import hu.jalvera.bdk.event.common.UnknownErrorEvent
import hu.jalvera.bdk.event.report.ReportPictureUploadErrorEvent
import hu.jalvera.bdk.event.report.ReportSentEvent
import hu.jalvera.bdk.event.user.NoProfileImageEvent
import hu.jalvera.bdk.event.user.NoProfilePictureToDeleteEvent
import hu.jalvera.bdk.event.user.PasswordChangedEvent
import hu.jalvera.bdk.event.user.ProfileImageUploadErrorEvent
import hu.jalvera.bdk.repository.AuthenticationRepository
import hu.jalvera.bdk.repository.ReportUploadRepository
import hu.jalvera.bdk.repository.UserItemRepository
import hu.jalvera.bdk.repository.model.LoginData
import hu.jalvera.bdk.repository.model.RegistrationData
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import kotlin.reflect.KClass
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The repositories' mapping of answers to bus events, for the status codes that the stand-in
 * server does not give: a server here answers every request with the status it is set to.
 */
@RunWith(RobolectricTestRunner::class)
class StatusMappingTest {
    /**
     * Status for every path that does not contain "/reports/".
     */
    private var status = 200
    /**
     * Status for paths containing "/reports/", so that in one send the report request and a
     * request under it can get different answers.
     */
    private var pictureStatus = 200
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val status = if (exchange.requestURI.path.contains("/reports/")) pictureStatus else status
            // A 200 carries the bare body 7, which parses as a number, as a created report's id
            // would. Any other status carries a JSON message naming it, e.g. {"message":"status
            // 409"}.
            val body = (if (status == 200) "7" else """{"message":"status $status"}""").toByteArray()
            // The length is sent up front, so the body is written with a fixed length. Closing the
            // stream through use ends the exchange.
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
        // Port 0 lets the system pick a free port, which is read back here from address.
        System.setProperty("bdk.origin", "http://127.0.0.1:${address.port}")
    }
    private val events = mutableListOf<Any>()
    private val collector = object {
        @Subscribe
        fun onEvent(event: Any) {
            events += event
        }
    }

    /**
     * Reads from the global Koin context, so Koin must already be started when the test instance
     * is built.
     */
    private inline fun <reified T : Any> get(): T = KoinContextHandler.get().get()

    init {
        // Registering in init ensures that events from the first call are already collected.
        get<Bus>().register(collector)
    }

    @After
    fun tearDown() {
        server.stop(0)
        System.clearProperty("bdk.origin")
        // Stops the global Koin context that get() reads from.
        stopKoin()
    }

    /**
     * expected lists event classes in the order they must be posted. Collection stops as soon as
     * that many events have arrived, so events posted after that point are not compared. Too few
     * events fail after 5 s, with the status in the message.
     */
    private fun expect(status: Int, vararg expected: KClass<*>, call: () -> Unit) {
        this.status = status
        events.clear()
        call()
        val end = System.currentTimeMillis() + 5000
        while (events.size < expected.size && System.currentTimeMillis() < end) {
            // Each round runs 20 ms of work posted to the main looper, then sleeps briefly so the
            // network threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
        assertEquals("status $status", expected.toList(), events.map { it::class })
    }

    @Test
    fun authenticationErrorsBecomeTheirEvents() {
        val repository = get<AuthenticationRepository>()
        // A 500 becomes UnknownErrorEvent for register, both social logins, login and logout
        // alike.
        expect(500, UnknownErrorEvent::class) { repository.register(RegistrationData("Név", "a@example.com", "titok1234")) }
        expect(500, UnknownErrorEvent::class) { repository.login(LoginData("a@example.com", "titok1234")) }
        expect(500, UnknownErrorEvent::class) { repository.googleLogin("token") }
        expect(500, UnknownErrorEvent::class) { repository.facebookLogin("token") }
        // logout is the only call here checked on 400, which maps to
        // AuthorizationInformationIsMissingOrInvalidEvent.
        expect(400, AuthorizationInformationIsMissingOrInvalidEvent::class) { repository.logout() }
        expect(500, UnknownErrorEvent::class) { repository.logout() }
    }

    @Test
    fun reportUploadErrorsBecomeTheirEvents() {
        val repository = get<ReportUploadRepository>()
        val picture = File.createTempFile("report", ".jpg").apply { writeBytes(ByteArray(10)) }
        // Idles first so the repository's live data has its value, then sets an event type on it
        // before every send.
        fun send() {
            shadowOf(Looper.getMainLooper()).idle()
            repository.reportUploadDataLiveData.value!!.eventTypeId = 1
            repository.sendReportAndImage(picture)
        }
        // Here the report request itself fails, and 409, 400, 401 and 500 each map to their own
        // event class.
        expect(409, ConflictEvent::class) { send() }
        expect(400, BadRequestEvent::class) { send() }
        expect(401, AuthorizationInformationIsMissingOrInvalidEvent::class) { send() }
        expect(500, UnknownErrorEvent::class) { send() }
        // Now the report request succeeds with body 7 while the "/reports/" path gets the listed
        // status. ReportSentEvent must come first, then the picture's event: 409 and 400 both give
        // ReportPictureUploadErrorEvent, while 401 and 500 give the general events.
        for ((status, event) in listOf(409 to ReportPictureUploadErrorEvent::class, 400 to ReportPictureUploadErrorEvent::class,
                401 to AuthorizationInformationIsMissingOrInvalidEvent::class, 500 to UnknownErrorEvent::class)) {
            pictureStatus = status
            expect(200, ReportSentEvent::class, event) { send() }
        }
    }

    @Test
    fun userRepositoryErrorsBecomeTheirEvents() {
        val repository = get<UserItemRepository>()
        // Five calls, each checked for the same mapping of 401 and 500; saveFCMToken is wrapped in
        // a lambda because it takes an argument.
        for (call in listOf(repository::getUserItem, repository::getProfileImage, repository::deleteProfilePicture,
                repository::deleteProfile, { repository.saveFCMToken("fcm") })) {
            expect(401, AuthorizationInformationIsMissingOrInvalidEvent::class, call = call)
            expect(500, UnknownErrorEvent::class, call = call)
        }
        // Only these two image calls are checked on 404, and each maps it to its own event.
        expect(404, NoProfileImageEvent::class) { repository.getProfileImage() }
        expect(404, NoProfilePictureToDeleteEvent::class) { repository.deleteProfilePicture() }

        // The password is set once and reused by all three changePassword calls below.
        repository.setPassword("jelszo1234")
        expect(400, PasswordDifficultyNotGoodEvent::class) { repository.changePassword() }
        expect(401, AuthorizationInformationIsMissingOrInvalidEvent::class) { repository.changePassword() }
        // A 200 on changePassword must post PasswordChangedEvent, not just the absence of an error
        // event.
        expect(200, PasswordChangedEvent::class) { repository.changePassword() }

        // A profile image file is set and the main looper idled before the uploads. Both 400 and
        // 409 on upload become ProfileImageUploadErrorEvent.
        repository.setProfileImageFile(File.createTempFile("profil", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) })
        shadowOf(Looper.getMainLooper()).idle()
        expect(400, ProfileImageUploadErrorEvent::class) { repository.uploadProfileImage() }
        expect(409, ProfileImageUploadErrorEvent::class) { repository.uploadProfileImage() }
        expect(401, AuthorizationInformationIsMissingOrInvalidEvent::class) { repository.uploadProfileImage() }
        expect(500, UnknownErrorEvent::class) { repository.uploadProfileImage() }
    }
}
