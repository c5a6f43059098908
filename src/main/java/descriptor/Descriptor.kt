package descriptor

/** Describes what a delegate is wanted for. */
class Descriptor
