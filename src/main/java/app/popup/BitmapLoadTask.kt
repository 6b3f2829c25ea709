/*
 * Fetches an image with an HTTP GET on a background thread and shows it in an ImageView.
 * doInBackground opens the connection, decodes the stream and returns the bitmap, then
 * onPostExecute runs on the main thread with that result. An exception in the fetch or in closing
 * clears imageView, so the view keeps what it showed.
 */
package app.popup

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.widget.ImageView

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

internal class BitmapLoadTask(var imageView: ImageView?) :
    AsyncTask<Uri.Builder, Void?, Bitmap?>() {
    override fun doInBackground(vararg builder: Uri.Builder): Bitmap? {
        var `is`: InputStream? = null
        var bitmap: Bitmap? = null
        var con: HttpURLConnection? = null
        try {
            // Only the first builder is read, so execute must be given at least one.
            val url: URL = URL(builder[0].toString())
            con = url.openConnection() as HttpURLConnection
            con.requestMethod = "GET"
            con.connect()
            `is` = con.inputStream
            bitmap = BitmapFactory.decodeStream(`is`)
        } catch (e: MalformedURLException) {
            imageView = null
        } catch (e: IOException) {
            imageView = null
        } finally {
            con?.disconnect()
            if (`is` != null) {
                try {
                    `is`.close()
                } catch (e: IOException) {
                    imageView = null
                }
            }
        }
        return bitmap
    }

    override fun onPostExecute(bitmap: Bitmap?) {
        // A body that is not an image decodes to null and also leaves the view as it was.
        if (bitmap != null) imageView?.setImageBitmap(bitmap)
        // Drops the view reference once the result has been delivered.
        imageView = null
    }
}
