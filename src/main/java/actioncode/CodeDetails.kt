/*
 * Base for an action code's details; subclasses supply its nullable value.
 */
package actioncode

/** What an action code carries; subclasses say where its value comes from. */
abstract class CodeDetails {
    abstract val value: String?
}
