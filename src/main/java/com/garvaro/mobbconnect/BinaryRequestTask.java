/*
 * Fetches an image over HTTP in the background and hands the result to a callback on the UI
 * thread. doInBackground runs the request, decodes the body into a bitmap and stores it in the
 * memory cache and, on a separate thread, in the database; if the fetch fails it records an error
 * message and code instead. onPostExecute then reports through Request.onSuccess or
 * Request.onError, depending on the success flag set during the background step.
 */
package com.garvaro.mobbconnect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.garvaro.app.GarvaroApp;
import com.garvaro.cache.ImageMemoryCache;
import com.garvaro.view.DefaultImageStorage;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;

public class BinaryRequestTask extends RequestTask
{

    public BinaryRequestTask(HttpRequestBase requestBase)
    {
        super(requestBase);
    }

    @Override
    protected void onPostExecute(Response result)
    {
        if (success)
        {
            Request.onSuccess(callback, result);
        } else
        {
            MobbError error = new MobbError();
            error.setMessage(errorMessage);
            error.setErrorCode(errorCode);
            Request.onError(callback, error);
        }
    }

    @Override
    protected Response doInBackground(Void... arg0)
    {
        Response response = null;
        try
        {
            HttpResponse resp = Request.getThreadSafeClient().execute(requestBase);

            HttpEntity respEntity = resp.getEntity();
            if (respEntity != null)
            {
                // Buffering reads the whole body into memory, so the decoder works on a repeatable
                // stream.
                BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(respEntity);

                // Success is set as soon as a body arrives, before decoding, so an image that
                // cannot be decoded still reports success, with the loading thumbnail in its
                // place.
                success = true;

                Bitmap bmImg = BitmapFactory.decodeStream(bufHttpEntity.getContent());

                // The full request URI is the key for both the memory cache and the database.
                final String url = requestBase.getURI().toString();
                if (bmImg != null)
                {
                    ImageMemoryCache.getInstance().addBitmapToMemCache(url, bmImg);
                    writeToDB(url, bmImg);
                    response = new Response(bmImg);
                } else
                {
                    response = new Response(DefaultImageStorage.getLoadingThumb());
                }
                // Consuming the content releases the connection back to the shared client.
                respEntity.consumeContent();
            } else
            {
                Log.println(Log.ERROR, "RequestTask", "Response entity is null");
                errorMessage = "Response entity is null";
                // The error codes tell failures apart: 0 for a missing body, 1 for an I/O failure
                // and 2 for an illegal state.
                errorCode = 0;
            }
        }
        catch (IOException e)
        {
            Log.println(Log.ERROR, "RequestTask", e.getMessage());
            errorMessage = e.getMessage();
            errorCode = 1;
        }
        catch (IllegalStateException e)
        {
            Log.println(Log.ERROR, "RequestTask", e.getMessage());
            errorMessage = e.getMessage();
            errorCode = 2;
        }
        return response;
    }

    /**
     * Stores the bitmap on a new thread so the database write does not delay delivery of the
     * result; an image already stored under the same URL is not written again.
     */
    private void writeToDB(final String url, final Bitmap bitmap)
    {
        Runnable r = new Runnable()
        {
            public void run()
            {
                if (GarvaroApp.imageCacheDao.getImage(url) == null)
                {
                    GarvaroApp.imageCacheDao.createImage(bitmap, url);
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }
}
