/*
 * Shows a scholar's trip history as a list loaded from ScholarService, and swaps to a detail view
 * for one trip when a row is tapped. The list screen keeps the loaded trips, an error message and
 * the selected trip id in remembered state. A non-null id makes it render TripDetail and return
 * early, and both the back button and system back clear that id. TripDetail fetches its own trip
 * by id. Shared helpers format instants in the Johannesburg zone and map a trip status to a label
 * and a colour.
 */
package za.co.raltevex.urbanflowscholar.screens.scholar

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import za.co.raltevex.urbanflowscholar.model.AttendanceStatus
import za.co.raltevex.urbanflowscholar.model.ScholarTrip
import za.co.raltevex.urbanflowscholar.model.ScholarTripStatus
import za.co.raltevex.urbanflowscholar.service.ScholarService

@Composable
fun ScholarTripsHistoryScreen(scholarService: ScholarService, refreshKey: Int) {
    // Null means the first load has not finished, which is kept apart from an empty list so the
    // spinner and the "No scholar trips yet." text are separate cases.
    var trips by remember { mutableStateOf<List<ScholarTrip>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var selectedTripId by remember { mutableStateOf<String?>(null) }

    // Reruns whenever refreshKey changes. Error is cleared only on success, so after a failed
    // refresh the earlier trips stay in state but the error branch below hides them.
    LaunchedEffect(refreshKey) {
        try {
            trips = scholarService.listTrips()
            error = null
        } catch (e: Exception) {
            error = "Could not load your trips."
        }
    }

    // While a trip is selected, its detail view replaces the list.
    val selected = selectedTripId
    if (selected != null) {
        // Registered only while a trip is selected, so system back closes the detail view instead
        // of leaving this screen.
        BackHandler { selectedTripId = null }
        TripDetail(scholarService, selected) { selectedTripId = null }
        // Returning here skips the list Column entirely, so the detail view has the whole screen.
        return
    }

    Column(
        modifier = Modifier.fillMaxSize().background(HomeColors.bg).padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("My Trips", color = HomeColors.navy, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        Text("Tap a trip to see who was picked up and dropped off.", color = HomeColors.muted, fontSize = 14.sp)
        Spacer(Modifier.size(12.dp))
        // Branch order matters: error wins over any loaded list, and trips!! below cannot fail
        // because the null case is handled first.
        when {
            error != null -> Text(error!!, color = HomeColors.red)
            trips == null -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = HomeColors.green)
            }
            trips!!.isEmpty() -> Text("No scholar trips yet.", color = HomeColors.muted)
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Rows are keyed by trip id, so ids must be unique because LazyColumn rejects
                // duplicate keys.
                items(trips!!, key = { it.id }) { trip ->
                    ScholarTripRow(trip) { selectedTripId = trip.id }
                }
            }
        }
    }
}

@Composable
private fun ScholarTripRow(trip: ScholarTrip, onClick: () -> Unit) {
    // Counts learners whose status is ONBOARD or DROPPED_OFF, with null attendance counting as
    // zero. For example, ONBOARD, DROPPED_OFF plus one learner in any other status gives 2.
    val pickedUp = trip.attendance.orEmpty().count { it.status == AttendanceStatus.ONBOARD || it.status == AttendanceStatus.DROPPED_OFF }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(fmt(trip.startedAt, "EEE d MMM"), color = HomeColors.navy, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text(tripLabel(trip.status), color = tripColor(trip.status), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        // An unfinished trip has a null endedAt, which fmt renders as a dash, giving "07:10 – –".
        Text("${fmt(trip.startedAt, "HH:mm")} – ${fmt(trip.endedAt, "HH:mm")} · $pickedUp picked up", color = HomeColors.muted, fontSize = 13.sp)
    }
}

@Composable
private fun TripDetail(scholarService: ScholarService, tripId: String, onBack: () -> Unit) {
    var trip by remember { mutableStateOf<ScholarTrip?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on tripId, so the fetch restarts if a different trip is selected while this view stays
    // composed.
    LaunchedEffect(tripId) {
        try {
            trip = scholarService.getTrip(tripId)
        } catch (e: Exception) {
            error = "Could not load this trip."
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(HomeColors.bg).padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TextButton(onClick = onBack) { Text("← Back to my trips", color = HomeColors.navy, fontWeight = FontWeight.SemiBold) }

        when {
            error != null -> Text(error!!, color = HomeColors.red)
            trip == null -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = HomeColors.green)
            }
            else -> {
                val t = trip!!
                Text(fmt(t.startedAt, "EEEE d MMMM yyyy"), color = HomeColors.navy, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                // Unlike the list row, an open trip shows "still open" instead of the dash fmt
                // would give for a null end.
                Text("${tripLabel(t.status)} · ${fmt(t.startedAt, "HH:mm")} – ${if (t.endedAt != null) fmt(t.endedAt, "HH:mm") else "still open"}", color = HomeColors.muted, fontSize = 14.sp)
                Spacer(Modifier.size(12.dp))

                val attendance = t.attendance ?: emptyList()
                val pickedUp = attendance.count { it.status == AttendanceStatus.ONBOARD || it.status == AttendanceStatus.DROPPED_OFF }
                // Pluralises on size: 1 gives "1 learner", while 0 or 3 gives "0 learners" or "3
                // learners".
                Text(
                    "${attendance.size} learner${if (attendance.size == 1) "" else "s"} · $pickedUp picked up",
                    color = HomeColors.navy,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.size(8.dp))

                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(attendance, key = { it.id }) { attendanceRow ->
                        TripDetailItemContent(attendanceRow)
                    }
                }
            }
        }
    }
}

/**
 * A fixed zone makes displayed dates and times independent of the device's own time zone.
 */
private val johannesburgZone: ZoneId = ZoneId.of("Africa/Johannesburg")

/**
 * Null instants become a dash. Otherwise, for example, 06:30Z with "HH:mm" prints "08:30", since
 * this zone is UTC+2.
 */
internal fun fmt(t: Instant?, pattern: String): String {
    if (t == null) return "–"
    // A new formatter is built on every call, and ofPattern uses the default locale, so day and
    // month names in patterns like "EEE d MMM" follow the device language.
    return t.atZone(johannesburgZone).format(DateTimeFormatter.ofPattern(pattern))
}

/**
 * The when is an expression over all three statuses, so adding a status will not compile until
 * this and tripColor handle it.
 */
internal fun tripLabel(s: ScholarTripStatus): String = when (s) {
    ScholarTripStatus.PENDING -> "Pending"
    ScholarTripStatus.ACTIVE -> "In progress"
    ScholarTripStatus.COMPLETED -> "Completed"
}

/**
 * Paired with tripLabel in the list row, so each status text is drawn in its matching colour.
 */
internal fun tripColor(s: ScholarTripStatus): Color = when (s) {
    ScholarTripStatus.PENDING -> Color.Gray
    ScholarTripStatus.ACTIVE -> Color(0xFFFFC107)
    ScholarTripStatus.COMPLETED -> Color(0xFF4CAF50)
}
