/*
 * Shows a scrollable help page of training guides as an accordion, with a button at the end that
 * opens the phone dialer to call Control. The fixed GUIDES list produces one card per entry. One
 * remembered index decides which card is expanded, and tapping a card rewrites that index, so the
 * cards recompose to show or hide their steps. The dial button passes a tel: URI to the system
 * through the current Context.
 */
package za.co.raltevex.urbanflowscholar.screens.scholar

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import kotlin.Pair

/**
 * Each pair holds a card title and its bullet steps, and list order sets the card order. A card's
 * position in this list is the index stored in open, so reordering entries changes which guide
 * starts expanded.
 */
private val GUIDES: List<Pair<String, List<String>>> = listOf(
    "1. Before your first trip" to listOf(
        "Open Home > Pre-trip Check and answer every item. It takes about 2 minutes.",
        "If a Safety item fails (brakes, tyres, lights, steering, seatbelts, doors / child locks), the vehicle is held: no school trip can start until Scholar Control clears it. Phone Control.",
        "Other problems (e.g. first-aid kit missing) are sent to Control, and you can still drive.",
    ),
    "2. Starting the trip" to listOf(
        "Tap Start Next Trip. Your learner list opens and parents can follow the vehicle once their child is picked up.",
        "Allow location for UrbanFlow Scholar. Keep the app open or in the background; the 'School trip in progress' notification shows it is sharing.",
    ),
    "3. At each pickup" to listOf(
        "Tap Board when the learner is in the vehicle with the seatbelt on. The parent gets a WhatsApp at once.",
        "Learner not there? Wait a reasonable time, then tap Not here. The parent and Scholar Control are told. If the learner arrives later, you can still tap Board.",
    ),
    "4. At school / at home" to listOf(
        "Tap Drop off for each learner as they leave the vehicle. The parent gets a WhatsApp.",
        "Never end a trip while a learner is still marked Onboard.",
    ),
    "5. Ending the trip" to listOf(
        "When every learner is dropped off, tap End Trip at the top of the learner list.",
        "A trip still open after 2 hours sends you a reminder and alerts Scholar Control.",
    ),
    "6. Emergencies" to listOf(
        "Tap SOS on Home: Scholar Control is alerted with your location at once. Then phone Control if you can.",
        "In immediate danger phone 10111 (police) or 112 from any phone.",
        "Save up to 3 emergency contacts in Settings.",
    ),
    "7. Your documents" to listOf(
        "Settings > My documents shows each document and when it expires. You get WhatsApp reminders 30, 14, 7, 3 and 1 days before.",
        "An expired PrDP, police clearance, medical clearance or roadworthy stops new trips. Bring the new document to the office early.",
    ),
)

@Composable
fun HelpScreen() {
    val context = LocalContext.current
    // Starting at 0 expands the first guide when the screen opens. The value survives
    // recomposition through remember, but it is not saved, so recreating the activity resets it to
    // 0.
    var open by remember { mutableStateOf(0) } // index of expanded guide, -1 when none
    Column(
        Modifier.fillMaxSize().background(HomeColors.bg).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Help & Training", color = HomeColors.navy, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        Text("How a school trip works in UrbanFlow Scholar. Tap a step to read it.", color = HomeColors.muted, fontSize = 14.sp)
        // The Pair is destructured into title and steps, and i is compared with open to decide
        // whether this card is expanded.
        GUIDES.forEachIndexed { i, (title, steps) ->
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White)
                    .border(1.dp, HomeColors.tileBorder, RoundedCornerShape(14.dp))
                    .clickable { open = if (open == i) -1 else i }.padding(14.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) lets the title take the remaining row width, which pushes the +/–
                    // sign to the right edge.
                    Text(title, color = HomeColors.navy, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    // The sign mirrors the same open == i test that controls the steps below, so
                    // it always matches what is shown.
                    Text(if (open == i) "–" else "+", color = HomeColors.navy, fontSize = 20.sp)
                }
                // A collapsed card does not compose its steps at all, so only the open card's
                // bullets take space in the scroll column.
                if (open == i) steps.forEach { s ->
                    Text("•  $s", color = HomeColors.navy, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        // ACTION_DIAL only fills in the number in the dialer and leaves the call to the user, so
        // no call permission is needed.
        Button(
            onClick = { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:+27000000000"))) },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = HomeColors.navy, contentColor = Color.White),
        ) { Text("Call Control", fontWeight = FontWeight.Bold) }
        // Bottom spacing keeps the button from sitting flush against the end of the scrolled
        // content.
        Spacer(Modifier.height(12.dp))
    }
}
