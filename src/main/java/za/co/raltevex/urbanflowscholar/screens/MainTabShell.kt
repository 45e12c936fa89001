/*
 * Hosts the signed-in area: a bottom bar with four tabs, and a body that switches between eight
 * screens by an integer index kept in remembered state. Indexes 4 to 7 (settings, vehicle check,
 * schools, help) have no bar item and are reached only through callbacks handed to other screens,
 * so no bar item is highlighted while they show. On first composition on Android 13 and later it
 * asks for notification permission if it is not yet granted. The home screen's refresh value sums
 * a counter passed in by the caller and a local counter bumped after a vehicle check.
 */
package za.co.raltevex.urbanflowscholar.screens

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsBus
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.DirectionsBus
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import za.co.raltevex.urbanflowscholar.data.ApiClient
import za.co.raltevex.urbanflowscholar.screens.profile.ProfileScreen
import za.co.raltevex.urbanflowscholar.screens.scholar.HelpScreen
import za.co.raltevex.urbanflowscholar.screens.scholar.HomeColors
import za.co.raltevex.urbanflowscholar.screens.scholar.ScholarHomeScreen
import za.co.raltevex.urbanflowscholar.screens.scholar.ScholarLearnersScreen
import za.co.raltevex.urbanflowscholar.screens.scholar.ScholarTripsHistoryScreen
import za.co.raltevex.urbanflowscholar.screens.scholar.SchoolsScreen
import za.co.raltevex.urbanflowscholar.screens.scholar.VehicleCheckScreen
import za.co.raltevex.urbanflowscholar.screens.settings.SettingsScreen
import za.co.raltevex.urbanflowscholar.service.ScholarService
import za.co.raltevex.urbanflowscholar.state.AuthState

@Composable
fun MainTabShell(
    scholarService: ScholarService,
    apiClient: ApiClient,
    authState: AuthState,
    homeRefreshTrigger: Int,
    onGoToManifest: (String) -> Unit,
    onLoggedOut: () -> Unit
) {
    // Values 0 to 3 match the bar items and 4 to 7 are screens without a bar item; the when below
    // has no else branch, so any other value, such as onOpenTab(9), leaves the body empty.
    var currentTab by remember { mutableIntStateOf(0) }
    // Counts finished vehicle checks; it is added to the caller's trigger so that a change in
    // either one gives the home screen a new value, e.g. caller 2 plus local 1 gives 3.
    var homeRefreshKey by remember { mutableIntStateOf(0) }
    // Only intercepts back while away from home, so a press on the home tab falls through to the
    // enclosing back handling; from help or vehicle check it also returns straight to home, not to
    // the screen that opened them.
    BackHandler(enabled = currentTab != 0) { currentTab = 0 }

    val context = LocalContext.current
    // The launcher has to be registered during composition so the effect below can launch it; the
    // result is ignored because the shell works whether or not the user grants the permission.
    val notifPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* user accepted or declined — nothing to do */ }

    // Keyed on Unit, so it runs once each time the shell enters composition, not on every tab
    // switch.
    LaunchedEffect(Unit) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions never
        // prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    val tabActiveColor   = HomeColors.green
    val tabInactiveColor = Color(0xFF8A93A3)
    val tabItemColors = NavigationBarItemDefaults.colors(
        selectedIconColor   = tabActiveColor,
        selectedTextColor   = tabActiveColor,
        indicatorColor      = Color(0xFFE6F6EC),
        unselectedIconColor = tabInactiveColor,
        unselectedTextColor = tabInactiveColor
    )

    // label, selected icon, unselected icon
    val tabs = listOf(
        Triple("Home",     Icons.Filled.Home,            Icons.Outlined.Home),
        Triple("Trips",    Icons.Filled.DirectionsBus,   Icons.Outlined.DirectionsBus),
        Triple("Learners", Icons.Filled.Groups,          Icons.Outlined.Groups),
        Triple("Profile",  Icons.Filled.Person,          Icons.Outlined.Person)
    )

    Scaffold(
        bottomBar = {
            NavigationBar(
                containerColor = Color.White
            ) {
                // The list position doubles as the tab index, so the order of tabs must match the
                // when branches 0 to 3.
                tabs.forEachIndexed { index, (label, selectedIcon, unselectedIcon) ->
                    NavigationBarItem(
                        selected    = currentTab == index,
                        onClick     = { currentTab = index },
                        icon        = {
                            Icon(
                                if (currentTab == index) selectedIcon else unselectedIcon,
                                contentDescription = label,
                                modifier = Modifier.size(35.dp)
                            )
                        },
                        label       = { Text(label, fontSize = 15.sp, fontWeight = FontWeight.Medium) },
                        colors      = tabItemColors
                    )
                }
            }
        }
    ) { padding ->
        Box(modifier = Modifier.padding(padding)) {
            when (currentTab) {
                0 -> ScholarHomeScreen(
                    scholarService      = scholarService,
                    refreshTrigger      = homeRefreshKey + homeRefreshTrigger,
                    onGoToManifest      = onGoToManifest,
                    onOpenTab           = { idx -> currentTab = idx },
                    onOpenSettings      = { currentTab = 4 }
                )
                // Takes only the caller's trigger, so a finished vehicle check does not change
                // this screen's refresh key.
                1 -> ScholarTripsHistoryScreen(scholarService, refreshKey = homeRefreshTrigger)
                2 -> ScholarLearnersScreen(scholarService)
                3 -> ProfileScreen(apiClient)
                4 -> SettingsScreen(
                    authState              = authState,
                    scholarService         = scholarService,
                    onLoggedOut            = onLoggedOut,
                    onOpenHelp             = { currentTab = 7 }
                )
                // The local counter is bumped before switching to home, so home is composed with a
                // new refreshTrigger and reloads.
                5 -> VehicleCheckScreen(scholarService, onDone = { homeRefreshKey++; currentTab = 0 })
                6 -> SchoolsScreen(scholarService)
                7 -> HelpScreen()
            }
        }
    }
}
