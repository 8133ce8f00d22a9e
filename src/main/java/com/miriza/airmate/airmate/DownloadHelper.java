/*
 * Downloads one URL to a file path on a background thread and reports the outcome to a registered
 * listener on the main thread. run_download stores the URL and path, cancels any task still
 * running and starts a new BackgroundDownloadTask, whose worker calls perform_download. When the
 * task completes, onPostExecute passes its result to handle_download_finished. That method reports
 * only while the stored URL and path are set, and it clears them afterwards. A cancelled AsyncTask
 * does not reach onPostExecute, so stop_download and a replaced download report nothing.
 */
package com.miriza.airmate.airmate;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadHelper
{
    public interface OnDownloadFinishedListener
    {
        void onDownloadFinished(boolean result_ok, int error_code, String downloaded_file);
    }

    private Context ctx;
    private AirMateApplication app;
    private OnDownloadFinishedListener listener;

    private String current_url;
    private String current_path;

    /**
     * Created on first use in perform_download and reused for every later download.
     */
    private OkHttpClient http_client;

    private BackgroundDownloadTask downloader;


    public DownloadHelper(Context ctx_, AirMateApplication app_)
    {
        http_client = null;

        ctx = ctx_;
        app = app_;

        listener = null;
        current_path = null;
        current_url = null;

        downloader = null;
    }

    public void setOnDownloadFinishedListener(OnDownloadFinishedListener listener_)
    {
        listener = listener_;
    }

    public boolean run_download(String url, String path)
    {
        current_url = url;
        current_path = path;

        if(downloader != null)
        {
            // cancel(true) interrupts the worker thread. The cancelled task's result is never
            // reported, because AsyncTask skips onPostExecute after cancellation.
            if(downloader.getStatus() == AsyncTask.Status.RUNNING)
                downloader.cancel(true);

            downloader = null;
        }

        downloader = new BackgroundDownloadTask();
        downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this, current_url, current_path);
        return true;
    }

    public boolean is_running()
    {
        if(downloader == null)
            return false;

        return (downloader.getStatus() == AsyncTask.Status.RUNNING);
    }

    public boolean stop_download()
    {
        if(!is_running())
            return false;

        if(downloader != null)
            downloader.cancel(true);

        return true;
    }

    private void handle_download_finished(int result)
    {
        boolean result_ok = true;
        int err_code = -1;

        // A missing or empty URL or path means there is nothing to report, so the listener is not
        // called.
        if( (current_path == null) || (current_url == null) ||
                (current_path.equals("")) || (current_url.equals("")) )
            return;

        if(listener != null)
        {
            // A negative result reports failure with error_code -1. Any other result is the byte
            // count and is passed in error_code with result_ok true; for example, a 2048-byte file
            // gives (true, 2048, path).
            if(result < 0)
                result_ok = false;
            else
                err_code = result;

            listener.onDownloadFinished(result_ok, err_code, current_path);
        }

        current_path = null;
        current_url = null;
    }


    /**
     * Runs the request synchronously, so it must be called off the main thread. Returns the number
     * of bytes written, cast to int, or -1 for a non-success HTTP status or any exception.
     */
    public int perform_download(String url, String path)
    {
        if( (http_client == null) )
        {
            // Redirects are followed, including between HTTP and HTTPS, and only HTTP/1.1 is
            // offered.
            OkHttpClient.Builder credit_check_http_client_builder = new OkHttpClient.Builder()
                    .followSslRedirects(true).followRedirects(true)
                    .protocols(Collections.singletonList(Protocol.HTTP_1_1));

            http_client = credit_check_http_client_builder.build();

        }

        if(http_client == null)
            return -1;

        Response resp = null;
        OutputStream outstream = null;
        try
        {
            Request req = new Request.Builder().url(url).build();
            resp = http_client.newCall(req).execute();
            if(!resp.isSuccessful())
                return -1;
            InputStream istream = resp.body().byteStream();
            BufferedInputStream bufinstream = new BufferedInputStream(istream);
            File ofile = new File(path);
            // The file is created if it is absent, and FileOutputStream then truncates any
            // existing content.
            ofile.createNewFile();
            outstream = new FileOutputStream(ofile);

            byte data[] = new byte[1024];
            long tot_bytes = 0;
            int count;

            // Copies in chunks of up to 1024 bytes; for example, a 2500-byte body may be read as
            // 1024, 1024 and 452 bytes, giving a total of 2500.
            while((count = bufinstream.read(data)) != -1)
            {
                tot_bytes += count;
                outstream.write(data, 0, count);
            }

            outstream.flush();
            outstream.close();
            bufinstream.close();

            return ((int)(tot_bytes));
        }
        catch (Exception e) {}
        finally
        {
            // The finally block closes the file and the response body on every path. Closing the
            // stream a second time after a successful copy is harmless.
            try { if(outstream != null) outstream.close(); } catch (Exception e) {}
            try { if(resp != null) resp.body().close(); } catch (Exception e) {}
        }

        return -1;
    }


    private class BackgroundDownloadTask extends AsyncTask<Object, String, Integer>
    {
        private String url;
        private String path;
        private DownloadHelper parent;

        @Override
        protected Integer doInBackground(Object... params)
        {
            if(params.length != 3)
                return null;

            parent = (DownloadHelper)params[0];
            url = (String)params[1];
            path = (String)params[2];

            // Invalid arguments yield -1, which handle_download_finished reports as a failure.
            if( (parent == null) || (url == null) || (path == null) ||
                    (url.equals("")) || (path.equals("")) )
                return -1;

            return parent.perform_download(url, path);
        }

        @Override
        protected void onPreExecute() { super.onPreExecute(); }

        @Override
        protected void onPostExecute(Integer result)
        {
            super.onPostExecute(result);
            parent.handle_download_finished(result);
        }
    }
}
