/*
 * Acts as a composable wrapper lambda that runs the given content unless the flags show content is
 * unchanged and the composer can skip.
 */
package com.valvorio.android

import androidx.compose.runtime.Composer
import androidx.compose.runtime.sourceInformation

internal object KoahCardSingleton1 : Function3<Function2<Composer, Int, Unit>, Composer, Int, Unit> {
    override fun invoke(
        content: Function2<Composer, Int, Unit>,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C163@6341L4:KoahCard.kt#6davc1")
        var dirty = changed
        // With content's three flag bits zero, the composer decides: changed adds 4, unchanged
        // adds 2.
        if ((changed and 0xe) == 0) {
            dirty = dirty or if (composer.changedInstance(content)) 4 else 2
        }
        // Skipping needs masked flags of 18, such as 2 for unchanged content plus 16 from changed.
        if ((dirty and 0x5b) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            content.invoke(composer, 0xe and dirty)
        }
    }
}
