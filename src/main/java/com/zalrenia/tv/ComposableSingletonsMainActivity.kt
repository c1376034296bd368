/*
 * Holds reusable Compose content lambdas of three shapes: ones with no receiver, ones run inside a
 * RowScope, and ones run inside a LazyItemScope. Each value is built once and then reused, so a
 * caller that passes the same field always passes the same reference, and Compose can treat that
 * argument as unchanged and skip recomposition. No field reads another, so they can be used in any
 * order.
 */
package com.zalrenia.tv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances, each registered under a fixed key.
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$MainActivityKt` {
  /**
   * composableLambdaInstance wraps the block in a ComposableLambda tied to the given key; with
   * tracked set to false it does not record its callers for invalidation when the block is
   * replaced. The cast narrows the result to the two-argument shape: the Composer and the Int
   * change flags that the runtime passes in. The class-level Suppress covers this cast and every
   * later one.
   */
  internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(877977816, false) { _: Composer, _: Int ->

  } as Function2<Composer, Int, Unit>

  /**
   * RowScope comes first, so this value fits anywhere Row-style content with a RowScope receiver
   * is expected; the parameters are unnamed, so the block reads none of them.
   */
  internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1181935829, false) { _: RowScope, _: Composer, _: Int ->

  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1414595238, false) { _: RowScope, _: Composer, _: Int ->

  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * LazyItemScope is the receiver of lazy list item content; this field and the next six, lambda_4
   * through lambda_10, share this shape and differ only in key.
   */
  internal val lambda_4: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1258155997, false) { _: LazyItemScope, _: Composer, _: Int ->

  } as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_5: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-973523329, false) { _: LazyItemScope, _: Composer, _: Int ->

  } as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_6: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1871654424, false) { _: LazyItemScope, _: Composer, _: Int ->

  } as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_7: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1278165753, false) { _: LazyItemScope, _: Composer, _: Int ->

  } as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_8: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-684677082, false) { _: LazyItemScope, _: Composer, _: Int ->

  } as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_9: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-91188411, false) { _: LazyItemScope, _: Composer, _: Int ->

  } as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_10: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-299617284, false) { _: LazyItemScope, _: Composer, _: Int ->

  } as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_11: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1998009686, false) { _: RowScope, _: Composer, _: Int ->

  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_12: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(560843712, false) { _: RowScope, _: Composer, _: Int ->

  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_13: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1186463015, false) { _: RowScope, _: Composer, _: Int ->

  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_14: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1358821030, false) { _: RowScope, _: Composer, _: Int ->

  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_15: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2079885659, false) { _: RowScope, _: Composer, _: Int ->

  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_16: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2027087236, false) { _: RowScope, _: Composer, _: Int ->

  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Back to the receiver-less shape used by lambda_1, for slots that take plain composable
   * content.
   */
  internal val lambda_17: Function2<Composer, Int, Unit> = composableLambdaInstance(-1526481451, false) { _: Composer, _: Int ->

  } as Function2<Composer, Int, Unit>

  internal val lambda_18: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-575242230, false) { _: RowScope, _: Composer, _: Int ->

  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_19: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1989191501, false) { _: RowScope, _: Composer, _: Int ->

  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_20: Function2<Composer, Int, Unit> = composableLambdaInstance(-2054917106, false) { _: Composer, _: Int ->

  } as Function2<Composer, Int, Unit>

  /**
   * Reading any field initializes the whole object, so all twenty-one instances are created
   * together the first time any one of them is accessed.
   */
  internal val lambda_21: Function2<Composer, Int, Unit> = composableLambdaInstance(-71108144, false) { _: Composer, _: Int ->

  } as Function2<Composer, Int, Unit>
}
