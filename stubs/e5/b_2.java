/*
 * Stand-in for the Play age-signals client, which only the store on a device answers. The code
 * names it e5.* (obfuscated); the names are kept as they are.
 */
package e5;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.CancellationException;

/**
 * The client. With no store to answer, a request fails with an a_2 (code -1), unless a test's own
 * call to setOutcome gives the next request its outcome: an e (success), an exception (failure) or
 * a CancellationException (cancellation). The task completes on the main thread.
 */
public class b_2 {
    private static Object outcome;

    public static void setOutcome(Object nextOutcome) {
        outcome = nextOutcome;
    }

    public Task<e> a(d_2 request) {
        Object next = outcome;
        outcome = null;
        CancellationTokenSource cancellation = new CancellationTokenSource();
        TaskCompletionSource<e> source = new TaskCompletionSource<>(cancellation.getToken());
        new Handler(Looper.getMainLooper()).post(() -> {
            if (next instanceof e) source.setResult((e) next);
            else if (next instanceof CancellationException) cancellation.cancel();
            else source.setException(next instanceof Exception ? (Exception) next : new a_2(-1));
        });
        return source.getTask();
    }
}
