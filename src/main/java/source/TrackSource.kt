/*
 * Marker interface without members; implementing it adds no behavior.
 */
package source

interface TrackSource
