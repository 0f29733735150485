package app.printer

/** A printing failure whose message is shown to the user as it is. */
class PrinterException(message: String) : Exception(message)
