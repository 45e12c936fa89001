/*
 * Shows the schools of the learners on the user's vehicle. The school list is fetched once from
 * ScholarService and parsed from JSON into RouteSchool values, then shown as an error, a spinner,
 * an empty message or a list of cards. The `schools` state stays null until parsing succeeds, and
 * that null is what keeps the spinner up. Each card with both coordinates gets a Navigate button
 * that calls openMaps, which tries turn-by-turn navigation, then any map app, then shows a toast.
 */
package za.co.raltevex.urbanflowscholar.screens.scholar

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import za.co.raltevex.urbanflowscholar.service.ScholarService

/**
 * Takes the service as a parameter, so callers choose which ScholarService instance backs the
 * screen.
 */
@Composable
fun SchoolsScreen(scholarService: ScholarService) {
    val context = LocalContext.current
    // Null means not loaded yet, and an empty list means loaded with no schools; the when below
    // depends on keeping these two apart.
    var schools by remember { mutableStateOf<List<RouteSchool>?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // The Unit key runs the load once per entry into composition, and nothing here retries it. A
    // failure leaves `schools` null, so the error branch must be checked before the loading
    // branch.
    LaunchedEffect(Unit) {
        try {
            val response = scholarService.schools()
            // Each array index becomes one RouteSchool, kept in server order, and the list is
            // assigned only after every element parses.
            schools = (0 until response.length()).map { i ->
                val o = response.getJSONObject(i)
                // A missing "learners" array gives an empty learner list instead of failing the
                // school.
                val arr = o.optJSONArray("learners")
                // isNull is checked first so an explicit JSON null becomes Kotlin null; blank
                // strings also become null, and optDouble's NaN for a missing or non-numeric value
                // becomes null, which later hides the Navigate button.
                RouteSchool(
                    name = o.optString("name"),
                    area = if (o.isNull("area")) null else o.optString("area").ifBlank { null },
                    address = if (o.isNull("address")) null else o.optString("address").ifBlank { null },
                    lat = if (o.isNull("lat")) null else o.optDouble("lat").takeIf { !it.isNaN() },
                    lng = if (o.isNull("lng")) null else o.optDouble("lng").takeIf { !it.isNaN() },
                    bellTime = if (o.isNull("bellTime")) null else o.optString("bellTime").ifBlank { null },
                    learners = arr?.let { a -> List(a.length()) { idx -> a.optString(idx) } } ?: emptyList(),
                )
            }
        } catch (e: Exception) {
            // Every exception, from the call or from parsing, gives this one message, and the
            // exception itself is dropped.
            errorMessage = "Could not load your schools."
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(HomeColors.bg)
            .padding(16.dp)
    ) {
        Text("Schools", color = HomeColors.navy, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        Text("The schools of the learners on your vehicle.", color = HomeColors.muted, fontSize = 14.sp)
        Spacer(Modifier.height(12.dp))
        // Local copies of the delegated state let the when branches smart-cast `list` to non-null.
        val error = errorMessage
        val list = schools
        // The order is error, then loading, then empty, then the list.
        when {
            error != null -> Text(error, color = HomeColors.red)
            list == null -> Box(Modifier.fillMaxWidth().padding(32.dp), Alignment.Center) {
                CircularProgressIndicator(color = HomeColors.green)
            }
            list.isEmpty() -> Text(
                "No learners are allocated to your vehicle yet.",
                color = HomeColors.muted,
            )
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The count form of items is used, so each card reads its school by index.
                items(list.size) { i ->
                    val school = list[i]
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color.White)
                            .border(1.dp, HomeColors.tileBorder, RoundedCornerShape(14.dp))
                            .padding(14.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                Icons.Filled.School,
                                contentDescription = null,
                                modifier = Modifier.size(30.dp),
                                tint = HomeColors.navy,
                            )
                            Spacer(Modifier.width(10.dp))
                            // weight(1f) gives the text the width left after the icon and spacer.
                            Column(Modifier.weight(1f)) {
                                Text(school.name, color = HomeColors.navy, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                                // With area "Soweto" and bellTime "07:30" this reads "Soweto ·
                                // School starts 07:30". With both null it is an empty string, but
                                // the Text below is still laid out.
                                val sub = listOfNotNull(
                                    school.area,
                                    school.bellTime?.let { "School starts $it" },
                                ).joinToString(" · ")
                                Text(sub, color = HomeColors.muted, fontSize = 13.sp)
                            }
                        }
                        school.address?.let {
                            Text(it, Modifier.padding(top = 6.dp), color = HomeColors.muted, fontSize = 13.sp)
                        }
                        // The plural depends on the count: one learner gives "1 learner: Thandi",
                        // and none gives "0 learners: ".
                        Text(
                            "${school.learners.size} learner${if (school.learners.size == 1) "" else "s"}: " +
                                school.learners.joinToString(", "),
                            Modifier.padding(top = 6.dp),
                            color = HomeColors.navy,
                            fontSize = 14.sp,
                        )
                        // Both coordinates must be present; with only one, the card shows the
                        // no-pin note instead.
                        if (school.lat != null && school.lng != null) {
                            Spacer(Modifier.height(8.dp))
                            Button(
                                onClick = { openMaps(context, school.lat, school.lng, school.name) },
                                shape = RoundedCornerShape(50),
                                colors = ButtonDefaults.buttonColors(containerColor = HomeColors.blue),
                            ) { Text("Navigate") }
                        } else {
                            Text(
                                "No map pin for this school yet — ask the office.",
                                Modifier.padding(top = 6.dp),
                                color = HomeColors.muted,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Only ActivityNotFoundException is caught, so any other exception from startActivity propagates
 * to the click handler.
 */
private fun openMaps(context: Context, lat: Double, lng: Double, label: String) {
    try {
        // Google's turn-by-turn navigation intent — opens straight into guidance.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$lat,$lng"))
                .setPackage("com.google.android.apps.maps")
        )
    } catch (e: ActivityNotFoundException) {
        // The fallback has no package, so any app that handles geo URIs can take it. The label is
        // URI-encoded into the query, so lat -26.2, lng 28.0 and "Park High" give
        // "geo:-26.2,28.0?q=-26.2,28.0(Park%20High)".
        try {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("geo:$lat,$lng?q=$lat,$lng(${Uri.encode(label)})"),
                )
            )
        } catch (e2: ActivityNotFoundException) {
            // The toast is reached only when neither intent finds an activity.
            Toast.makeText(context, "No maps app found on this phone", Toast.LENGTH_SHORT).show()
        }
    }
}
