/*
 * Three fixed values, C16, C17 and OTHER, with no fields or methods.
 */
package com.alvidex.liquidglass.hook

enum class ArchFamily {
    C16, C17, OTHER
}
