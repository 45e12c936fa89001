/*
 * Loads the day's checklist and any saved state from the scholar service once, then lets the
 * driver mark each item OK or Problem, add notes, an optional odometer reading and a general note,
 * and send the answers back. All form state lives in remembered values inside the composable. The
 * fetched items drive the grouped checklist, and the "state" object picks which status banner
 * shows. Sending checks two things in order: every item must be answered, then every failed safety
 * item must have a note. Only then does a coroutine build the JSON body and store the reply in
 * result, which swaps the form for a summary and a Done button that calls onDone.
 */
package za.co.raltevex.urbanflowscholar.screens.scholar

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import za.co.raltevex.urbanflowscholar.data.ApiException
import za.co.raltevex.urbanflowscholar.service.ScholarService

/*  Pre-trip vehicle check.
 *  The driver ticks off the daily inspection before the first school trip —
 *  safety-critical items hold the vehicle if they fail. */

@Composable
fun VehicleCheckScreen(scholarService: ScholarService, onDone: () -> Unit) {
    // The scope is tied to this composition, so a send still running is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    var items by remember { mutableStateOf<List<CheckItem>>(emptyList()) }
    // Holds the server's "state" object. It stays null when the reply has no object there or the
    // load fails.
    var existing by remember { mutableStateOf<JSONObject?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var sending by remember { mutableStateOf(false) }
    // Once non-null, this hides the form and shows the summary. No code here sets it back to null,
    // so this screen instance sends at most one successful check.
    var result by remember { mutableStateOf<JSONObject?>(null) }

    // item key → ok?  (null = not ticked yet)
    val answers = remember { mutableStateMapOf<String, Boolean>() }
    // Notes are keyed by item key like answers. A note is kept when its item is switched back to
    // OK.
    val notes = remember { mutableStateMapOf<String, String>() }
    var odometer by remember { mutableStateOf("") }
    var generalNote by remember { mutableStateOf("") }

    // Keyed on Unit, so the fetch runs once each time the screen enters composition. A failed load
    // can only be retried by reopening the screen, as the error text says.
    LaunchedEffect(Unit) {
        try {
            val r = scholarService.vehicleCheck()
            // A missing "items" array gives an empty list. The checklist then stays hidden, and
            // with no error set only the title and any banner show.
            val arr = r.optJSONArray("items") ?: JSONArray()
            items = (0 until arr.length()).map { i ->
                val item = arr.getJSONObject(i)
                // Missing key or label fields become empty strings, and a missing group becomes
                // "Vehicle". Items that share a key share one answer and one note.
                CheckItem(item.optString("key"), item.optString("label"), item.optBoolean("critical"),
                    item.optString("group", "Vehicle"))
            }
            existing = r.optJSONObject("state")
        } catch (e: Exception) {
            // Any failure replaces the cause with a fixed message. Because items stay empty, the
            // message shows through the branch at the end of the column rather than above the send
            // button.
            error = "Could not load the check. Check your connection and open it again."
        } finally {
            // Clearing loading in finally removes the spinner on both success and failure.
            loading = false
        }
    }

    Column(
        Modifier.fillMaxSize().background(HomeColors.bg).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Pre-trip Check", color = HomeColors.navy, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        Text(
            "Check the vehicle before your first school trip of the day. " +
            "About 2 minutes.",
            color = HomeColors.muted, fontSize = 14.sp,
        )

        if (loading) {
            Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = HomeColors.green)
            }
        }

        // Only one banner shows, picked in this order: a fresh send result first, then a held
        // vehicle, then a check already done today.
        val blocked = existing?.optJSONObject("blocked")
        when {
            result != null -> {
                val d = result!!
                // For example, criticalFailed 0 with defects 1 reads "1 item to fix", and defects
                // 3 reads "3 items". The banner is green only when criticalFailed is 0.
                val crit = d.optInt("criticalFailed", 0)
                val defects = d.optInt("defects", 0)
                Note(
                    if (crit > 0)
                        "Vehicle held. A safety item failed, so no school trip can start. " +
                        "Scholar Control can see your check — phone Control, and they will " +
                        "clear the vehicle once it is fixed."
                    else if (defects > 0)
                        "Check saved. $defects item${if (defects == 1) "" else "s"} to fix — " +
                        "Scholar Control can see it. You can start your trips."
                    else "Check saved — everything OK. You can start your trips.",
                    ok = crit == 0,
                )
                Button(
                    onClick = onDone, modifier = Modifier.fillMaxWidth().height(50.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = HomeColors.greenBright, contentColor = Color.White),
                ) { Text("Done") }
            }
            // The form still shows under this banner, because result is null, so a new check can
            // be sent after a repair.
            blocked != null -> Note(
                "Vehicle held since ${blocked.optString("since")}: " +
                joinArr(blocked.optJSONArray("items")) +
                ". Scholar Control must clear it before a school trip can start. " +
                "You can send a new check after the repair.", ok = false,
            )
            // The form also stays visible here, so the driver can send another check on the same
            // day.
            existing != null && existing!!.optBoolean("doneToday") -> Note(
                "Today's check was done at ${existing!!.optString("at")}" +
                    if (existing!!.optInt("defects") > 0)
                        " (${existing!!.optInt("defects")} item(s) to fix)."
                    else " — everything OK.",
                ok = true,
            )
        }

        if (result == null && items.isNotEmpty()) {
            // ── The checklist itself ──
            val groups = items.map { it.group }.distinct()
            // Groups appear in the order each first occurs in the item list. Within a group, items
            // keep the server's order.
            groups.forEach { group ->
                Text(group, color = HomeColors.navy, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 6.dp))
                items.filter { it.group == group }.forEach { item ->
                    val ans = answers[item.key]
                    // A red border marks items answered as a problem.
                    Column(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White)
                            .border(1.dp, if (ans == false) HomeColors.red else HomeColors.tileBorder,
                                RoundedCornerShape(14.dp)).padding(12.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(item.label, color = HomeColors.navy, fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                            if (item.critical) {
                                Text("Safety", color = HomeColors.red, fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier.clip(RoundedCornerShape(50))
                                        .background(HomeColors.redSoft).padding(horizontal = 8.dp, vertical = 2.dp))
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Both choices write into the same map slot. Tapping the selected
                            // choice again keeps the same value, so an answer can be changed but
                            // never cleared.
                            Choice("OK", ans == true, true, Modifier.weight(1f)) {
                                answers[item.key] = true
                            }
                            Choice("Problem", ans == false, false, Modifier.weight(1f)) {
                                answers[item.key] = false
                            }
                        }
                        if (ans == false) {
                            Spacer(Modifier.height(8.dp))
                            // The note field appears only for a Problem answer, and input is cut
                            // to 200 characters.
                            OutlinedTextField(
                                value = notes[item.key] ?: "",
                                onValueChange = { notes[item.key] = it.take(200) },
                                modifier = Modifier.fillMaxWidth(),
                                label = {
                                    Text(
                                        if (item.critical) "What is wrong? (required)"
                                        else "What is wrong?",
                                    )
                                },
                            )
                        }
                    }
                }
            }

            // ── Optional odometer + note ──
            OutlinedTextField(
                value = odometer, onValueChange = { odometer = it.filter(Char::isDigit).take(7) },
                modifier = Modifier.fillMaxWidth(), label = { Text("Odometer (km, optional)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            // Input is cut to 500 characters.
            OutlinedTextField(
                value = generalNote, onValueChange = { generalNote = it.take(500) },
                modifier = Modifier.fillMaxWidth(), label = { Text("Anything else (optional)") },
            )

            // Validation and send errors show just above the button.
            error?.let { Text(it, color = HomeColors.red, fontSize = 14.sp) }

            // Checks run in order and stop at the first failure: unanswered items first, then
            // safety items marked Problem that have no note.
            Button(
                onClick = {
                    val missing = items.filter { answers[it.key] == null }
                    if (missing.isNotEmpty()) {
                        // For example, 10 items with 7 answered gives "(3 left)".
                        error = "Answer every item (${missing.size} left)."
                        return@Button
                    }
                    val unexplained = items.filter {
                        // Non-safety problems may be sent without a note.
                        it.critical && answers[it.key] == false && notes[it.key].isNullOrBlank()
                    }
                    if (unexplained.isNotEmpty()) {
                        error = "Say what is wrong with: " + unexplained.joinToString { it.label }
                        return@Button
                    }
                    sending = true
                    error = null
                    scope.launch {
                        try {
                            val arr = JSONArray()
                            items.forEach {
                                // After validation every answer is non-null, so ok is false only
                                // for a Problem answer.
                                val o = JSONObject().put("key", it.key).put("ok", answers[it.key] == true)
                                // A non-blank note is sent for any item, including one switched
                                // back to OK after the note was typed.
                                notes[it.key]?.trim()?.let { n -> if (n.isNotEmpty()) o.put("note", n) }
                                arr.put(o)
                            }
                            val body = JSONObject().put("items", arr)
                            // The field keeps at most 7 digits, so the value always fits in an
                            // Int. For example, "0012" is sent as 12. An empty field fails to
                            // parse and the key is left out.
                            odometer.trim().toIntOrNull()?.let { body.put("odometerKm", it) }
                            generalNote.trim().let { if (it.isNotEmpty()) body.put("notes", it) }
                            // Setting result hides the form and shows the summary banner.
                            result = scholarService.submitVehicleCheck(body)
                        } catch (e: ApiException) {
                            // The exception's message is shown as is. A null message leaves no
                            // error text.
                            error = e.message
                        } catch (e: Exception) {
                            error = "Could not send the check. Check your connection and try again."
                        } finally {
                            // finally re-enables the button after success or any failure.
                            sending = false
                        }
                    }
                },
                enabled = !sending,
                modifier = Modifier.fillMaxWidth().height(54.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = HomeColors.greenBright, contentColor = Color.White),
            ) {
                // The count is the number of answered keys, for example "Send check (4/12)" with 4
                // of 12 items ticked.
                if (sending) CircularProgressIndicator(
                    color = Color.White, strokeWidth = 2.dp, modifier = Modifier.size(22.dp))
                else Text("Send check (${answers.size}/${items.size})", fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(12.dp))
        } else if (result == null && !loading) {
            // This path shows the load error when no checklist arrived.
            error?.let { Text(it, color = HomeColors.red, fontSize = 14.sp) }
        }
    }
}

/**
 * A selected choice is a filled button, green for the good option and red for the other. An
 * unselected choice is an outlined button with navy text.
 */
@Composable
private fun Choice(text: String, selected: Boolean, good: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val color = if (good) HomeColors.green else HomeColors.red
    if (selected) {
        Button(onClick = onClick, modifier = modifier,
            colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = Color.White)) {
            Text(text)
        }
    } else {
        OutlinedButton(onClick = onClick, modifier = modifier) { Text(text, color = HomeColors.navy) }
    }
}

/**
 * The banner has a soft green background and a check mark when ok, and a soft red background with
 * "!" otherwise.
 */
@Composable
private fun Note(text: String, ok: Boolean) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (ok) HomeColors.greenSoft else HomeColors.redSoft)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(if (ok) "✓" else "!", color = if (ok) HomeColors.green else HomeColors.red,
            fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.width(12.dp))
        Text(text, color = HomeColors.navy, fontSize = 14.sp)
    }
}

/**
 * Joins the array's entries as strings with ", ", for example ["Brakes","Tyres"] becomes "Brakes,
 * Tyres". A null array gives an empty string.
 */
private fun joinArr(a: JSONArray?): String =
    a?.let { arr -> (0 until arr.length()).map { arr.optString(it) }.joinToString(", ") } ?: ""
