/*
 * An IOException that also carries a numeric status alongside its message.
 */
package com.ixtavia.nativeapp.data

import java.io.IOException

class ApiException(
    val status: Int,
    message: String,
) : IOException(message)
