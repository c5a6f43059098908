package events

/** Marks a receiver of events. */
interface EventCallback
