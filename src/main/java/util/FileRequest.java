/*
 * Volley request that saves the raw response body into a caller-given file and hands that File to
 * a listener. Volley calls parseNetworkResponse on a worker thread to write the bytes, then
 * deliverResponse on the main thread, and onFinish clears both fields once the request ends.
 */
package util;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.File;
import java.io.FileOutputStream;

public class FileRequest extends Request<File> {

    private Response.Listener<File> mListener;
    private File mFile;

    public FileRequest(String url,
            Response.Listener<File> listener,
            Response.ErrorListener errorListener,
            File file) {
        // Without an explicit method the request uses GET.
        this(Method.GET, url, listener, errorListener, file);
    }

    public FileRequest(int method,
            String url,
            Response.Listener<File> listener,
            Response.ErrorListener errorListener,
            File file) {
        super(method, url, errorListener);
        mListener = listener;
        mFile = file;
    }

    @Override
    protected void onFinish() {
        super.onFinish();
        // Dropping the listener and file lets them be collected after the request ends, which is
        // why deliverResponse checks for null.
        mListener = null;
        mFile = null;
    }

    @Override
    protected Response<File> parseNetworkResponse(NetworkResponse response) {

        try (FileOutputStream os = new FileOutputStream(mFile)) {
            // Any failure while writing is printed, the partly written file deleted and an error
            // returned instead of the file.
            os.write(response.data);
        } catch (Exception e) {
            e.printStackTrace();
            mFile.delete();
            return Response.error(new VolleyError(e));
        }
        // The file is returned with cache entries parsed from the response headers.
        return Response.success(mFile, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(File response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }
}
