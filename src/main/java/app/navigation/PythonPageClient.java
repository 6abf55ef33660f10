/*
 * Requests a Python page for a file and line as a coroutine call.
 */
package app.navigation;

import com.altatix.client.response.PythonPageResponse;

import kotlin.coroutines.Continuation;

public interface PythonPageClient {
    Object getPythonPage(String file, int line, Continuation<? super PythonPageResponse> continuation);
}
