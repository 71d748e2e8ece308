package ir.lannetor.barberowner.ui

/** Feedback after an action: what changed and an optional next step. */
data class ActionFeedback(val changed: String, val next: String? = null)
