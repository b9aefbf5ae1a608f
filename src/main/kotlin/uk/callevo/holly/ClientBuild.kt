/*
 * Build identity constants: a release number, a build string and a version label.
 */
package uk.callevo.holly

const val CLIENT_RELEASE = 6
const val CLIENT_BUILD = "d1b4011"
const val CLIENT_VERSION = "0.6"
