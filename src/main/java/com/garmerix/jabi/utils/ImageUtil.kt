package com.garmerix.jabi.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

class ImageUtil {
    companion object {
        /**
         * Convert Bitmap to ByteArray
         * @param format - The format of the compressed image
         * @param quality - Hint to the compressor, 0-100. 0 meaning compress for
         *                  small size, 100 meaning compress for max quality. Some
         *                  formats, like PNG which is lossless, will ignore the
         *                  quality setting
         * @return ByteArray The ByteArray image
         */
        fun Bitmap.toByteArray(
            format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG,
            quality: Int = 100
        ): ByteArray {
            return ByteArrayOutputStream()
                .apply { compress(format, quality, this) }
                .toByteArray()
        }

        /**
         * Convert ByteArray to Bitmap
         * @return Bitmap The Bitmap image, null for bytes BitmapFactory cannot decode
         */
        fun ByteArray.toBitmap(): Bitmap? {
            return BitmapFactory.decodeByteArray(this, 0, size)
        }

        /**
         * Convert Drawable to Bitmap
         * @return Bitmap The Bitmap image
         */
        fun Drawable.toBitmap(): Bitmap {
            if (this is BitmapDrawable) {
                return bitmap
            }

            // A drawable without intrinsic size (a color, a shape) reports -1, so it is drawn on a
            // 1 x 1 bitmap instead.
            val bitmap = Bitmap.createBitmap(intrinsicWidth.coerceAtLeast(1), intrinsicHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            Canvas(bitmap).apply {
                // Inside apply, width and height belong to the canvas, so the drawable is sized to
                // the full bitmap.
                setBounds(0, 0, this.width, this.height)
                draw(this)
            }

            return bitmap
        }

        /**
         * Convert Base64 String to Bitmap
         * @return Bitmap The Bitmap image, null if failed
         */
        fun String.toBitmap(): Bitmap? {
            // Bad Base64 throws and yields null; valid Base64 that is not an image also yields
            // null from decodeStream.
            return try {
                Base64.decode(this, Base64.DEFAULT).let { decodedByteArray ->
                    ByteArrayInputStream(decodedByteArray).let { byteArrayInputStream ->
                        return@let BitmapFactory.decodeStream(byteArrayInputStream)
                    }
                }
            } catch (exception: Exception) {
                null
            }
        }
    }
}
