package com.starmicronics.stario10

/**
 * What the printer did with a configuration: kept it as it was, or changed it and needs a restart
 * to apply it.
 */
enum class StarConfigurationSetResult {
    Success,
    RestartRequired,
}
