/*
 * Settings screen for a signed-in scholar, built from three service calls that fill documents,
 * emergency contacts and the home summary into remembered state. A single LaunchedEffect keyed on
 * a reload counter does the loading, and each successful contact add or remove bumps that counter
 * so the lists are fetched again. The layout is a scrolling column of white Section cards, with
 * StatusPill colouring each document's status and a confirm dialog guarding sign out.
 */
package za.co.raltevex.urbanflowscholar.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject
import za.co.raltevex.urbanflowscholar.model.ScholarHome
import za.co.raltevex.urbanflowscholar.screens.auth.isValidSaPhone
import za.co.raltevex.urbanflowscholar.screens.auth.normalizeSaPhone
import za.co.raltevex.urbanflowscholar.screens.scholar.HomeColors
import za.co.raltevex.urbanflowscholar.service.ScholarLocationService
import za.co.raltevex.urbanflowscholar.service.ScholarService
import za.co.raltevex.urbanflowscholar.state.AuthState

/**
 * Settings: documents (view + status; update by bringing or sending them to the office),
 * the scholar's vehicle, emergency contacts (add/remove up to 3), help and sign out.
 */
@Composable
fun SettingsScreen(authState: AuthState, scholarService: ScholarService, onLoggedOut: () -> Unit, onOpenHelp: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Controls whether the sign-out AlertDialog is composed; the Sign out button at the bottom
    // only sets it, and the dialog does the actual sign out.
    var showConfirm by remember { mutableStateOf(false) }

    // Null means not loaded yet; the documents card uses that to choose between the spinner and
    // the list.
    var docs by remember { mutableStateOf<List<Doc>?>(null) }
    var contacts by remember { mutableStateOf<List<Contact>?>(null) }
    // Home is fetched only while this is null, so later reloads keep the first vehicle and check
    // data for as long as the screen stays in composition.
    var home by remember { mutableStateOf<ScholarHome?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Counter used only as the effect key: each increment cancels and restarts the load; the
    // initial 0 runs it once on first composition.
    var reload by remember { mutableIntStateOf(0) }

    var newName by remember { mutableStateOf("") }
    var newPhone by remember { mutableStateOf("+27") }
    var contactError by remember { mutableStateOf<String?>(null) }
    // True while an add request is in flight, so the Add contact button is disabled and one tap
    // can't send two requests.
    var busy by remember { mutableStateOf(false) }

    // The calls run one after another, so a failure in documents() skips the contacts and home
    // fetches. The catch then shows one generic message while any lists already filled stay on
    // screen.
    LaunchedEffect(reload) {
        try {
            val d = scholarService.documents()
            docs = (0 until d.length()).map { i ->
                val o = d.getJSONObject(i)
                // take(10) keeps at most ten characters of the expiry, which for an ISO-8601
                // timestamp is just the calendar date.
                Doc(o.optString("label"), o.optString("status"), o.str("expiresAt")?.take(10), o.str("note"))
            }
            val c = scholarService.emergencyContacts()
            contacts = (0 until c.length()).map { i ->
                val o = c.getJSONObject(i); Contact(o.optString("id"), o.optString("name"), o.optString("phone"))
            }
            if (home == null) home = scholarService.home()
            loadError = null
        } catch (e: Exception) {
            loadError = "Could not load your details. Check your connection and open Settings again."
        }
    }

    if (showConfirm) {
        // On confirm, the location service is stopped first, then the auth state is logged out,
        // then the caller's onLoggedOut runs.
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            title = { Text("Sign out?") },
            confirmButton = { TextButton({ showConfirm = false; ScholarLocationService.stop(context); authState.logout(); onLoggedOut() }) { Text("Sign out") } },
            dismissButton = { TextButton({ showConfirm = false }) { Text("Cancel") } },
        )
    }

    Column(Modifier.fillMaxSize().background(HomeColors.bg).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Settings", color = HomeColors.navy, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        // A load error is shown once at the top rather than inside each card.
        loadError?.let { Text(it, color = HomeColors.red) }

        // My documents
        Section("My documents") {
            // The spinner shows only while docs is null and no error is set. After a failed load
            // the card stays empty apart from its title.
            if (docs == null && loadError == null) {
                Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = HomeColors.green)
                }
            }
            docs?.forEach { d ->
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(d.label, color = HomeColors.navy, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        // Builds the grey sub-line from whichever parts exist, e.g. expires
                        // "2031-01-31" with status OK and no note gives "Valid until 2031-01-31".
                        // Only EXPIRED switches the wording, so EXPIRING still reads "Valid
                        // until".
                        val sub = listOfNotNull(
                            d.expires?.let { if (d.status == "EXPIRED") "Expired $it" else "Valid until $it" },
                            d.note,
                        ).joinToString(" · ")
                        // When there is neither an expiry nor a note, the joined text is empty and
                        // the sub-line is left out.
                        if (sub.isNotEmpty()) Text(sub, color = HomeColors.muted, fontSize = 12.sp)
                    }
                    StatusPill(d.status)
                }
            }
            if (docs != null) Text("To update a document, bring or send the new one to the UrbanFlow office.", color = HomeColors.muted, fontSize = 12.sp)
        }

        // My vehicle (read-only)
        home?.vehicle?.let { v ->
            Section("My vehicle") {
                // With make and model both null the joined text is blank and falls back to "Your
                // vehicle"; with only a make it shows the make alone.
                Text(listOfNotNull(v.make, v.model).joinToString(" ").ifBlank { "Your vehicle" }, color = HomeColors.navy, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // Seats are always present, so registration null, colour "White" and 14 seats
                // gives "White · 14 seats".
                Text(listOfNotNull(v.registration, v.colour, "${v.seats} seats").joinToString(" · "), color = HomeColors.muted, fontSize = 14.sp)
                home?.vehicleCheck?.let { vc ->
                    val status = if (vc.blockedSince != null) "Held by Scholar Control since ${vc.blockedSince}"
                    else if (vc.doneToday) "Today's pre-trip check done at ${vc.at ?: "–"}"
                    else "Today's pre-trip check not done yet"
                    Text(status, color = if (vc.blockedSince != null) HomeColors.red else HomeColors.muted, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
                }
            }
        }

        // Emergency contacts
        Section("Emergency contacts") {
            Text("People we can phone if something happens to you on a trip (up to 3).", color = HomeColors.muted, fontSize = 13.sp)
            contacts?.forEach { ec ->
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(ec.name, color = HomeColors.navy, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text(ec.phone, color = HomeColors.muted, fontSize = 13.sp)
                    }
                    // Removal has no busy guard, and it never clears an earlier contactError; on
                    // success only the reload counter changes, which refetches the list.
                    TextButton({
                        scope.launch {
                            runCatching { scholarService.deleteEmergencyContact(ec.id) }
                                .onSuccess { reload++ }
                                .onFailure { contactError = "Could not remove that contact. Try again." }
                        }
                    }) { Text("Remove", color = HomeColors.red) }
                }
            }
            // A null list counts as zero contacts. The add form therefore shows while loading or
            // after a failed load, and it is hidden once three contacts exist; the error line then
            // shows on its own.
            if ((contacts?.size ?: 0) < 3) {
                // Names are cut to 60 characters as they are typed, and numbers to 16 below.
                OutlinedTextField(newName, { newName = it.take(60) }, label = { Text("Name") }, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(6.dp))
                OutlinedTextField(newPhone, { newPhone = it.take(16) }, label = { Text("Phone number") }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                contactError?.let { Text(it, color = HomeColors.red, fontSize = 13.sp) }
                Spacer(Modifier.height(6.dp))
                Button(
                    {
                        // The phone is normalised before validation, so the same e164 string that
                        // passes isValidSaPhone is the one sent.
                        val e164 = normalizeSaPhone(newPhone)
                        // The name is checked first, after trimming, so " A " counts as one
                        // character and is rejected before the phone is looked at.
                        if (newName.trim().length < 2) contactError = "Type the person's name."
                        else if (!isValidSaPhone(e164)) contactError = "Type a South African number, e.g. 082 123 4567."
                        else {
                            // The old error is cleared before the request, so a failure message
                            // always comes from this attempt.
                            busy = true; contactError = null
                            scope.launch {
                                runCatching { scholarService.addEmergencyContact(newName.trim(), e164) }
                                    .onSuccess { newName = ""; newPhone = "+27"; reload++ }
                                    .onFailure { contactError = "Could not add that contact. Try again." }
                                // Runs after either outcome, so the button is enabled again even
                                // when the add fails.
                                busy = false
                            }
                        }
                    },
                    enabled = !busy, colors = ButtonDefaults.buttonColors(containerColor = HomeColors.green, contentColor = Color.White),
                ) { Text("Add contact") }
            } else contactError?.let { Text(it, color = HomeColors.red, fontSize = 13.sp) }
        }

        OutlinedButton(onClick = onOpenHelp, modifier = Modifier.fillMaxWidth()) { Text("Help & Training") }

        OutlinedButton({ showConfirm = true }, Modifier.fillMaxWidth(), colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.Red)) { Text("Sign out") }
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * White rounded card with a bold title and a small gap above the caller's content.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White).padding(14.dp), verticalArrangement = Arrangement.Top) {
        Text(title, color = HomeColors.navy, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        content()
    }
}

@Composable
private fun StatusPill(status: String) {
    // Maps the server status to a label and text and background colours. Any status not listed,
    // including an empty one, shows as "Missing".
    val (label, fg, bg) = when (status) {
        "OK" -> Triple("Valid", HomeColors.green, HomeColors.greenSoft)
        "EXPIRING" -> Triple("Expires soon", Color(0xFF8A5A00), Color(0xFFFFF3D6))
        "EXPIRED" -> Triple("Expired", HomeColors.red, HomeColors.redSoft)
        "PENDING" -> Triple("Being checked", HomeColors.navy, Color(0xFFE8EEFB))
        else -> Triple("Missing", HomeColors.red, HomeColors.redSoft)
    }
    // Keeps a gap between the pill and the weighted text column to its left in the document row.
    Spacer(Modifier.width(8.dp))
    Text(label, modifier = Modifier.clip(RoundedCornerShape(50)).background(bg).padding(horizontal = 10.dp, vertical = 4.dp), color = fg, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Returns null when the key is absent, holds JSON null or is blank, so a JSON null never reaches
 * the screen as text and optional fields simply drop out.
 */
private fun JSONObject.str(key: String): String? = if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotBlank() } else null
