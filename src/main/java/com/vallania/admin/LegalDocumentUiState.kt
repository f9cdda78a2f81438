/*
 * Models three states for a legal document: loading, ready with parsed content, or an error
 * message.
 */
package com.vallania.admin

private sealed interface LegalDocumentUiState {
    data object Loading : LegalDocumentUiState

    data class Ready(val content: LegalContent) : LegalDocumentUiState

    data class Error(val message: String) : LegalDocumentUiState
}
