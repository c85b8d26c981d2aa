/*
 * Short name for a Resource of any payload type.
 */
package network

typealias ResourceResult = com.telrotro.app.api.Resource<*>
