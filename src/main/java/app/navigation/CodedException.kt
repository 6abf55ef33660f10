/*
 * Runtime exception that carries an integer code, read back through getCode, alongside its
 * message.
 */
package app.navigation

class CodedException(private val code: Int, override val message: String) :
  RuntimeException(message) {
  fun getCode(): Int = code
}
