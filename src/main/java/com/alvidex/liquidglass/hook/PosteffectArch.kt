/*
 * Lists the post-effect architectures a Profile can declare; Profile uses UNKNOWN when none is
 * given.
 */
package com.alvidex.liquidglass.hook

enum class PosteffectArch { PRE_AGSL, LEGACY, MODERN, UNKNOWN }
