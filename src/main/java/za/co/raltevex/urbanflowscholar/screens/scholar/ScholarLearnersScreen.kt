/*
 * Shows the learners allocated to the scholar's vehicle and refreshes them by calling
 * ScholarService.home() every 20 seconds. ScholarLearnersScreen keeps the latest home and an error
 * message in remembered state. A summary line counts learners by status, and a when block then
 * shows an error, a spinner, an empty message or a lazy list of tiles. Each tile ends with
 * StatusChip, which maps the learner's status string to a label and a colour pair.
 */
package za.co.raltevex.urbanflowscholar.screens.scholar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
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
import kotlinx.coroutines.delay
import za.co.raltevex.urbanflowscholar.model.HomeLearner
import za.co.raltevex.urbanflowscholar.model.ScholarHome
import za.co.raltevex.urbanflowscholar.service.ScholarService

@Composable
fun ScholarLearnersScreen(
    scholarService: ScholarService,
) {
    var home by remember { mutableStateOf<ScholarHome?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // The Unit key starts this loop once when the screen enters composition and cancels it when
    // the screen leaves. Cancellation takes effect at delay, which ends the otherwise endless
    // loop.
    LaunchedEffect(Unit) {
        while (true) {
            try {
                home = scholarService.home()
                error = null
            } catch (e: Exception) {
                // A failed refresh keeps showing the last good data, so the error is set only when
                // nothing has loaded yet. Once set, it stays until a later successful call clears
                // it.
                if (home == null) error = "Could not load your learners."
            }
            delay(20_000)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(HomeColors.bg)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "My Learners",
            color = HomeColors.navy,
            fontSize = 24.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        Text(
            text = home?.let { h ->
                if (h.vehicle == null) "No vehicle assigned"
                else {
                    val onboard = h.learners.filter { it.status == "ONBOARD" }.size
                    val dropped = h.learners.filter { it.status == "DROPPED_OFF" }.size
                    val absent = h.learners.filter {
                        it.status == "ABSENT_REPORTED" || it.status == "NOT_AT_PICKUP"
                    }.size
                    // Waiting is the remainder, so any status other than the four named ones
                    // counts here. For example, 10 learners with 3 ONBOARD, 2 DROPPED_OFF and 1
                    // ABSENT_REPORTED give 4 waiting.
                    val waiting = h.learners.size - onboard - dropped - absent
                    val parts = buildList {
                        add(h.vehicle.registration)
                        add("$waiting waiting")
                        add("$onboard picked up")
                        add("$dropped dropped off")
                        // The absent part is left out when the count is zero, so the summary then
                        // has exactly four parts joined by " · ".
                        if (absent > 0) add("$absent absent")
                    }
                    parts.joinToString(" · ")
                }
            } ?: "",
            color = HomeColors.muted,
            fontSize = 14.sp,
        )
        Spacer(Modifier.size(12.dp))

        // The checks run in order, so home!! in the later branches is reached only after the null
        // check has failed.
        when {
            error != null -> Text(error!!, color = HomeColors.red)
            home == null -> Box(
                Modifier
                    .fillMaxWidth()
                    .padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = HomeColors.green)
            }
            home!!.learners.isEmpty() -> {
                Text("No learners are allocated to your vehicle yet.", color = HomeColors.muted)
            }
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keying rows by id lets each row keep its identity across the 20-second
                // refreshes. Duplicate ids within one list make LazyColumn throw.
                items(home!!.learners, key = { it.id }) { learner ->
                    Tile(Color.White) {
                        Text(learner.fullName, color = HomeColors.navy, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        val sub = listOfNotNull(
                            learner.grade?.let { "Grade $it" },
                            learner.school,
                            learner.pickupAddress,
                        ).joinToString(" · ")
                        // The sub line is empty when grade, school and pickup address are all
                        // null, and in that case no blank text line is drawn.
                        if (sub.isNotEmpty()) Text(sub, color = HomeColors.muted, fontSize = 13.sp)
                        Spacer(Modifier.size(8.dp))
                        StatusChip(learner)
                    }
                }
            }
        }
    }
}

@Composable
private fun StatusChip(learner: HomeLearner) {
    // The status strings are the same values counted in the summary. Any other value falls through
    // to the Waiting chip.
    val (text, fg, bg) = when (learner.status) {
        "ONBOARD" -> Triple(
            "Picked up ${learner.pickedUpAt ?: ""}".trim(),
            Color(0xFF3D2A00), Color(0xFFFFC94A)
        )
        "DROPPED_OFF" -> Triple(
            "Dropped off ${learner.droppedOffAt ?: ""}".trim(),
            Color.White, HomeColors.greenBright
        )
        "ABSENT_REPORTED" -> Triple("Absent today", HomeColors.red, HomeColors.redSoft)
        "NOT_AT_PICKUP" -> Triple("Not at pickup", HomeColors.red, HomeColors.redSoft)
        else -> Triple(
            buildString {
                append("Waiting")
                // For example, a pickupTime of 07:15 gives "Waiting · 07:15".
                if (learner.pickupTime != null) append(" · ${learner.pickupTime}")
            },
            HomeColors.navy, Color(0xFFE8EEFB)
        )
    }
    Text(
        text = text,
        color = fg,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(bg)
            .padding(horizontal = 10.dp, vertical = 5.dp)
    )
}
