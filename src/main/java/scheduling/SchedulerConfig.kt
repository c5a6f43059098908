package scheduling

/** Settings for a scheduler. */
interface SchedulerConfig
