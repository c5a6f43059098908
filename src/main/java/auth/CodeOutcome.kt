package auth

import actioncode.CodeDetails

/** The result of checking an action code: which operation it is for, and its details. */
class CodeOutcome(val operation: Int, val info: CodeDetails?)
