/*
 * An IOException that carries the HTTP/2 ErrorCode a stream was reset with.
 */
package http2

import java.io.IOException
import okhttp3.internal.http2.ErrorCode

class StreamResetException(val errorCode: ErrorCode): IOException("stream was reset: $errorCode")
