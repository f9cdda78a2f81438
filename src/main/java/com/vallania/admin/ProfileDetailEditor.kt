/*
 * Bundles one text value's display and length settings with an onApply callback that takes a
 * String; being private, it is visible only in this file.
 */
package com.vallania.admin

private data class ProfileDetailEditor(
    val title: String,
    val label: String,
    val value: String,
    val maxLength: Int,
    val singleLine: Boolean,
    val placeholder: String,
    val onApply: (String) -> Unit,
)
