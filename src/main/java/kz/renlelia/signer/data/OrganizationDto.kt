/*
 * Identifies an organization by id and name, and bin may be null.
 */
package kz.renlelia.signer.data

data class OrganizationDto(
    val id: String,
    val name: String,
    val bin: String?,
)
