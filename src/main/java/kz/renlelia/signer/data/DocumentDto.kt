/*
 * Describes one document version by title, file name, number, SHA-256 value, size and MIME type.
 */
package kz.renlelia.signer.data

data class DocumentDto(
    val id: String,
    val title: String,
    val versionId: String,
    val fileName: String,
    val versionNumber: Int,
    val fileSha256: String,
    val fileSize: Int,
    val mimeType: String,
)
