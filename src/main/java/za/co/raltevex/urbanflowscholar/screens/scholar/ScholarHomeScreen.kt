/*
 * Builds the driver's home tab from one ScholarHome loaded through ScholarService. From that home
 * it drives two actions: starting or resuming a trip, and sending an SOS. All screen state lives
 * in remembered MutableState holders, and the SOS dialog buttons get those holders directly, so
 * their clicks update this screen's message line and close the dialog. A refreshTrigger change
 * reloads the home. freshLocation supplies the single location fix that SOS sends, and Tile frames
 * the clearance and vehicle cards.
 */
package za.co.raltevex.urbanflowscholar.screens.scholar

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import za.co.raltevex.urbanflowscholar.data.ApiException
import za.co.raltevex.urbanflowscholar.model.ScholarHome
import za.co.raltevex.urbanflowscholar.service.ScholarLocationService
import za.co.raltevex.urbanflowscholar.service.ScholarService

/** How long SOS waits for a fresh fix before giving up. */
private const val FRESH_FIX_WAIT_MS = 10_000L

/**
 * Home tab: the driver's day at a glance, the trip start button, the ways to the pre-trip check,
 * schools and settings, and SOS.
 */
@Composable
fun ScholarHomeScreen(
    scholarService: ScholarService,
    refreshTrigger: Int,
    onGoToManifest: (String) -> Unit,
    onOpenTab: (Int) -> Unit,
    onOpenSettings: () -> Unit,
) {
    // Tied to this composition, so start-trip and SOS coroutines are cancelled when the screen
    // leaves.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Null until the first load succeeds; it picks between the spinner and the content below.
    val home = remember { mutableStateOf<ScholarHome?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    // One message line shared by start-trip failures and SOS results; an empty string hides it.
    val info = remember { mutableStateOf("") }
    // True while startTrip is in flight; it disables the start button and is handed to the
    // button's content.
    val starting = remember { mutableStateOf(false) }
    // Shared by the main SOS button and both dialog buttons, so none of them can act mid-send.
    val sosBusy = remember { mutableStateOf(false) }
    // Opens the confirmation dialog; SendSosButton clears it when its send finishes,
    // CancelSosButton when tapped.
    val sosConfirm = remember { mutableStateOf(false) }

    // Reloads whenever the trigger changes; a failed reload keeps the last home on screen.
    LaunchedEffect(refreshTrigger) {
        try {
            home.value = scholarService.home()
            loadError.value = null
        } catch (e: Exception) {
            // When the home is still null, this error replaces the spinner, so a failed first load
            // shows only the greeting and this message.
            loadError.value = "Could not load your day. Check your connection."
        }
    }

    if (sosConfirm.value) {
        // A tap outside or a back press is ignored while sosBusy is set, so the dialog stays up
        // until the send finishes.
        AlertDialog(
            onDismissRequest = { if (!sosBusy.value) sosConfirm.value = false },
            title = { Text("Send SOS?") },
            text = { Text("Scholar Control is alerted with your location at once.") },
            confirmButton = { SendSosButton(scope, context, scholarService, sosBusy, home, info, sosConfirm)() },
            dismissButton = { CancelSosButton(sosConfirm, sosBusy)() },
        )
    }

    Column(
        Modifier.fillMaxSize().background(HomeColors.bg).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Read once into a local so the smart cast to non-null holds through the else branch.
        val h = home.value
        // A non-null firstName is added after a comma; with no home or a null firstName the text
        // is just "Hello".
        Text(
            "Hello${h?.firstName?.let { ", $it" } ?: ""}",
            color = HomeColors.navy, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold,
        )
        loadError.value?.let { Text(it, color = HomeColors.red) }
        if (info.value.isNotEmpty()) Text(info.value, color = HomeColors.navy, fontSize = 14.sp)
        if (h == null) {
            // The spinner shows only while the first load is pending; after it fails, nothing
            // appears here but the error above.
            if (loadError.value == null) {
                Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = HomeColors.green)
                }
            }
        } else {
            // Clearance
            Tile(if (h.cleared.ok) HomeColors.greenSoft else HomeColors.redSoft) {
                // The clearance's ok flag picks green or red for both the tile and its title.
                Text(h.cleared.title, color = if (h.cleared.ok) HomeColors.green else HomeColors.red, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                if (h.cleared.detail.isNotEmpty()) Text(h.cleared.detail, color = HomeColors.navy, fontSize = 14.sp)
                // Each reason becomes its own bulleted line; an empty list adds none.
                h.cleared.reasons.forEach { Text("•  $it", color = HomeColors.navy, fontSize = 13.sp) }
            }

            Button(
                onClick = {
                    val active = h.activeTripId
                    if (active != null) {
                        // An active trip is reopened directly, with no network call and without
                        // touching starting.
                        onGoToManifest(active)
                    } else {
                        starting.value = true
                        // Clears an older message so a stale SOS or start error doesn't sit beside
                        // the new attempt.
                        info.value = ""
                        scope.launch {
                            try {
                                // Navigation happens only after startTrip returns, using the id of
                                // the trip it created.
                                onGoToManifest(scholarService.startTrip().id)
                            } catch (e: ApiException) {
                                // A server error with no message falls back to this text.
                                info.value = e.message ?: "Could not start the trip."
                            } catch (e: Exception) {
                                info.value = "Could not start the trip. Check your connection."
                            } finally {
                                // Also runs on success, so the button is re-enabled after
                                // navigation has been requested.
                                starting.value = false
                            }
                        }
                    }
                },
                enabled = !starting.value,
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = HomeColors.greenBright, contentColor = Color.White),
            ) { ScholarHomeScreenStartContent(h, starting)(this) }

            // Vehicle and today's pre-trip check
            Tile(HomeColors.tile) {
                val v = h.vehicle
                if (v == null) {
                    Text("No vehicle assigned", color = HomeColors.muted, fontSize = 14.sp)
                } else {
                    // A null make or model is dropped; if both are null the join is blank and
                    // "Your vehicle" is shown.
                    Text(listOfNotNull(v.make, v.model).joinToString(" ").ifBlank { "Your vehicle" }, color = HomeColors.navy, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // Null registration and colour are skipped, but seats always shows, e.g. a
                    // null colour gives "registration · 14 seats".
                    Text(listOfNotNull(v.registration, v.colour, "${v.seats} seats").joinToString(" · "), color = HomeColors.muted, fontSize = 14.sp)
                }
                val vc = h.vehicleCheck
                // The order decides the case, and && binds before ||. A null check or one not done
                // and not blocked reads as not done. Any blockedSince wins next, even if doneToday
                // is true. After that, defects decide between the last two.
                val (checkText, checkOk) = when {
                    vc == null || !vc.doneToday && vc.blockedSince == null -> "Today's pre-trip check not done yet" to false
                    vc.blockedSince != null -> "Held since ${vc.blockedSince}: ${vc.blockedItems.joinToString(", ")}" to false
                    // A check with defects still counts as done, so the line is green; a null time
                    // shows as a dash.
                    vc.defects > 0 -> "Pre-trip check done at ${vc.at ?: "–"} · ${vc.defects} item(s) to fix" to true
                    else -> "Pre-trip check done at ${vc.at ?: "–"} — everything OK" to true
                }
                // checkOk only chooses the colour of this line.
                Text(checkText, color = if (checkOk) HomeColors.green else HomeColors.red, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
            }

            // Equal weights split the row into three buttons of the same width.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Narrow side padding keeps each word whole on a 320 dp screen.
                val pad = PaddingValues(horizontal = 4.dp, vertical = 8.dp)
                // onOpenTab gets index 5 here and 6 for Schools; what each index opens is up to
                // the caller.
                OutlinedButton(onClick = { onOpenTab(5) }, modifier = Modifier.weight(1f), contentPadding = pad) { Text("Pre-trip check", color = HomeColors.navy) }
                OutlinedButton(onClick = { onOpenTab(6) }, modifier = Modifier.weight(1f), contentPadding = pad) { Text("Schools", color = HomeColors.navy) }
                OutlinedButton(onClick = onOpenSettings, modifier = Modifier.weight(1f), contentPadding = pad) { Text("Settings", color = HomeColors.navy) }
            }

            // Today's schedule
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(HomeColors.schedule).padding(14.dp),
            ) {
                Text("Today's schedule", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // An empty schedule shows this line under the header in place of any rows.
                if (h.schedule.isEmpty()) Text("Nothing scheduled today.", color = Color.White, fontSize = 14.sp)
                h.schedule.forEach { stop ->
                    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The fixed 56 dp time column keeps the timeline bars lined up across
                        // rows.
                        Text(stop.time, color = HomeColors.greenBright, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(56.dp))
                        Box(Modifier.width(2.dp).height(36.dp).background(HomeColors.scheduleLine))
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(stop.title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            // Pluralises the count (1 learner, 0 learners, 3 learners) and drops a
                            // blank subtitle, leaving only the count.
                            val sub = listOf(stop.subtitle, "${stop.learners} learner${if (stop.learners == 1) "" else "s"}").filter { it.isNotBlank() }
                            Text(sub.joinToString(" · "), color = Color(0xFFB8C4D9), fontSize = 12.sp)
                        }
                        // The stop's state string is shown as is at the end of the row.
                        Text(stop.state, color = Color(0xFFB8C4D9), fontSize = 12.sp)
                    }
                }
            }

            // Counts the learners list itself, not the per-stop learner numbers in the schedule.
            Text("${h.learners.size} learner${if (h.learners.size == 1) "" else "s"} on your vehicle", color = HomeColors.muted, fontSize = 14.sp)

            // Only opens the confirmation, since SendSosButton does the sending; the button stays
            // disabled while a send runs.
            Button(
                onClick = { sosConfirm.value = true },
                enabled = !sosBusy.value,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                colors = ButtonDefaults.buttonColors(containerColor = HomeColors.red, contentColor = Color.White),
            ) { Text("SOS", fontSize = 17.sp, fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * Shared card frame: a rounded, bordered, padded column in the background colour the caller picks,
 * used for the clearance and vehicle tiles.
 */
@Composable
internal fun Tile(background: Color, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(background)
            .border(1.dp, HomeColors.tileBorder, RoundedCornerShape(16.dp)).padding(14.dp),
    ) { content() }
}

/**
 * One fresh fix from the enabled providers, or null without location permission, with no enabled
 * provider, or when none arrives in time.
 */
@SuppressLint("MissingPermission")
internal suspend fun freshLocation(context: Context): Location? {
    // Returns null before touching LocationManager when permission is missing, so the requests
    // below never run without it.
    if (!ScholarLocationService.hasPermission(context)) return null
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // Tries both GPS and network, but only the providers enabled right now; a disabled one is left
    // out rather than requested.
    val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .filter { locationManager.isProviderEnabled(it) }
    // With no provider enabled nothing could resume the coroutine, so it returns at once instead
    // of waiting out the timeout.
    if (providers.isEmpty()) return null
    // After FRESH_FIX_WAIT_MS without a fix the block is cancelled and null is returned, which
    // also runs the cancellation cleanup registered below.
    return withTimeoutOrNull(FRESH_FIX_WAIT_MS) {
        // The listener gets the manager and the continuation, and resuming is left to it.
        suspendCancellableCoroutine { cont ->
            val listener = ScholarHomeScreenFreshLocationListener(locationManager, cont)
            providers.forEach {
                // Zero minimum time and distance ask for updates as soon as any arrive; the main
                // looper means callbacks run on the main thread.
                locationManager.requestLocationUpdates(it, 0L, 0f, listener, Looper.getMainLooper())
            }
            // Hands the manager and listener to the cleanup on a timeout or on cancellation by the
            // caller.
            cont.invokeOnCancellation(ScholarHomeScreenFreshLocationCleanup(locationManager, listener))
        }
    }
}
