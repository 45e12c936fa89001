/*
 * Exception carrying an HTTP status code and a user-facing message.
 */
package za.co.raltevex.urbanflowscholar.data

class ApiException(val statusCode: Int, message: String) : Exception(message)
