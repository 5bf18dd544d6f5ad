/*
 * Holds every value a player DisposableEffect needs, and when Compose runs the effect it forwards
 * them to playerDisposableEffect together with the effect scope. The returned result becomes the
 * effect's dispose handle. The constructor stores its values with erased generic types, and invoke
 * restores the concrete types through unchecked casts. Each argument position must therefore match
 * what playerDisposableEffect expects, or the mismatch only surfaces where the value is used.
 */
package com.zenvevex.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.zenvevex.app.AppViewModel
import com.zenvevex.app.data.Lesson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * The parameters follow the order of the playerDisposableEffect arguments they feed, except
 * effectScope, which arrives with each invocation. Reordering one here means reordering the cast
 * list in invoke too.
 */
class PlayerDisposableEffect(
    private val firstList: List<*>,
    private val model: AppViewModel,
    private val firstText: String,
    private val secondText: String,
    private val player: ExoPlayer,
    private val firstState: MutableState<*>,
    private val firstMap: Map<*, *>,
    private val stateList: SnapshotStateList<*>,
    private val firstIntState: MutableIntState,
    private val secondState: MutableState<*>,
    private val thirdState: MutableState<*>,
    private val scope: CoroutineScope,
    private val fourthState: MutableState<*>,
    private val firstSet: Set<*>,
    private val fifthState: MutableState<*>,
    private val sixthState: MutableState<*>,
    private val secondIntState: MutableIntState,
    private val secondList: List<*>,
    private val seventhState: MutableState<*>,
    private val eighthState: MutableState<*>,
    private val secondSet: Set<*>,
    private val secondMap: Map<*, *>,
    private val thirdMap: Map<*, *>,
    private val jobs: Array<Job?>,
    private val thirdIntState: MutableIntState
) : (DisposableEffectScope) -> DisposableEffectResult {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult {
        // Read-only Set, List and Map captures are cast to mutable types because the callee
        // declares them mutable, so the objects passed in should be mutable collections.
        return playerDisposableEffect(
            firstList as MutableList<Lesson>, model, firstText, secondText, player,
            firstState as MutableState<Lesson?>, firstMap as Map<String, String>, stateList as SnapshotStateList<String>,
            firstIntState, secondState as MutableState<(() -> Unit)?>, thirdState as MutableState<Lesson?>, scope,
            fourthState as MutableState<String?>, firstSet as MutableSet<String>, fifthState as MutableState<Boolean>,
            sixthState as MutableState<Boolean>, secondIntState, secondList as MutableList<Long>,
            seventhState as MutableState<Boolean>, eighthState as MutableState<Boolean>, secondSet as MutableSet<String>,
            secondMap as MutableMap<String, Int>, thirdMap as MutableMap<String, Int>, jobs, thirdIntState, effectScope
        )
    }
}
