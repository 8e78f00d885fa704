/*
 * Wraps a serializable map from string keys to UploadDetails.
 */
package com.prinonia.simple_uploader.workmanager

import kotlinx.serialization.Serializable

@Serializable
class Uploads {
    /**
     * Putting a key that is already present replaces its earlier entry.
     */
    var listOfUploads: MutableMap<String, UploadDetails> = mutableMapOf()
}
