/*
 * Stand-in for AsyncQueryHandler's worker thread, for ./run: Robolectric runs an AsyncQueryHandler's query,
 * insert, update or delete at once, inside the start call; on a phone it runs on a worker thread and the
 * handler hears of it later. Here the work waits in the device's background queue (the run's wait step runs
 * it) and the result reaches the handler through the main thread, as on a phone.
 */
package host;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

@Implements(AsyncQueryHandler.class)
public class QueryWorkerShadow {

    /** The device's background queue (set by Device). */
    static Executor worker;

    @RealObject
    private AsyncQueryHandler handler;
    private ContentResolver resolver;
    private final Set<Integer> cancelled = new HashSet<>();

    @Implementation
    protected void __constructor__(ContentResolver contentResolver) {
        resolver = contentResolver;
    }

    private interface Work {
        Object run();
    }

    /** Runs the work in the background, then hands its result to the handler's method on the main thread. */
    private void later(int token, Work work, String callback, Object cookie, Class<?> resultType) {
        synchronized (cancelled) {
            cancelled.remove(token);
        }
        worker.execute(() -> {
            Object result = work.run();
            handler.post(() -> {
                synchronized (cancelled) {
                    if (cancelled.remove(token)) {
                        if (result instanceof Cursor) ((Cursor) result).close();
                        return;
                    }
                }
                ReflectionHelpers.callInstanceMethod(AsyncQueryHandler.class, handler, callback,
                        ClassParameter.from(int.class, token), ClassParameter.from(Object.class, cookie),
                        ClassParameter.from(resultType, result));
            });
        });
    }

    @Implementation
    protected void startQuery(int token, Object cookie, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String orderBy) {
        later(token, () -> resolver.query(uri, projection, selection, selectionArgs, orderBy), "onQueryComplete", cookie,
                Cursor.class);
    }

    @Implementation
    protected void startInsert(int token, Object cookie, Uri uri, ContentValues initialValues) {
        later(token, () -> resolver.insert(uri, initialValues), "onInsertComplete", cookie, Uri.class);
    }

    @Implementation
    protected void startUpdate(int token, Object cookie, Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        later(token, () -> resolver.update(uri, values, selection, selectionArgs), "onUpdateComplete", cookie, int.class);
    }

    @Implementation
    protected void startDelete(int token, Object cookie, Uri uri, String selection, String[] selectionArgs) {
        later(token, () -> resolver.delete(uri, selection, selectionArgs), "onDeleteComplete", cookie, int.class);
    }

    @Implementation
    protected final void cancelOperation(int token) {
        synchronized (cancelled) {
            cancelled.add(token);
        }
    }
}
