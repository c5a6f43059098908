/*
 * The mutable reply to an action code check; fields left unset stay null.
 */
package authplugin

/** An action code check's reply: the reply code of the operation, and its data. */
class CodeCheckResult {
    var operation: Int? = null
    var data: CodeCheckData? = null
}
