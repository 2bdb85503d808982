/*
 * Holds an optional maximum width and height, both null unless given.
 */
package com.valvorio.android

data class KoahDimensions(val maxWidth: Int? = null, val maxHeight: Int? = null)
