package expo.modules.bisnesyengine

/** A failure with a stable [code] that the module hands to JS (uppercased) and the status reports. */
class EngineException(val code: String, message: String) : Exception(message)
