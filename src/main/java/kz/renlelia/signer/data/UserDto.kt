/*
 * User record with an id, a full name and a nullable iinMasked that has no default value.
 */
package kz.renlelia.signer.data

data class UserDto(
    val id: String,
    val fullName: String,
    val iinMasked: String?,
)
