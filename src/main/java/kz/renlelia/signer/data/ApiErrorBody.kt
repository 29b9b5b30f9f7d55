/*
 * Carries a single nullable error string, so callers must handle null.
 */
package kz.renlelia.signer.data

data class ApiErrorBody(val error: String?)
