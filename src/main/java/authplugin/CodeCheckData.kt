/*
 * A mutable holder of an action code check's values; both start as null.
 */
package authplugin

/** The values an action code check sends back. */
class CodeCheckData {
    var value: String? = null
    var previousValue: String? = null
}
