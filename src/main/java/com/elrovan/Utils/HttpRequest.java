/*
 * Runs a request on the given client so that a cancellation token can abort it. For the length of
 * the call, a listener on the token aborts the request. The finally block removes that listener
 * whether the call returns or throws.
 */
package com.elrovan.Utils;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;

public class HttpRequest {

    public static CloseableHttpResponse execute(CloseableHttpClient client, HttpUriRequest request, CancellationToken cancelToken) throws Exception {
        ICancelListener listener = null;
        try
        {
            if(cancelToken != null)
            {
                listener = () -> {
                    request.abort();
                };
                cancelToken.addListener(listener);
            }
            return client.execute(request);
        }
        finally
        {
            if(cancelToken != null)
                cancelToken.removeListener(listener);
        }
    }
}
