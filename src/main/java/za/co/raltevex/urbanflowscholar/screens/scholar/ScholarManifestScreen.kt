/*
 * Shows one trip's attendance list and lets the scholar user mark each learner boarded, dropped
 * off or not at the pickup point, and then end the trip. When the screen opens, two effects keyed
 * on tripId run: one starts location tracking, asking for permission first if needed, and the
 * other loads the trip through ScholarService. All screen state is remembered Compose state inside
 * ScholarManifestScreen. Each learner action goes through performAttendanceAction, which marks the
 * child busy, runs the suspend call in the screen's coroutine scope and merges the returned
 * ScholarAttendance into the trip with updateAttendanceEntry. Ending the trip needs a
 * confirmation, and tracking stops only after endTrip succeeds.
 */
package za.co.raltevex.urbanflowscholar.screens.scholar

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import za.co.raltevex.urbanflowscholar.model.AttendanceStatus
import za.co.raltevex.urbanflowscholar.model.ScholarAttendance
import za.co.raltevex.urbanflowscholar.model.ScholarTrip
import za.co.raltevex.urbanflowscholar.service.ScholarLocationService
import za.co.raltevex.urbanflowscholar.service.ScholarService

// The scholar's boarding manifest for a trip: every child assigned to the
// vehicle, marked boarded, dropped off or not at the pickup point.

@Composable
fun ScholarManifestScreen(
    tripId: String,
    scholarService: ScholarService,
    onEndedOrBack: () -> Unit,
) {
    // Null until getTrip returns, and it stays null if the load fails; while null, attendance is
    // empty, so the empty-manifest message shows until the load finishes.
    var trip by remember { mutableStateOf<ScholarTrip?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Child ids with a call still running; their buttons are disabled. The set is replaced, never
    // mutated, so Compose sees each change as a new value.
    var busyChildIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    // True only while endTrip is running; it disables the confirm button and swaps the End action
    // for a spinner.
    var endingTrip by remember { mutableStateOf(false) }
    var actionError by remember { mutableStateOf<String?>(null) }
    var endConfirm by remember { mutableStateOf(false) }
    // A non-null entry opens the "not at the pickup point" dialog for that learner; null hides it.
    var notAtPickupFor by remember { mutableStateOf<ScholarAttendance?>(null) }
    // Only the permission callback sets this, so the banner never shows when permission was
    // already held on entry.
    var locationDenied by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Start the phone's location stream for this trip, asking for the
    // permissions first when they are missing.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        val granted = result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        // Either fine or coarse location counts as granted; the POST_NOTIFICATIONS result plays no
        // part in this decision.
        locationDenied = !granted
        if (granted) ScholarLocationService.start(context, tripId)
    }
    // Keyed on tripId, so this runs once per trip id and runs again only if the id changes.
    LaunchedEffect(tripId) {
        if (ScholarLocationService.hasPermission(context)) {
            ScholarLocationService.start(context, tripId)
        } else {
            val permissions = buildList {
                add(Manifest.permission.ACCESS_FINE_LOCATION)
                add(Manifest.permission.ACCESS_COARSE_LOCATION)
                // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so it is
                // added to the request only there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    add(Manifest.permission.POST_NOTIFICATIONS)
                }
            }.toTypedArray()
            permissionLauncher.launch(permissions)
        }
    }

    // Runs separately from the permission effect, so the trip loads whether or not location is
    // granted; a failure only sets loadError.
    LaunchedEffect(tripId) {
        try {
            trip = scholarService.getTrip(tripId)
        } catch (e: Exception) {
            loadError = "Could not load this trip."
        }
    }

    // orEmpty turns both a missing trip and a null attendance list into an empty list.
    val attendance = trip?.attendance.orEmpty()
    // True only for a non-empty list where every entry is DROPPED_OFF or NOT_AT_PICKUP; for
    // example, two dropped off and one not at pickup gives true, but a single ONBOARD or ABSENT
    // entry gives false. It only picks the End button's colour; ending is still allowed.
    val allDroppedOff = attendance.isNotEmpty() &&
        attendance.all {
            it.status == AttendanceStatus.DROPPED_OFF || it.status == AttendanceStatus.NOT_AT_PICKUP
        }
    // Drives the dialog wording: 1 gives "1 learner is still marked onboard", 3 gives "3 learners
    // are still marked onboard", and 0 shows the generic reminder.
    val onboardCount = attendance.count { it.status == AttendanceStatus.ONBOARD }

    // The dialog shows whenever endConfirm is true; the End button in the top bar sets it, and
    // Cancel or dismissing clears it.
    if (endConfirm) {
        AlertDialog(
            onDismissRequest = { endConfirm = false },
            title = { Text("End this trip?") },
            text = {
                Text(
                    if (onboardCount > 0) {
                        "$onboardCount learner${if (onboardCount == 1) " is" else "s are"} " +
                            "still marked onboard. Drop them off first — " +
                            "ending now alerts Scholar Control."
                    } else {
                        "Make sure every learner has been dropped off before ending the trip."
                    },
                )
            },
            confirmButton = {
                TextButton(
                    enabled = !endingTrip,
                    onClick = {
                        endingTrip = true
                        actionError = null
                        scope.launch {
                            // Tracking stops only after the session ends. If endTrip throws,
                            // tracking keeps running and the dialog stays open with the error.
                            try {
                                // The steps run in order: the server ends the trip, then tracking
                                // stops, then the dialog closes, then the caller navigates away. A
                                // throw at endTrip skips all three.
                                scholarService.endTrip(tripId)
                                // Stop tracking once the trip has closed.
                                ScholarLocationService.stop(context)
                                endConfirm = false
                                onEndedOrBack()
                            } catch (e: Exception) {
                                actionError = "Could not end the trip: ${e.message}"
                            } finally {
                                // Runs on success and on failure, so the confirm button is enabled
                                // again and the spinner goes away either way.
                                endingTrip = false
                            }
                        }
                    },
                ) { Text("End trip") }
            },
            dismissButton = {
                TextButton(onClick = { endConfirm = false }) { Text("Cancel") }
            },
        )
    }

    // "Not at the pickup point" confirmation for a learner who never boarded.
    notAtPickupFor?.let { target ->
        AlertDialog(
            onDismissRequest = { notAtPickupFor = null },
            title = { Text("${target.child?.fullName ?: "Learner"} not here?") },
            text = {
                Text(
                    "Mark them as not at the pickup point? This lets the trip " +
                        "be completed even though they won't be travelling. " +
                        "Sign the learner out on the paper manifest the normal way.",
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        notAtPickupFor = null
                        performAttendanceAction(
                            scope, { busyChildIds }, { busyChildIds = it },
                            { actionError = it }, { trip = trip?.updateAttendanceEntry(it) },
                            target, "not at the pickup point",
                        ) {
                            // Builds MarkNotAtPickupAction from the service, trip id and entry and
                            // invokes it; the ScholarAttendance it returns is what
                            // performAttendanceAction merges into the trip.
                            MarkNotAtPickupAction(scholarService, tripId, target)()
                        }
                    },
                ) { Text("Mark as not here") }
            },
            dismissButton = {
                TextButton(onClick = { notAtPickupFor = null }) { Text("Cancel") }
            },
        )
    }

    // The two dialogs above are emitted before the Scaffold, so they sit over the manifest while
    // it stays composed.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Trip manifest") },
                actions = {
                    if (endingTrip) {
                        // While endTrip runs, the End button is replaced by this spinner, so it
                        // cannot be tapped a second time.
                        Box(modifier = Modifier.padding(horizontal = 12.dp)) {
                            CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
                        }
                    } else {
                        TextButton(onClick = { endConfirm = true }) {
                            Text(
                                text = "End",
                                color = if (allDroppedOff) {
                                    // Green when allDroppedOff is true, otherwise the theme's
                                    // error colour, as a warning that learners are still not
                                    // settled.
                                    Color(0xFF0B7A4F)
                                } else {
                                    MaterialTheme.colorScheme.error
                                },
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Shown only after the permission request came back without fine or coarse location.
            if (locationDenied) {
                Text(
                    text = "Location is off, so parents can't follow the vehicle live. " +
                        "Allow location for UrbanFlow Scholar in your phone settings.",
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
            // Holds the latest failure from any attendance action or from endTrip; starting a new
            // attendance action or a new end attempt clears it.
            actionError?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
            when {
                // The when branches are checked in order, so a load error wins over the empty-list
                // message.
                loadError != null -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    // The !! is needed because loadError is a delegated var, which Kotlin cannot
                    // smart-cast even though this branch has already checked it is non-null.
                    Text(text = loadError!!, modifier = Modifier.padding(32.dp))
                }

                // This branch also covers a trip that loaded with no attendance and a trip that
                // has not loaded yet.
                attendance.isEmpty() -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "No children assigned to this vehicle today.",
                        modifier = Modifier.padding(32.dp),
                    )
                }

                else -> LazyColumn(modifier = Modifier.padding(16.dp)) {
                    // Keying by entry id keeps each row tied to its entry when
                    // updateAttendanceEntry replaces the list with a new one.
                    items(attendance, key = { it.id }) { entry ->
                        val busy = entry.childId in busyChildIds
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 5.dp),
                        ) {
                            Column(
                                modifier = Modifier.padding(14.dp),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // Falls back to "Learner" when the attendance entry carries no
                                // child.
                                Text(
                                    text = entry.child?.fullName ?: "Learner",
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 15.sp,
                                )
                                // The grade line is left out entirely when the child or its grade
                                // is null.
                                val grade = entry.child?.grade
                                if (grade != null) {
                                    Text(
                                        text = "Grade $grade",
                                        fontSize = 12.sp,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                                Text(
                                    text = statusLabel(entry.status),
                                    color = statusColor(entry.status),
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 13.sp,
                                    modifier = Modifier.padding(top = 2.dp),
                                )
                                // Shown with a "Guardian:" prefix only when boardingNotes is
                                // non-null.
                                entry.boardingNotes?.let { notes ->
                                    Text(text = "Guardian: $notes", fontSize = 12.sp)
                                }

                                Row(
                                    modifier = Modifier.padding(top = 10.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // Action buttons depend on status: ABSENT offers boarding and
                                    // "Not here", ONBOARD offers drop-off, and DROPPED_OFF and
                                    // NOT_AT_PICKUP get no buttons, so those states cannot be
                                    // changed from this screen.
                                    when (entry.status) {
                                        AttendanceStatus.ABSENT -> Button(
                                            enabled = !busy,
                                            onClick = {
                                                performAttendanceAction(
                                                    scope, { busyChildIds }, { busyChildIds = it },
                                                    { actionError = it }, { trip = trip?.updateAttendanceEntry(it) },
                                                    entry, "boarded",
                                                ) {
                                                    // The updated attendance returned here replaces this
                                                    // row through updateAttendanceEntry.
                                                    scholarService.markBoarded(tripId, entry.childId)
                                                }
                                            },
                                        ) {
                                            // The button stays the same size, but its label
                                            // becomes a spinner while this child's call is
                                            // running.
                                            if (busy) {
                                                CircularProgressIndicator(
                                                    modifier = Modifier.size(16.dp),
                                                    strokeWidth = 2.dp,
                                                    color = MaterialTheme.colorScheme.onPrimary,
                                                )
                                            } else {
                                                Text("Mark boarded")
                                            }
                                        }

                                        AttendanceStatus.ONBOARD -> TextButton(
                                            enabled = !busy,
                                            onClick = {
                                                performAttendanceAction(
                                                    scope, { busyChildIds }, { busyChildIds = it },
                                                    { actionError = it }, { trip = trip?.updateAttendanceEntry(it) },
                                                    entry, "dropped off",
                                                ) {
                                                    scholarService.markDroppedOff(tripId, entry.childId)
                                                }
                                            },
                                        ) {
                                            // An ellipsis stands in for the label while the
                                            // drop-off call is running.
                                            Text(if (busy) "…" else "Mark dropped off")
                                        }

                                        else -> {}
                                    }

                                    // A second button for ABSENT entries only, next to "Mark
                                    // boarded".
                                    if (entry.status == AttendanceStatus.ABSENT) {
                                        Spacer(modifier = Modifier.size(4.dp))
                                        // This button only opens the confirmation dialog; the
                                        // service is called from the dialog's confirm button.
                                        TextButton(
                                            enabled = !busy,
                                            onClick = { notAtPickupFor = entry },
                                        ) {
                                            Text(
                                                "Not here",
                                                color = MaterialTheme.colorScheme.error,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * An exhaustive when over AttendanceStatus with no else branch, so adding an enum constant breaks
 * compilation here until a label is given.
 */
private fun statusLabel(status: AttendanceStatus): String = when (status) {
    AttendanceStatus.ABSENT -> "Not yet boarded"
    AttendanceStatus.ONBOARD -> "Onboard"
    AttendanceStatus.DROPPED_OFF -> "Dropped off"
    AttendanceStatus.NOT_AT_PICKUP -> "Not at the pickup point"
}

/**
 * Same exhaustive mapping as statusLabel, giving each status a colour: gray, amber, green, and
 * HomeColors.red for NOT_AT_PICKUP.
 */
private fun statusColor(status: AttendanceStatus): Color = when (status) {
    AttendanceStatus.ABSENT -> Color.Gray
    AttendanceStatus.ONBOARD -> Color(0xFFFFC107)
    AttendanceStatus.DROPPED_OFF -> Color(0xFF4CAF50)
    AttendanceStatus.NOT_AT_PICKUP -> HomeColors.red
}

/**
 * busyChildIds is passed as a getter rather than a value so that the finally block reads the set
 * as it is when the call ends. For example, A starts and the set is {A}, then B starts and it is
 * {A, B}, and when A finishes {A, B} minus A leaves {B}. A snapshot taken at the start would have
 * reset it to the empty set.
 */
private fun performAttendanceAction(
    scope: CoroutineScope,
    busyChildIds: () -> Set<String>,
    setBusy: (Set<String>) -> Unit,
    setError: (String?) -> Unit,
    applyResult: (ScholarAttendance) -> Unit,
    entry: ScholarAttendance,
    verb: String,
    call: suspend () -> ScholarAttendance,
) {
    // The child is marked busy before the coroutine starts, so its buttons disable on the same
    // frame as the tap.
    setBusy(busyChildIds() + entry.childId)
    // Clears the previous error so that only a failure from this action is shown.
    setError(null)
    scope.launch {
        try {
            // applyResult runs only when call returns; a thrown exception leaves the trip as it
            // was.
            applyResult(call())
        } catch (e: Exception) {
            // With no child on the entry and verb "dropped off", this reads "Could not mark the
            // learner as dropped off: " followed by the exception message.
            setError("Could not mark ${entry.child?.fullName ?: "the learner"} as $verb: ${e.message}")
        } finally {
            // Removes only this child id, on success or failure, so other children's calls still
            // running keep their busy state.
            setBusy(busyChildIds() - entry.childId)
        }
    }
}

// Keeps the child relation when the mutation response doesn't carry it.
private fun ScholarTrip.updateAttendanceEntry(attendance: ScholarAttendance): ScholarTrip {
    // A null attendance list counts as empty, which gives an empty result. Entries are matched by
    // attendance id, and if none matches, the list comes back with the same entries.
    val updated = (this.attendance ?: emptyList()).map { entry ->
        if (entry.id == attendance.id) {
            // When the response has no child, the child from the existing entry is carried over,
            // so names and grades don't disappear after a mark.
            if (attendance.child == null) attendance.copy(child = entry.child) else attendance
        } else {
            entry
        }
    }
    // The trip is copied with only the attendance list replaced; the caller assigns the result
    // back to trip state.
    return copy(attendance = updated)
}
