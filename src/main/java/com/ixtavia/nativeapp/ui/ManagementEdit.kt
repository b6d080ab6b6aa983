/*
 * Holds an id and a nullable language, with data-class equality over both.
 */
package com.ixtavia.nativeapp.ui

internal data class ManagementEdit(
  val id: String,
  val language: String?,
)
