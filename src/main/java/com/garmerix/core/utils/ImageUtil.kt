package com.garmerix.core.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream

abstract class ImageUtil {
    companion object {
        /**
         * Compresses the given Bitmap into a byte array.
         *
         * This function compresses the Bitmap using the specified format and quality level
         * and returns the resulting bytes.
         *
         * @param bitmap  The input Bitmap to be converted.
         * @param format  The compress format
         * @param quality The compression quality, ranging from 0 (worst) to 100 (best). Default is 30.
         *
         * @return The compressed bytes of the Bitmap, or null if the input Bitmap is null.
         */
        fun bitmapToByteArray(bitmap: Bitmap?, format:Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG, quality: Int = 30): ByteArray? {
            // A null Bitmap short-circuits to null before any stream is created, so callers can
            // pass an optional image straight through.
            if(bitmap == null) return null
            val byteArrayOutputStream = ByteArrayOutputStream()
            // For a lossless format such as PNG the quality value has no effect. For JPEG the
            // default 30 trades visible detail for a much smaller output.
            bitmap.compress(format, quality, byteArrayOutputStream)
            return byteArrayOutputStream.toByteArray()
        }
        fun bitmapToString(bitmap: Bitmap?, format:Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG, quality: Int = 30): String? {
            // A null Bitmap yields null here instead of an encoded empty string.
            val bytes = bitmapToByteArray(bitmap, format, quality) ?: return null
            // Base64.DEFAULT wraps lines with newlines. stringToBitmap decodes with the same flag,
            // so the two round-trip.
            return Base64.encodeToString(bytes, Base64.DEFAULT)
        }

        /**
         * Converts the given byte array to a Bitmap.
         *
         * This function decodes the byte array into a Bitmap using the Android BitmapFactory.
         *
         * @param byteArray The byte array to be converted.
         *
         * @return The Bitmap represented by the byte array.
         */
        fun byteArrayToBitmap(byteArray: ByteArray): Bitmap {
            return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
        }

        /**
         * Resizes the given Bitmap to fit within the specified maximum width and height,
         * while maintaining the aspect ratio.
         *
         * This function scales down the Bitmap if its dimensions exceed the specified maximum width or height.
         * No scaling is done if the Bitmap is already smaller than the maximum dimensions.
         *
         * @param bitmap      The input Bitmap to be resized.
         * @param maxWidthPx  The maximum width in pixels that the resized Bitmap can have.
         * @param maxHeightPx The maximum height in pixels that the resized Bitmap can have.
         *
         * @return The resized Bitmap, or the original Bitmap if no scaling is necessary.
         */
        fun resizeBitmapToMaxSize(bitmap: Bitmap, maxWidthPx: Int, maxHeightPx: Int): Bitmap {
            val width: Int = bitmap.width
            val height: Int = bitmap.height
            val widthRatio = maxWidthPx.toFloat() / width
            val heightRatio = maxHeightPx.toFloat() / height
            // Capping the ratio at 1 keeps smaller images at their own size. For example,
            // 4000x3000 with a max of 1000x1000 gives ratios 0.25 and 0.333; the smaller one
            // (0.25) wins, giving 1000x750.
            val ratio = minOf(widthRatio, heightRatio, 1f) // Ensure we don't scale up
            // toInt truncates, so the result is never larger than the max bounds.
            val newWidth = (width * ratio).toInt()
            val newHeight = (height * ratio).toInt()

            // Filtering is enabled for smoother output when downscaling.
            return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
        }

        /**
         * Converts the given Base64-encoded string to a Bitmap.
         *
         * This function decodes the Base64 string into a byte array, then converts that byte array
         * into a Bitmap using the Android BitmapFactory.
         *
         * @param value The Base64-encoded string representing the Bitmap.
         *
         * @return The Bitmap represented by the Base64 string, or null if the string is not a valid Bitmap.
         */
        fun stringToBitmap(value: String): Bitmap? {
            try {
                // Malformed Base64 throws here. The catch turns that into a null result.
                val byteArray: ByteArray = Base64.decode(value, Base64.DEFAULT)
                val inputStream: InputStream = ByteArrayInputStream(byteArray)
                // Bytes that are not a decodable image give a null Bitmap rather than an
                // exception.
                val bitmap: Bitmap? = BitmapFactory.decodeStream(inputStream)
                inputStream.close()
                return bitmap
            } catch (e: Exception) {
                return null
            }
        }
        fun uriToBitmap(uri: Uri, context: Context): Bitmap? {
            var inputStream: InputStream? = null
            var bitmap: Bitmap? = null
            try {
                // Failures to open the URI, such as a missing file or denied access, are caught
                // below and produce null.
                inputStream = context.contentResolver.openInputStream(uri)
                bitmap = BitmapFactory.decodeStream(inputStream)
                inputStream?.close()
            } catch (e: Exception) {
                bitmap = null
            }
            return bitmap
        }
    }
}
