/*
 * Names the JVM class for this file, which holds one private log tag.
 */
@file:JvmName("KoahEnvironmentKt")

package com.valvorio.android

private const val TAG = "Koah:Environment"
