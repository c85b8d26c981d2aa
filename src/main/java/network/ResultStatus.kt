/*
 * Short name for the status enum nested in Resource.
 */
package network

typealias ResultStatus = com.telrotro.app.api.Resource.Status
