/*
 * Shows a full-screen dialog that loads a picture from a content URI at reduced resolution, lets
 * the user pinch-zoom and drag it under a fixed circular window, and on confirm writes a square
 * 512-pixel JPEG of the area inside the circle to the cache directory. The composable keeps the
 * decoded bitmap, the zoom factor and the pan offsets as remembered state: gestures update them,
 * the Canvas redraws from them, and the confirm button passes them, with the on-screen circle
 * diameter, to cropAndSave. cropAndSave rebuilds the same layout on a fixed 1000-pixel canvas and
 * maps the circle back into bitmap pixels. The caller gets the saved file's URI through onCropped,
 * while a load failure calls onDismiss.
 */
package com.solritro.signal.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import java.io.FileOutputStream

/**
 * Full-screen image crop dialog with a circular crop preview.
 * User can pinch-zoom and pan the image. Result is cropped to a square and saved.
 */
@Composable
fun ImageCropDialog(
    imageUri: Uri,
    onCropped: (Uri) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Null until the LaunchedEffect decodes the image; while it is null the Canvas draws nothing
    // and the confirm button does nothing.
    var bitmap by remember { mutableStateOf<ImageBitmap?>(null) }
    // User zoom on top of the fit-to-circle base scale, kept between 0.5 and 5 by the gesture
    // handler; at 1 the shorter image side exactly spans the circle.
    var scale by remember { mutableFloatStateOf(1f) }
    // Pan in screen pixels away from the centred position, with no bound here; cropAndSave clamps
    // the resulting crop to the bitmap edges.
    var offsetX by remember { mutableFloatStateOf(0f) }
    var offsetY by remember { mutableFloatStateOf(0f) }
    // The crop circle's diameter on screen, in the pixels that the pan offsets are in.
    var cropDiameter by remember { mutableFloatStateOf(0f) }

    // Load bitmap at half resolution
    LaunchedEffect(imageUri) {
        // Keyed on imageUri, so a new URI decodes again; any exception leaves bitmap unchanged and
        // falls through to the null check below.
        try {
            val stream = context.contentResolver.openInputStream(imageUri)
            // inSampleSize 2 makes the decoder keep every second pixel in each direction, so a
            // 4000×3000 picture becomes 2000×1500, a quarter of the memory.
            val opts = BitmapFactory.Options().apply { inSampleSize = 2 }
            val androidBitmap = BitmapFactory.decodeStream(stream, null, opts)
            stream?.close()
            bitmap = androidBitmap?.asImageBitmap()
        } catch (_: Exception) {}
        // A picture that can't be opened or decoded is told of, and the dialog closes.
        if (bitmap == null) { Toast.makeText(context, "לא ניתן לטעון את התמונה", Toast.LENGTH_SHORT).show(); onDismiss() }
    }

    // usePlatformDefaultWidth = false lets the dialog content fill the whole screen width instead
    // of the platform's dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Canvas area with circular crop overlay
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .clipToBounds()
                    .onSizeChanged { cropDiameter = minOf(it.width, it.height) * 0.8f }
                    .pointerInput(Unit) {
                        // zoom is the factor since the previous event, so multiplying builds the
                        // running zoom; pan is finger movement in screen pixels, added as is
                        // whatever the zoom.
                        detectTransformGestures { _, pan, zoom, _ ->
                            scale = (scale * zoom).coerceIn(0.5f, 5f)
                            offsetX += pan.x
                            offsetY += pan.y
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                // Copied to a local val so the null check can smart-cast; a delegated var cannot
                // be smart-cast.
                val bmp = bitmap
                if (bmp != null) {
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        // Same 0.8-of-the-shorter-side rule as onSizeChanged, taken from the
                        // Canvas size, which fills the Box.
                        val cropDiameter = minOf(size.width, size.height) * 0.8f
                        val cx = size.width / 2
                        val cy = size.height / 2

                        // Draw the image
                        val imgW = bmp.width.toFloat()
                        val imgH = bmp.height.toFloat()
                        // The larger ratio makes the shorter image side match the circle, so at
                        // scale 1 the circle is always covered: a 1000×500 bitmap in a 1000×800
                        // box gives cropDiameter 640 and baseScale max(0.64, 1.28) = 1.28, drawn
                        // 1280×640.
                        val baseScale = maxOf(cropDiameter / imgW, cropDiameter / imgH)
                        val finalScale = baseScale * scale
                        val drawW = imgW * finalScale
                        val drawH = imgH * finalScale
                        // Centres the scaled image on the circle, then shifts it by the pan; in
                        // the example drawX = 500 - 640 = -140 and drawY = 400 - 320 = 80 with no
                        // pan.
                        val drawX = cx - drawW / 2 + offsetX
                        val drawY = cy - drawH / 2 + offsetY

                        // Destination offset and size are truncated to whole pixels.
                        drawImage(
                            image = bmp,
                            dstOffset = androidx.compose.ui.unit.IntOffset(drawX.toInt(), drawY.toInt()),
                            dstSize = androidx.compose.ui.unit.IntSize(drawW.toInt(), drawH.toInt())
                        )

                        // Dark overlay outside circle
                        val overlayPath = Path().apply {
                            // With EvenOdd fill, points inside both the rectangle and the oval are
                            // left unfilled, which cuts the circle out of the dark layer.
                            addRect(Rect(0f, 0f, size.width, size.height))
                            addOval(Rect(cx - cropDiameter / 2, cy - cropDiameter / 2, cx + cropDiameter / 2, cy + cropDiameter / 2))
                            fillType = PathFillType.EvenOdd
                        }
                        // 60% black dims only the area outside the circle, so what will be cropped
                        // stays at full brightness.
                        drawPath(overlayPath, color = Color.Black.copy(alpha = 0.6f))

                        // Circle border
                        drawCircle(
                            color = Color.White,
                            radius = cropDiameter / 2,
                            center = Offset(cx, cy),
                            style = Stroke(width = 2f)
                        )
                    }
                }
            }

            // Toolbar
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF222222))
            ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(onClick = onDismiss) {
                    Text("ביטול", color = Color.White)
                }
                Text("גרור וצבוט למיקום", color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)
                // Does nothing until the bitmap has loaded; if cropAndSave returns null the dialog
                // stays open with no message.
                TextButton(onClick = {
                    val bmp = bitmap ?: return@TextButton
                    val croppedUri = cropAndSave(context, bmp, scale, offsetX, offsetY, cropDiameter)
                    if (croppedUri != null) onCropped(croppedUri)
                }) {
                    Text("אישור", color = Color.White, fontWeight = FontWeight.Bold)
                }
            }
            // Keeps the button row 48 dp above the bottom edge of the dialog, inside the dark
            // toolbar background.
            Spacer(Modifier.height(48.dp))
            }
        }
    }
}

/**
 * Crops the bitmap to the circular region and saves to a file in the cache directory.
 * Returns the URI of the cropped image, or null on failure.
 */
private fun cropAndSave(
    context: Context,
    imageBitmap: ImageBitmap,
    scale: Float,
    offsetX: Float,
    offsetY: Float,
    cropDiameter: Float
): Uri? {
    // Any exception while cropping, scaling or writing yields null, which the confirm button
    // treats as nothing to report.
    return try {
        val androidBitmap = imageBitmap.asAndroidBitmap()
        // Output at fixed resolution — independent of screen size
        val outputSize = 512

        // Sizes come from the same half-resolution bitmap that is drawn on screen, so crop
        // coordinates map straight onto it.
        val imgW = androidBitmap.width.toFloat()
        val imgH = androidBitmap.height.toFloat()

        // Fixed virtual canvas in which the crop circle is laid out
        val virtualCanvas = 1000f
        // 800 is 0.8 of the virtual side, matching the on-screen circle's 0.8 of the shorter side.
        val vCropDiameter = virtualCanvas * 0.8f
        val vCx = virtualCanvas / 2
        val vCy = virtualCanvas / 2

        // This mirrors the on-screen layout on a fixed 1000 px canvas. The scale is applied as
        // passed in; the screen-pixel offsets are scaled from the on-screen circle to this one.
        val baseScale = maxOf(vCropDiameter / imgW, vCropDiameter / imgH)
        // For the same 1000×500 bitmap, baseScale = max(0.8, 1.6) = 1.6, so the image is 1600×800
        // and, with no pan, drawX = -300 and drawY = 100.
        val finalScale = baseScale * scale
        val drawW = imgW * finalScale
        val drawH = imgH * finalScale
        // Multiplying by 800 / cropDiameter turns screen pixels into virtual ones: with a 640 px
        // circle, a 64 px pan becomes 80, which at finalScale 1.6 is 50 bitmap pixels, the same as
        // 64 / 1.28 on screen.
        val drawX = vCx - drawW / 2 + offsetX * vCropDiameter / cropDiameter
        val drawY = vCy - drawH / 2 + offsetY * vCropDiameter / cropDiameter

        // Convert crop circle to bitmap coordinates
        val cropLeft = ((vCx - vCropDiameter / 2 - drawX) / finalScale).coerceIn(0f, imgW)
        // The circle's bounding-box corner minus the image origin, divided by finalScale, gives
        // bitmap pixels: cropLeft = (100 - (-300)) / 1.6 = 250 and cropTop = 0 in the example;
        // clamping keeps a circle dragged past an edge inside the bitmap.
        val cropTop = ((vCy - vCropDiameter / 2 - drawY) / finalScale).coerceIn(0f, imgH)
        // 800 / 1.6 = 500 on each side, cut back to what is left past the left and top edges (750
        // and 500 here), so the square taken below spans 250..750 by 0..500.
        val cropWidth = (vCropDiameter / finalScale).coerceAtMost(imgW - cropLeft)
        val cropHeight = (vCropDiameter / finalScale).coerceAtMost(imgH - cropTop)
        // Square crop
        val size = minOf(cropWidth, cropHeight)

        // Crop the bitmap
        val cropped = Bitmap.createBitmap(
            androidBitmap,
            cropLeft.toInt().coerceAtLeast(0),
            cropTop.toInt().coerceAtLeast(0),
            size.toInt().coerceAtLeast(1).coerceAtMost(androidBitmap.width - cropLeft.toInt().coerceAtLeast(0)),
            size.toInt().coerceAtLeast(1).coerceAtMost(androidBitmap.height - cropTop.toInt().coerceAtLeast(0))
        )

        // Scale to output size
        val scaled = Bitmap.createScaledBitmap(cropped, outputSize, outputSize, true)

        // Save to cache file
        val file = File(context.cacheDir, "avatar_cropped_${System.currentTimeMillis()}.jpg")
        // JPEG at quality 90; use closes the stream even if compress throws.
        FileOutputStream(file).use { scaled.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // A file: URI into the app's cache; the millisecond timestamp in the name gives each
        // confirm its own file.
        Uri.fromFile(file)
    } catch (_: Exception) {
        null
    }
}
