/*
 * Draws one learner's attendance record as a white rounded card with 12dp padding. A header row
 * pairs the learner's name with a colour-coded status label. An optional school line and a line
 * with the pickup and drop-off times sit under the header.
 */
package za.co.raltevex.urbanflowscholar.screens.scholar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import za.co.raltevex.urbanflowscholar.model.AttendanceStatus
import za.co.raltevex.urbanflowscholar.model.ScholarAttendance

// Card shown for each learner's attendance entry in the trip detail list.
internal val TripDetailItemContent: @Composable LazyItemScope.(ScholarAttendance) -> Unit = { attendance ->
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White)
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // The name Text takes weight 1f, so it fills the spare width and pushes the status label
        // to the right edge; a null child or null name shows "Learner".
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                attendance.child?.fullName ?: "Learner",
                color = HomeColors.navy,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // This when has no else, so as an expression it must cover every AttendanceStatus
            // value; a new status stops compilation until it gets a label here.
            val label = when (attendance.status) {
                AttendanceStatus.DROPPED_OFF -> "Dropped off"
                AttendanceStatus.ONBOARD -> "Still onboard"
                AttendanceStatus.NOT_AT_PICKUP -> "Not at pickup"
                AttendanceStatus.ABSENT -> "Not picked up"
            }
            Text(
                label,
                color = when (attendance.status) {
                    AttendanceStatus.DROPPED_OFF -> HomeColors.green
                    AttendanceStatus.ONBOARD -> Color(0xFF8A5A00)
                    else -> HomeColors.red
                },
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The school line is skipped when the child, the school or its text is null, empty or only
        // whitespace, so no blank row takes up space.
        attendance.child?.school?.takeIf { it.isNotBlank() }?.let { school ->
            Text(school, color = HomeColors.muted, fontSize = 13.sp)
        }
        // This line renders for every status, so an ONBOARD learner still shows the "Dropped off"
        // text with whatever fmt returns for alightedAt.
        Text(
            "Picked up ${fmt(attendance.boardedAt, "HH:mm")} · Dropped off ${fmt(attendance.alightedAt, "HH:mm")}",
            color = HomeColors.muted,
            fontSize = 13.sp,
        )
    }
}
