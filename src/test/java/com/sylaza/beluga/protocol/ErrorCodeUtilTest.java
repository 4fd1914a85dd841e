/*
 * Checks how ErrorCodeUtil.forException sorts failures. Status 401 maps to authentication, any
 * other 4xx to HTTP_400_OTHER, and 5xx to the server-error class. I/O failures map to connection
 * failure, and the login-needs-more-info exception has its own code. Everything else maps to
 * OTHER. The wrapped cases show that causes are examined as well as the outer exception.
 */
package com.sylaza.beluga.protocol;

import static org.junit.Assert.assertEquals;

import com.sylaza.beluga.server.ErrorCode;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.client.HttpResponseException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The error code an operation's failure reaches the screens with. */
@RunWith(RobolectricTestRunner.class)
public class ErrorCodeUtilTest {
    private static ErrorCode map(Throwable t) {
        return ErrorCodeUtil.forException(t);
    }

    @Test
    public void mapsStatusesConnectionFailuresAndFacebookInOrder() {
        assertEquals(ErrorCode.HTTP_400_AUTHENTICATION, map(new HttpResponseException(401, "Unauthorized")));
        // A 401 wrapped inside a RuntimeException still maps to authentication.
        assertEquals(ErrorCode.HTTP_400_AUTHENTICATION,
                map(new RuntimeException(new HttpResponseException(401, "Unauthorized"))));
        assertEquals(ErrorCode.HTTP_400_OTHER, map(new HttpResponseException(404, "Not Found")));
        // 503 falls in the 5xx range, so it maps to HTTP_500_CLASS.
        assertEquals(ErrorCode.HTTP_500_CLASS, map(new HttpResponseException(503, "Unavailable")));
        assertEquals(ErrorCode.CONNECTION_FAILURE, map(new IOException("refused")));
        // A SocketTimeoutException found as the cause maps to connection failure despite the
        // IllegalStateException wrapper.
        assertEquals(ErrorCode.CONNECTION_FAILURE, map(new IllegalStateException(new SocketTimeoutException())));
        assertEquals(ErrorCode.NEED_MORE_INFO_AFTER_FACEBOOK_CONNECT, map(new FacebookLoginNeedMoreInfoException(null)));
        // A BackendException maps to OTHER rather than to connection failure.
        assertEquals(ErrorCode.OTHER, map(new BackendException("bad reply")));
        assertEquals(ErrorCode.OTHER, map(new IllegalStateException("unknown operation")));
    }
}
