/*
 * Defines fixed, text-only composable content blocks for a game screen and exposes each one as a
 * stored lambda built once with composableLambdaInstance. Each private content function takes a
 * Composer and a changed bitmask and asks the composer whether to run. If it runs, it emits a
 * single Text whose string comes from stringResource, using a numeric id and no format arguments;
 * otherwise it skips to the end of its group. Blocks that take a W receiver are stored as
 * Function3 slots, and the rest as Function2 slots. Apart from the composer, only titleLabel reads
 * anything outside itself, namely the theme colors.
 */
package com.zendetec.desktop.ui

import androidx.compose.b.d.W
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.zendetec.desktop.resources.stringResource

import kotlin.Unit
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3

// Cached composable lambdas used by the game screen.
object GameScreenComposables {
  /**
   * Content for titleLabel. The scope parameter is accepted so the function fits the Function3
   * slot, but nothing in the body reads it.
   */
  private fun titleLabelContent(scope: W, composer: Composer, changed: Int): Unit {
    // sourceInformation records source-location metadata for tooling on the current group and does
    // not change what is drawn.
    sourceInformation(composer, "C249@12726L37,249@12782L6,249@12721L75:GameScreen.kt#9ss0kj")
    // The infix and binds tighter than !=, so this tests (changed and 0x11) != 16. For example,
    // changed = 16 gives 16, so the composer may skip, while changed = 17 gives 17 and forces
    // execution. The low bit, changed and 1, is forwarded unchanged as the second argument.
    if (composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
      if (isTraceInProgress()) {
        // Trace events are emitted only while a trace is in progress. The key 485460388 equals the
        // one given to composableLambdaInstance for titleLabel, and this start must stay paired
        // with the traceEventEnd after the Text call.
        traceEventStart(485460388, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons${'$'}GameScreenKt.lambda${'$'}485460388.<anonymous> (GameScreen.kt:249)")
      }
      // The empty argument array means the resource string is used without formatting. Unlike
      // every other block, this call passes AppTheme's accent color in the color slot and a
      // different final mask, while the others keep the default color 0L.
      Text(stringResource(282, emptyArray<Any>(), composer, 6), null, AppTheme.getColors(composer, 6).accentColor(), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131066)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Reached when shouldExecute reports false. skipToGroupEnd keeps the Text emitted earlier
      // instead of rebuilding it, which is why the body must stay inside the if.
      composer.skipToGroupEnd()
    }
  }

  /**
   * Same shape as titleLabelContent, but with the default color. String id 23 is also shown by
   * scoreLabelContent and retryLabelContent, so editing that resource changes all three labels.
   */
  private fun subtitleLabelContent(scope: W, composer: Composer, changed: Int): Unit {
    sourceInformation(composer, "C250@12885L31,250@12880L37:GameScreen.kt#9ss0kj")
    if (composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-607174814, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons${'$'}GameScreenKt.lambda${'$'}-607174814.<anonymous> (GameScreen.kt:250)")
      }
      Text(stringResource(23, emptyArray<Any>(), composer, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }

  /**
   * Receiver-less variant stored as a Function2 slot. Its skip test uses the two-bit mask below
   * instead of 0x11.
   */
  private fun titleTextContent(composer: Composer, changed: Int): Unit {
    sourceInformation(composer, "C247@12454L35,247@12449L41:GameScreen.kt#9ss0kj")
    // Tests (changed and 3) != 2. For example, changed = 2 lets the composer skip, changed = 3
    // gives 3 and forces execution, and changed = 0 gives 0, which also counts as possibly
    // changed.
    if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1240790723, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons${'$'}GameScreenKt.lambda${'$'}-1240790723.<anonymous> (GameScreen.kt:247)")
      }
      Text(stringResource(281, emptyArray<Any>(), composer, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }

  /**
   * String id 276 is shown here as a W-scoped slot and again by scoreTextContent as a
   * receiver-less slot.
   */
  private fun hintLabelContent(scope: W, composer: Composer, changed: Int): Unit {
    sourceInformation(composer, "C258@13295L35,258@13290L41:GameScreen.kt#9ss0kj")
    if (composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(1926984475, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons${'$'}GameScreenKt.lambda${'$'}1926984475.<anonymous> (GameScreen.kt:258)")
      }
      Text(stringResource(276, emptyArray<Any>(), composer, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }

  /**
   * Differs from subtitleLabelContent and retryLabelContent only in its trace key and source
   * information; all three render string id 23.
   */
  private fun scoreLabelContent(scope: W, composer: Composer, changed: Int): Unit {
    sourceInformation(composer, "C259@13421L31,259@13416L37:GameScreen.kt#9ss0kj")
    if (composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-123424423, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons${'$'}GameScreenKt.lambda${'$'}-123424423.<anonymous> (GameScreen.kt:259)")
      }
      Text(stringResource(23, emptyArray<Any>(), composer, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }

  /**
   * Same string id as hintLabelContent, but reached through a Function2 slot, so callers need no W
   * scope to place it.
   */
  private fun scoreTextContent(composer: Composer, changed: Int): Unit {
    sourceInformation(composer, "C256@13067L35,256@13062L41:GameScreen.kt#9ss0kj")
    if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(857043060, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons${'$'}GameScreenKt.lambda${'$'}857043060.<anonymous> (GameScreen.kt:256)")
      }
      Text(stringResource(276, emptyArray<Any>(), composer, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }

  /**
   * Renders string id 283 with default styling and follows the same skip, trace and Text sequence
   * as the other receiver-less blocks.
   */
  private fun timeTextContent(composer: Composer, changed: Int): Unit {
    sourceInformation(composer, "C257@13133L35,257@13128L41:GameScreen.kt#9ss0kj")
    if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(1979322259, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons${'$'}GameScreenKt.lambda${'$'}1979322259.<anonymous> (GameScreen.kt:257)")
      }
      Text(stringResource(283, emptyArray<Any>(), composer, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }

  /**
   * Renders string id 22 and is the only block that uses that id.
   */
  private fun menuLabelContent(scope: W, composer: Composer, changed: Int): Unit {
    sourceInformation(composer, "C282@14329L29,282@14324L35:GameScreen.kt#9ss0kj")
    if (composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1828575704, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons${'$'}GameScreenKt.lambda${'$'}-1828575704.<anonymous> (GameScreen.kt:282)")
      }
      Text(stringResource(22, emptyArray<Any>(), composer, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }

  /**
   * Renders string id 297, with the same 0x11 skip test as the other W-scoped blocks.
   */
  private fun resultLabelContent(scope: W, composer: Composer, changed: Int): Unit {
    sourceInformation(composer, "C313@16000L40,313@15995L46:GameScreen.kt#9ss0kj")
    if (composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(400202461, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons${'$'}GameScreenKt.lambda${'$'}400202461.<anonymous> (GameScreen.kt:313)")
      }
      Text(stringResource(297, emptyArray<Any>(), composer, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }

  /**
   * Third block that renders string id 23; its trace key 1923965083 ties it to the retryLabel
   * field.
   */
  private fun retryLabelContent(scope: W, composer: Composer, changed: Int): Unit {
    sourceInformation(composer, "C314@16127L31,314@16122L37:GameScreen.kt#9ss0kj")
    if (composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(1923965083, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons${'$'}GameScreenKt.lambda${'$'}1923965083.<anonymous> (GameScreen.kt:314)")
      }
      Text(stringResource(23, emptyArray<Any>(), composer, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }

  /**
   * Renders string id 296 through the two-bit skip test used by every Function2 block.
   */
  private fun exitTextContent(composer: Composer, changed: Int): Unit {
    sourceInformation(composer, "C312@15831L45,312@15826L51:GameScreen.kt#9ss0kj")
    if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-95013547, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons${'$'}GameScreenKt.lambda${'$'}-95013547.<anonymous> (GameScreen.kt:312)")
      }
      Text(stringResource(296, emptyArray<Any>(), composer, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }

  /**
   * Each field wraps its content function once, when the object is initialized, with the tracking
   * flag set to false. The key equals the trace key used inside the matching function. The cast
   * only narrows the returned lambda to the Function3 shape that callers invoke.
   */
  val titleLabel: Function3<W, Composer, Int, Unit> =
      composableLambdaInstance(485460388, false, ::titleLabelContent) as
          Function3<W, Composer, Int, Unit>

  /**
   * Reuses the same pattern. Keeping this key unique among the fields keeps each block's trace
   * events distinguishable.
   */
  val subtitleLabel: Function3<W, Composer, Int, Unit> =
      composableLambdaInstance(-607174814, false, ::subtitleLabelContent) as
          Function3<W, Composer, Int, Unit>

  /**
   * Function2 fields such as this one serve callers that supply no W scope, and the declared types
   * keep the two slot kinds from being swapped.
   */
  val titleText: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1240790723, false, ::titleTextContent) as
          Function2<Composer, Int, Unit>

  val hintLabel: Function3<W, Composer, Int, Unit> =
      composableLambdaInstance(1926984475, false, ::hintLabelContent) as
          Function3<W, Composer, Int, Unit>

  val scoreLabel: Function3<W, Composer, Int, Unit> =
      composableLambdaInstance(-123424423, false, ::scoreLabelContent) as
          Function3<W, Composer, Int, Unit>

  val scoreText: Function2<Composer, Int, Unit> =
      composableLambdaInstance(857043060, false, ::scoreTextContent) as
          Function2<Composer, Int, Unit>

  val timeText: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1979322259, false, ::timeTextContent) as
          Function2<Composer, Int, Unit>

  /**
   * Stored as a Function3, so it can only be passed where the caller supplies a W scope.
   */
  val menuLabel: Function3<W, Composer, Int, Unit> =
      composableLambdaInstance(-1828575704, false, ::menuLabelContent) as
          Function3<W, Composer, Int, Unit>

  val resultLabel: Function3<W, Composer, Int, Unit> =
      composableLambdaInstance(400202461, false, ::resultLabelContent) as
          Function3<W, Composer, Int, Unit>

  val retryLabel: Function3<W, Composer, Int, Unit> =
      composableLambdaInstance(1923965083, false, ::retryLabelContent) as
          Function3<W, Composer, Int, Unit>

  /**
   * This is the last cached block. Because a Kotlin object initializes all its properties
   * together, the first access to GameScreenComposables builds every lambda at once.
   */
  val exitText: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-95013547, false, ::exitTextContent) as
          Function2<Composer, Int, Unit>
}
