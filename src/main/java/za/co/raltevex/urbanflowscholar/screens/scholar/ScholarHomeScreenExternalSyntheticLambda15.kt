package za.co.raltevex.urbanflowscholar.screens.scholar

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import za.co.raltevex.urbanflowscholar.model.ScholarHome
import za.co.raltevex.urbanflowscholar.service.ScholarService

/**
 * Captures the SOS state holders so a no-argument click callback can pass them all to sendSos in
 * one call.
 */
public class ScholarHomeScreenExternalSyntheticLambda15(
    public final val scope: CoroutineScope,
    public final val sosBusy: MutableState<Boolean>,
    public final val onBusy: (String) -> Unit,
    public final val home: MutableState<ScholarHome?>,
    public final val info: MutableState<String>,
    public final val service: ScholarService,
    public final val onDone: (String) -> Unit,
    public final val sosConfirm: MutableState<Boolean>
) : () -> Unit {
    public override fun invoke() {
        return sendSos(scope, sosBusy, onBusy, home, info, service, onDone, sosConfirm)
    }
}
