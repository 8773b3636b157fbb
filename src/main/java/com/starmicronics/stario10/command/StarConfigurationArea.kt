/*
 * Which configuration area getStarConfiguration asks for, sent by its name.
 */
package com.starmicronics.stario10.command

internal enum class StarConfigurationArea {
    Factory,
    User,
}
