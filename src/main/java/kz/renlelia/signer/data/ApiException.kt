/*
 * An exception that carries only a message and adds no fields.
 */
package kz.renlelia.signer.data

class ApiException(message: String) : Exception(message)
