package za.co.raltevex.urbanflowscholar.screens.scholar

import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp

import kotlin.jvm.internal.Lambda

import kotlinx.coroutines.CoroutineScope

import za.co.raltevex.urbanflowscholar.model.ScholarAttendance
import za.co.raltevex.urbanflowscholar.service.ScholarService
import za.co.raltevex.urbanflowscholar.widgets.GlassCard_o3XDK20

/**
 * Renders one attendance row of the lazy list: a Box with 10dp bottom padding that holds a
 * GlassCard showing that child's card content.
 */
class ScholarManifestItemContent(
    private val items: List<ScholarAttendance>,
    private val busyChildIds: MutableState<Set<String>>,
    private val scope: CoroutineScope,
    private val scholarService: ScholarService,
    private val tripId: String,
    private val error: MutableState<*>,
    private val trip: MutableState<*>,
    private val notHere: MutableState<*>
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // If the caller did not report itemScope's state, compare it here: 4 marks it changed, 2
        // unchanged.
        if (changed and 6 == 0) {
            dirty = dirty or if (composer.changed(itemScope)) 4 else 2
        }
        // The same for index in the next bit pair: 32 changed, 16 unchanged.
        if (changed and 48 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Masked by 147, dirty equals 146 only when both arguments are unchanged, so the body is
        // skipped only then and only when the composer allows skipping.
        if (dirty and 147 != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // Throws if index falls outside items, so the list's item count must match items.
            val item = items.get(index)
            composer.startReplaceGroup(1606586681)
            // Reading the state value here makes this item recompose whenever the busy set is
            // replaced.
            val busy = busyChildIds.value.contains(item.childId)
            val modifier = Modifier.padding(bottom = 10.dp)

            // Box layout: emits a reusable layout node with a top-start box measure policy
            sourceInformationMarkerStart(composer, 733328855, "CC(Box)P(2,1,3)72@3384L130:Box.kt#2w3rfo")
            val policy: MeasurePolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
            sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
            val compositeKeyHash = composer.compoundKeyHash
            val localMap: CompositionLocalMap = composer.currentCompositionLocalMap
            val materialized = composer.materializeModifier(modifier)
            val constructor = ComposeUiNode.Constructor
            sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
            if (composer.applier !is Applier<*>) {
                invalidApplier()
            }
            composer.startReusableNode()
            // A new layout node is created on first composition; later passes reuse the existing
            // one.
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val updater = Updater<ComposeUiNode>(composer)
            updater.set(policy, ComposeUiNode.SetMeasurePolicy)
            updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The remembered key hash is applied to the node only when it differs from the last
            // one.
            if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                composer.updateRememberedValue(compositeKeyHash)
                composer.apply(compositeKeyHash, setCompositeKeyHash)
            }
            updater.set(materialized, ComposeUiNode.SetModifier)
            sourceInformationMarkerStart(composer, -2146769399, "C73@3429L9:Box.kt#2w3rfo")
            GlassCard_o3XDK20(
                null,
                0.0f,
                0.0f,
                false,
                rememberComposableLambda(
                    2113328876,
                    true,
                    ScholarManifestItemCardContent(
                        item,
                        this.scope,
                        scholarService,
                        tripId,
                        busy,
                        this.busyChildIds,
                        error,
                        trip,
                        this.notHere
                    ),
                    composer,
                    54
                ),
                composer,
                24576,
                15
            )
            // The end markers close the four start markers in reverse order, with endNode closing
            // the node opened by startReusableNode.
            sourceInformationMarkerEnd(composer)
            composer.endNode()
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            // Balances startReplaceGroup, which must pair with it on every pass.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
