package com.mivorio.dev614087.app988445;

/**
 * The delegate of the on-demand track-info tasks; the same calls as MetadataTaskDelegate.
 */
interface MetadataDelegate extends MetadataTaskDelegate {
}
