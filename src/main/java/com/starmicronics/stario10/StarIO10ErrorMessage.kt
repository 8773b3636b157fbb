package com.starmicronics.stario10

/**
 * The message of each error. Error replies from the printer and the command parser name a message
 * by its ordinal, so new entries go at the end.
 */
enum class StarIO10ErrorMessage(private val text: String) {
    AlreadyOpened("The printer is already opened."),
    NotOpened("The printer is not opened."),
    NotSupportedModel("The printer model is not supported."),
    NotSupportedInterface("The interface type is not supported."),
    InterfaceIsNotSpecified("No interface type is specified."),
    OpenFailed("Failed to open the printer on every interface."),
    TheDeviceIsInUseByAnotherProcess("The device is in use by another process."),
    TheDeviceIsInUse("The device is already in use."),
    PrinterNotFound("The printer was not found."),
    Timeout("The printer did not answer in time."),
    CommunicationFailed("Communication with the printer failed."),
    InvalidResponse("The printer sent an invalid response."),
    InvalidArgument("An argument is invalid."),
    PasswordIncorrect("The password is incorrect."),
    SpoolJobNotFound("The spool job was not found.");

    fun message(): String = text

    companion object {
        fun unknownErrorMessage(): String = "An unknown error occurred."
    }
}
