/*
 * Lists three color scheme options: LIGHT, DARK and AUTO.
 */
package com.valvorio.android

enum class KoahColorScheme {
    LIGHT,
    DARK,
    AUTO,
}
