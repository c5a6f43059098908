package delegates

/** Does the work that a descriptor asks for. */
interface Delegate
