/*
 * Renders a read-only profile tab for a driver. On first composition it fetches the signed-in user
 * and the driver home data at the same time. It then shows a spinner, an error line, or cards for
 * identity, clearance status and vehicle. ProfileScreen keeps four remembered state values that
 * the LaunchedEffect fills once, and the layout reads them on every recomposition. Card wraps each
 * section, and str and num read optional fields from the raw user JSON. A failure in either
 * request shows only the error text, so no card appears.
 */
package za.co.raltevex.urbanflowscholar.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject
import za.co.raltevex.urbanflowscholar.data.ApiClient
import za.co.raltevex.urbanflowscholar.model.ScholarHome
import za.co.raltevex.urbanflowscholar.screens.scholar.HomeColors

// Profile tab (read-only): identity, rating snapshot, clearance and vehicle.

@Composable
fun ProfileScreen(apiClient: ApiClient) {
    // me keeps the raw /auth/me JSON, while home holds the parsed driver home model; both stay
    // null until their request completes.
    var me by remember { mutableStateOf<JSONObject?>(null) }
    var home by remember { mutableStateOf<ScholarHome?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the fetch runs once for as long as this composable stays in composition,
    // not on every recomposition.
    LaunchedEffect(Unit) {
        try {
            // coroutineScope ties the two async calls together: if either get throws or its result
            // is not a JSONObject, the sibling is cancelled and the exception surfaces here, so
            // the catch sees it.
            coroutineScope {
                val meDeferred = async { apiClient.get("/auth/me") as JSONObject }
                val homeDeferred = async {
                    ScholarHome.fromJson(apiClient.get("/scholar/driver/home") as JSONObject)
                }
                // me is awaited first, so it can already be set when the home request fails; the
                // error branch below then hides it anyway.
                me = meDeferred.await()
                home = homeDeferred.await()
            }
        } catch (e: Exception) {
            error = "Could not load your profile. Check your connection and open this tab again."
        } finally {
            // Runs on success and failure alike, so the spinner is replaced by either the content
            // or the error message.
            loading = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(HomeColors.bg)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Profile", color = HomeColors.navy, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)

        // Order matters: loading wins over error, and error wins over the cards, so partial data
        // is never drawn while loading or after a failure.
        if (loading) {
            Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = HomeColors.green)
            }
        } else if (error != null) {
            // error is a delegated state property, so Kotlin cannot smart-cast it; the null check
            // on the line above is what makes the !! hold.
            Text(error!!, color = HomeColors.red)
        } else {
            // Identity card
            val user = me
            // Missing or blank name parts are dropped before joining. For example, firstName "Sam"
            // with no lastName gives "Sam", and neither present gives an empty string that falls
            // back to "Driver".
            val name = listOfNotNull(
                user?.let { str(it, "firstName") },
                user?.let { str(it, "lastName") },
            ).joinToString(" ").ifBlank { "Driver" }

            Card {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(52.dp)
                            .clip(CircleShape)
                            .background(HomeColors.greenSoft),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Takes the first letter of at most two name words: "Sam Lee" gives "SL",
                        // "Driver" gives "D", and a three-word name uses only its first two words.
                        val initials = name.split(" ").filter { it.isNotBlank() }.take(2)
                            .joinToString("") { it.take(1).uppercase() }
                        Text(initials, color = HomeColors.green, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(name, color = HomeColors.navy, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        user?.let { str(it, "phone") }?.let {
                            Text(it, color = HomeColors.muted, fontSize = 14.sp)
                        }
                        // Each part is dropped when its field is missing. For example, rating 4.56
                        // and totalTrips 120.0 without memberSince give "★ 4.6 · 120 trips".
                        // memberSince is cut to its first 10 characters, and %.1f follows the
                        // device locale.
                        val stats = listOfNotNull(
                            user?.let { num(it, "rating") }?.let { "★ %.1f".format(it) },
                            user?.let { num(it, "totalTrips") }?.let { "${it.toInt()} trips" },
                            user?.let { str(it, "memberSince") }?.take(10)?.let { "since $it" },
                        ).joinToString(" · ")
                        // When all three fields are missing the joined string is empty, and the
                        // line is skipped rather than drawing a blank row.
                        if (stats.isNotEmpty()) {
                            Text(stats, color = HomeColors.muted, fontSize = 13.sp)
                        }
                    }
                }
            }

            // Clearance for Scholar Transport
            home?.let { h ->
                val cleared = h.cleared
                // cleared.ok drives the background, the icon and its tint together, so all three
                // switch between the green and red styles at once.
                Card(containerColor = if (cleared.ok) HomeColors.greenSoft else HomeColors.redSoft) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            if (cleared.ok) Icons.Filled.CheckCircle else Icons.Filled.Warning,
                            contentDescription = null,
                            modifier = Modifier.size(28.dp),
                            tint = if (cleared.ok) HomeColors.green else HomeColors.red,
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(cleared.title, color = HomeColors.navy, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.size(6.dp))
                    if (cleared.ok) {
                        Text(
                            "All your documents are up to date for Scholar Transport.",
                            color = HomeColors.muted,
                            fontSize = 14.sp,
                        )
                    } else {
                        Text("Before you can start a trip:", color = HomeColors.navy, fontSize = 14.sp)
                        // When the server sends no reasons, the single detail string becomes the
                        // only bullet, so the blocked state always lists something.
                        val items = cleared.reasons.ifEmpty { listOf(cleared.detail) }
                        for (reason in items) {
                            Text(
                                "•  $reason",
                                color = HomeColors.navy,
                                fontSize = 14.sp,
                                modifier = Modifier.padding(top = 4.dp),
                            )
                        }
                        Spacer(Modifier.size(6.dp))
                        Text(
                            "Bring or send the documents to the UrbanFlow office.",
                            color = HomeColors.muted,
                            fontSize = 13.sp,
                        )
                    }
                }
            }

                // Vehicle
                home?.vehicle?.let { v ->
                    Card {
                        Text("Vehicle", color = HomeColors.muted, fontSize = 13.sp)
                        // Null make or model is skipped; with both null the title falls back to
                        // "Your vehicle".
                        Text(
                            listOfNotNull(v.make, v.model).joinToString(" ").ifBlank { "Your vehicle" },
                            color = HomeColors.navy,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // Registration and colour are dropped when null, but the seats entry is a
                        // built string and is therefore always shown.
                        Text(
                            listOfNotNull(v.registration, v.colour, "${v.seats} seats").joinToString(" · "),
                            color = HomeColors.muted,
                            fontSize = 14.sp,
                        )
                    }
                }
        }
    }
}

/**
 * Applies clip before background so the fill takes the 16dp rounded shape, and padding after
 * background so the inset sits inside the coloured area.
 */
@Composable
private fun Card(containerColor: Color = Color.White, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(containerColor)
            .padding(14.dp),
    ) {
        content()
    }
}

// Null-safe JSONObject accessors: missing, null, blank or NaN values become null.
private fun str(obj: JSONObject, key: String): String? =
    if (obj.has(key) && !obj.isNull(key)) obj.optString(key).takeIf { it.isNotBlank() } else null
/**
 * optDouble gives NaN for a value it cannot read as a number, and the NaN check turns that into
 * null. A numeric string such as "4.5" still parses.
 */
private fun num(obj: JSONObject, key: String): Double? =
    if (obj.has(key) && !obj.isNull(key)) obj.optDouble(key).takeIf { !it.isNaN() } else null
