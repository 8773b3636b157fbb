/*
 * Detail codes carried by exceptions; ErrorThrower maps reply codes to them by ordinal.
 */
package com.starmicronics.stario10

enum class StarIO10ErrorCode {
    None,
    PasswordIncorrect,
    SpoolJobNotFound,
    TemplateFieldNotFound,
    TemplateFieldDataInvalid,
}
