/*
 * Sits between a WebRTC camera capturer and its sink and, unless the mode is OFF, replaces each
 * frame's background with a box-blurred copy of the frame or a chosen image. onCapturerStarted
 * builds a MediaPipe segmenter; onFrameCaptured converts each I420 frame to ARGB, segments a
 * 256×256 downscale on every second frame, builds the background, mixes it with the original by
 * the confidence mask and converts back to I420 for the sink. Frame-sized bitmaps, the last mask
 * and the frame counter persist between frames until onCapturerStopped releases them. On a missing
 * mask or any error, the untouched frame is forwarded.
 */
package com.solritro.signal.call

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

import com.google.mediapipe.framework.image.BitmapExtractor
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.imagesegmenter.ImageSegmenter

import java.nio.FloatBuffer
import java.util.Arrays

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONObject

import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame
import org.webrtc.VideoProcessor
import org.webrtc.VideoSink

/**
 * Has no locking: mode, blurRadius and the background image are read on every frame while their
 * setters may write them; the Context is used only to load the segmentation model.
 */
class BackgroundBlurProcessor(private val context: Context) : VideoProcessor {

    companion object {
        private const val TAG = "BgBlur"
        private const val MODEL_PATH = "selfie_segmenter.tflite"
        /**
         * Default for blurRadius; each box-blur pass then averages 2*15+1 = 31 pixels.
         */
        private const val BLUR_RADIUS = 15
        /**
         * Size the frame is scaled to before segmentation; compositeWithMask also indexes the mask
         * with these sizes, so they must match the mask the model returns.
         */
        private const val SEGMENT_WIDTH = 256
        private const val SEGMENT_HEIGHT = 256
    }

    /**
     * OFF forwards frames untouched, BLUR blurs what lies behind the subject, IMAGE puts
     * backgroundImage behind it and falls back to blurring while no image is set.
     */
    enum class Mode { OFF, BLUR, IMAGE }

    /** Отправить диагностику на сервер для удалённой отладки BgBlur */
    private fun remoteLog(msg: String) {
        // Logcat gets the message at once; the network post runs on a fresh thread with a new
        // OkHttpClient per call and swallows every failure, so the frame loop never waits on it.
        // Callers throttle it by frame counts.
        Log.d(TAG, msg)
        Thread {
            try {
                val body = RequestBody.create(
                    "application/json".toMediaTypeOrNull(),
                    JSONObject().put("msg", msg).toString()
                )
                OkHttpClient().newCall(
                    Request.Builder().url("${com.solritro.signal.data.remote.ApiClient.BASE_URL}call/app_log.php").post(body).build()
                ).execute().close()
            } catch (_: Exception) {}
        }.start()
    }

    var enabled: Boolean = true
    var mode: Mode = Mode.OFF
    var blurRadius: Int = BLUR_RADIUS
    private var backgroundImage: Bitmap? = null

    fun setBackgroundImage(bitmap: Bitmap?) {
        backgroundImage = bitmap
        // The cache is checked only against frame size, so it must be cleared here or the previous
        // image would keep being drawn.
        scaledBackgroundImage = null // Сбросить масштабированное фоновое изображение
    }

    /**
     * backgroundImage stretched to the current frame size; rebuilt when the frame size changes.
     */
    private var scaledBackgroundImage: Bitmap? = null
    private var segmenter: ImageSegmenter? = null
    private var sink: VideoSink? = null
    private var isInitialized = false

    // Кэшированные буферы
    private var inputBitmap: Bitmap? = null
    /**
     * Holds the background for BLUR or IMAGE; like inputBitmap and outputBitmap it is reused
     * across frames and reallocated when the frame size changes.
     */
    private var blurredBitmap: Bitmap? = null
    private var outputBitmap: Bitmap? = null
    /**
     * Row-major floats from the latest successful segmentation; odd frames reuse it, and it stays
     * set when a later extraction fails.
     */
    private var lastMask: FloatArray? = null

    // Счётчик кадров для частичного сегментирования
    private var frameCount = 0
    /**
     * Lets the first processed frame send one remote log line per processor instance; release does
     * not reset it.
     */
    private var loggedFirstProcess = false

    // Флаг успешной инициализации сегментатора
    var segmenterAvailable = false
        /**
         * Set only by onCapturerStarted and reported in logs; onFrameCaptured decides instead by
         * whether segmenter is non-null.
         */
        private set

    override fun setSink(sink: VideoSink?) {
        this.sink = sink
    }

    override fun onCapturerStarted(success: Boolean) {
        Log.d(TAG, "onCapturerStarted success=$success")
        // A failed capturer start leaves segmenter null, so every frame passes through unchanged.
        if (!success) return
        try {
            // Catches Throwable so that errors as well as exceptions while loading the model
            // disable the effect instead of stopping the capturer.
            initSegmenter()
            segmenterAvailable = true
            Log.d(TAG, "Segmenter initialized successfully, segmenterAvailable=true")
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to init segmenter: ${e.javaClass.simpleName}: ${e.message}")
            // Продолжаем без блюра
            segmenterAvailable = false
        }
    }

    override fun onCapturerStopped() {
        // Afterwards segmenter is null and frames pass through until the capturer starts again.
        release()
    }

    override fun onFrameCaptured(frame: VideoFrame) {
        // Counted before any early return, so the first frame is 1 and the every-Nth-frame logs
        // and the even-frame segmentation schedule count skipped frames too.
        frameCount++

        // Если режим не установлен — пропускать кадр без обработки (пользователь не включил блюр)
        if (mode == Mode.OFF) {
            sink?.onFrame(frame)
            return
        }

        // Сегментатор не инициализирован — передать кадр без обработки
        if (segmenter == null) {
            // Logs at most once per 300 frames to avoid flooding.
            if (frameCount % 300 == 0) {
                Log.w(TAG, "Mode=$mode but segmenter is null! segmenterAvailable=$segmenterAvailable")
                remoteLog("BgBlur: mode=$mode but segmenter NULL")
            }
            sink?.onFrame(frame)
            return
        }

        if (!loggedFirstProcess) {
            loggedFirstProcess = true
            remoteLog("BgBlur: first frame processing mode=$mode segmenter=${segmenter != null}")
        }

        try {
            // The converted buffer belongs to this method and is released right after the ARGB
            // conversion.
            val i420 = frame.buffer.toI420() ?: run {
                sink?.onFrame(frame)
                return
            }

            val w = i420.width
            val h = i420.height

            // Пересоздать буферы при изменении размера кадра
            if (inputBitmap == null || inputBitmap!!.width != w || inputBitmap!!.height != h) {
                // The three bitmaps are recreated together so they always share the frame's size,
                // which boxBlur and compositeWithMask rely on.
                inputBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                blurredBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                outputBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            }

            val inBmp = inputBitmap!!

            // YUV420 → ARGB через прямое чтение пикселей
            i420ToArgb(i420, inBmp)
            i420.release()

            // Сегментация через MediaPipe (каждый 2-й кадр)
            val shouldSegment = frameCount % 2 == 0
            // Frame 1 is not segmented and, having no mask yet, is forwarded unchanged; frame 2
            // segments and frame 3 reuses frame 2's mask.
            if (shouldSegment) {
                // The filtered downscale ignores aspect ratio; compositeWithMask later stretches
                // the mask back over the full frame by proportional indexing.
                val scaledInput = Bitmap.createScaledBitmap(inBmp, SEGMENT_WIDTH, SEGMENT_HEIGHT, true)
                val mpImage = BitmapImageBuilder(scaledInput).build()

                // Runs synchronously in IMAGE running mode on the CPU delegate, so its cost falls
                // on this frame callback.
                val result = segmenter!!.segment(mpImage)
                if (result.confidenceMasks().isPresent) {
                    val masks = result.confidenceMasks().get()
                    if (masks.isNotEmpty()) {
                        // Use reflection to read the underlying FloatBuffer, or fallback to BitmapExtractor
                        val mask = masks[0]
                        // Only the first confidence mask is used.
                        val maskW = mask.width
                        val maskH = mask.height
                        try {
                            // Method 1: Use reflection to access the internal FloatBuffer
                            val containersField = mask.javaClass.getDeclaredField("containers")
                            containersField.isAccessible = true
                            val containers = containersField.get(mask)
                            val firstContainer = (containers as? List<*>)?.firstOrNull()
                            if (firstContainer != null) {
                                val byteBufferField = firstContainer.javaClass.getDeclaredField("image")
                                byteBufferField.isAccessible = true
                                val rawBuffer = byteBufferField.get(firstContainer)
                                // If the field holds anything other than a FloatBuffer, nothing is
                                // copied and lastMask keeps its previous value.
                                if (rawBuffer is FloatBuffer) {
                                    val maskArr = FloatArray(maskW * maskH)
                                    // Rewinds so the copy starts at element 0 whatever position
                                    // earlier reads left; get then fills exactly maskW*maskH
                                    // floats.
                                    rawBuffer.rewind()
                                    rawBuffer.get(maskArr)
                                    lastMask = maskArr
                                }
                            }
                        } catch (e: Exception) {
                            // Method 2: Fallback to BitmapExtractor, convert bitmap to mask array
                            try {
                                val bitmap = BitmapExtractor.extract(mask)
                                val maskArr = FloatArray(maskW * maskH)
                                var pixels = IntArray(maskW * maskH)
                                bitmap.getPixels(pixels, 0, maskW, 0, 0, maskW, maskH)
                                for (i in pixels.indices) {
                                    // Takes only the low 8 bits, the blue channel of an ARGB
                                    // pixel, and scales 0..255 to 0.0..1.0, so 128 becomes about
                                    // 0.502.
                                    maskArr[i] = (pixels[i] and 0xFF) / 255.0f
                                }
                                lastMask = maskArr
                            } catch (e2: Exception) {
                                Log.e(TAG, "Mask extraction failed: ${e2.message}")
                            }
                        }
                    }
                }
                // Frees the 256×256 copy at once rather than waiting for garbage collection.
                scaledInput.recycle()
            }

            // Reached before the first even frame, or while every extraction so far has failed.
            val mask = lastMask ?: run {
                // Нет маски — отправить оригинальный кадр
                if (frameCount % 60 == 0) Log.d(TAG, "No mask yet, frame=$frameCount mode=$mode")
                sink?.onFrame(frame)
                return
            }

            if (frameCount % 120 == 0) {
                Log.d(TAG, "Processing frame=$frameCount mode=$mode maskSize=${mask.size}")
            }

            // Генерация размытого фона
            when (mode) {
                Mode.BLUR -> {
                    // Overwrites every pixel of blurredBitmap, so nothing from the previous frame
                    // survives.
                    boxBlur(inBmp, blurredBitmap!!, blurRadius)
                }
                Mode.IMAGE -> {
                    if (backgroundImage != null) {
                        // Масштабировать фоновое изображение до размера кадра (с кэшированием)
                        if (scaledBackgroundImage == null ||
                            scaledBackgroundImage!!.width != w ||
                            scaledBackgroundImage!!.height != h) {
                            // Stretches to w×h without keeping the image's aspect ratio.
                            scaledBackgroundImage = Bitmap.createScaledBitmap(
                                backgroundImage!!, w, h, true
                            )
                        }
                        // Рисовать фоновое изображение на размытом битмапе
                        val blurredCanvas = android.graphics.Canvas(blurredBitmap!!)
                        // Drawn at the origin with no paint, so the image covers the whole bitmap
                        // and earlier contents show only where it is transparent.
                        blurredCanvas.drawBitmap(scaledBackgroundImage!!, 0f, 0f, null)
                    } else {
                        boxBlur(inBmp, blurredBitmap!!, blurRadius)
                    }
                }
                // OFF already returned at the top of onFrameCaptured; this branch only makes the
                // when exhaustive.
                Mode.OFF -> { /* не должно дойти сюда */ }
            }

            // Композитинг с маской
            compositeWithMask(inBmp, blurredBitmap!!, outputBitmap!!, mask, SEGMENT_WIDTH, SEGMENT_HEIGHT)

            // ARGB → YUV420 → WebRTC
            val i420out = argbToI420(outputBitmap!!)
            // Keeps the capture's rotation and timestamp so the sink orients and times the
            // processed frame like the original.
            val outFrame = VideoFrame(i420out, frame.rotation, frame.timestampNs)
            sink?.onFrame(outFrame)
            // Drops this method's reference after onFrame returns, so a sink that keeps the frame
            // has to retain it.
            outFrame.release()

        } catch (e: Throwable) {
            Log.e(TAG, "Frame processing error: ${e.javaClass.simpleName}: ${e.message}")
            if (frameCount < 10) remoteLog("BgBlur ERROR: ${e.javaClass.simpleName}: ${e.message}")
            // Any failure, even mid-conversion, still forwards the original frame; only failures
            // within the first ten frames are also reported remotely.
            sink?.onFrame(frame)
        }
    }

    /**
     * Loads the model from app assets on the CPU and asks only for per-pixel confidence masks, the
     * kind the frame path reads; category masks are turned off.
     */
    private fun initSegmenter() {
        val baseOptions = BaseOptions.builder()
            .setModelAssetPath(MODEL_PATH)
            .setDelegate(com.google.mediapipe.tasks.core.Delegate.CPU)
            .build()

        val options = ImageSegmenter.ImageSegmenterOptions.builder()
            .setBaseOptions(baseOptions)
            .setRunningMode(com.google.mediapipe.tasks.vision.core.RunningMode.IMAGE)
            .setOutputConfidenceMasks(true)
            .setOutputCategoryMask(false)
            .build()

        segmenter = ImageSegmenter.createFromOptions(context, options)
        isInitialized = true
        Log.d(TAG, "Segmenter initialized")
    }

    fun release() {
        // Close errors are ignored so the bitmaps below are still freed.
        try { segmenter?.close() } catch (_: Exception) {}
        segmenter = null
        // Each recycled bitmap is nulled so the size check in onFrameCaptured allocates new ones
        // on the next processed frame.
        inputBitmap?.recycle()
        inputBitmap = null
        blurredBitmap?.recycle()
        blurredBitmap = null
        outputBitmap?.recycle()
        outputBitmap = null
        scaledBackgroundImage?.recycle()
        scaledBackgroundImage = null
        lastMask = null
        isInitialized = false
    }

    // ── YUV ↔ ARGB конвертация ───────────────────────────

    private fun i420ToArgb(i420: VideoFrame.I420Buffer, bitmap: Bitmap) {
        // Each Y sample is read at its own position while each U and V sample is shared by a 2×2
        // block, as 4:2:0 layout requires; strides are used because rows may be padded. The whole
        // pixel array is built first and written to the bitmap once.
        val w = i420.width
        val h = i420.height
        val yPlane = i420.dataY
        val uPlane = i420.dataU
        val vPlane = i420.dataV
        val yStride = i420.strideY
        val uStride = i420.strideU
        val vStride = i420.strideV

        val pixels = IntArray(w * h)
        for (y in 0 until h) {
            for (x in 0 until w) {
                // Masks with 0xFF because Kotlin bytes are signed: a stored 200 otherwise reads as
                // -56.
                val yVal = 1.164 * ((yPlane.get(y * yStride + x).toInt() and 0xFF) - 16)
                val uVal = (uPlane.get((y / 2) * uStride + x / 2).toInt() and 0xFF) - 128
                val vVal = (vPlane.get((y / 2) * vStride + x / 2).toInt() and 0xFF) - 128

                // Limited range, as argbToI420 writes it: Y 16..235 spans 0..255, U/V are centred on
                // 128; Y=200, U=V=128 gives grey (214, 214, 214). Results are clamped to 0..255.
                var r = (yVal + 1.596 * vVal).toInt()
                var g = (yVal - 0.392 * uVal - 0.813 * vVal).toInt()
                var b = (yVal + 2.017 * uVal).toInt()

                r = r.coerceIn(0, 255)
                g = g.coerceIn(0, 255)
                b = b.coerceIn(0, 255)

                // Alpha is always opaque.
                pixels[y * w + x] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
    }

    /**
     * Integer inverse of i420ToArgb: white (255,255,255) gives Y = ((220*255+128)>>8)+16 = 219+16
     * = 235 with U = V = 128, and black gives Y = 16.
     */
    private fun argbToI420(bitmap: Bitmap): JavaI420Buffer {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)

        val i420 = JavaI420Buffer.allocate(w, h)
        val yPlane = i420.dataY
        val uPlane = i420.dataU
        val vPlane = i420.dataV

        for (y in 0 until h) {
            for (x in 0 until w) {
                val pixel = pixels[y * w + x]
                val r = (pixel shr 16) and 0xFF
                val g = (pixel shr 8) and 0xFF
                val b = pixel and 0xFF

                val yVal = ((66 * r + 129 * g + 25 * b + 128) shr 8) + 16
                yPlane.put(i420.strideY * y + x, yVal.coerceIn(0, 255).toByte())

                // Chroma comes from the top-left pixel of each 2×2 block, not an average of the
                // four.
                if (y % 2 == 0 && x % 2 == 0) {
                    val uVal = ((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128
                    val vVal = ((112 * r - 94 * g - 18 * b + 128) shr 8) + 128
                    uPlane.put(i420.strideU * (y / 2) + x / 2, uVal.coerceIn(0, 255).toByte())
                    vPlane.put(i420.strideV * (y / 2) + x / 2, vVal.coerceIn(0, 255).toByte())
                }
            }
        }
        return i420
    }

    // ── Размытие (двухпроходный box blur) ─────────────────

    private fun boxBlur(src: Bitmap, dst: Bitmap, radius: Int) {
        // Separable blur: a horizontal pass over each row, then a vertical pass over that result,
        // each keeping a sliding sum updated by one pixel in and one out, so cost does not grow
        // with radius. Positions outside the image repeat the edge pixel.
        val w = src.width
        val h = src.height
        val pixels = IntArray(w * h)
        src.getPixels(pixels, 0, w, 0, 0, w, h)

        val output = Arrays.copyOf(pixels, pixels.size)

        // Горизонтальный блюр
        for (y in 0 until h) {
            var rSum = 0; var gSum = 0; var bSum = 0
            // Primes the window for x = 0 over -radius..radius with indices clamped to the edge,
            // so with radius 15 the first pixel is counted 16 times.
            for (x in -radius..radius) {
                val px = x.coerceIn(0, w - 1)
                val pixel = pixels[y * w + px]
                rSum += (pixel shr 16) and 0xFF
                gSum += (pixel shr 8) and 0xFF
                bSum += pixel and 0xFF
            }
            // The divisor is always the full window, since clamped positions still count, e.g. 31
            // for radius 15.
            val div = 2 * radius + 1
            for (x in 0 until w) {
                output[y * w + x] = (0xFF shl 24) or
                    ((rSum / div).coerceIn(0, 255) shl 16) or
                    ((gSum / div).coerceIn(0, 255) shl 8) or
                    (bSum / div).coerceIn(0, 255)

                // After writing x, slides the window to x+1 by adding x+radius+1 and removing
                // x-radius, each clamped to the row.
                val xAdd = (x + radius + 1).coerceAtMost(w - 1)
                val xSub = (x - radius).coerceAtLeast(0)
                val addPixel = pixels[y * w + xAdd]
                val subPixel = pixels[y * w + xSub]
                rSum += ((addPixel shr 16) and 0xFF) - ((subPixel shr 16) and 0xFF)
                gSum += ((addPixel shr 8) and 0xFF) - ((subPixel shr 8) and 0xFF)
                bSum += (addPixel and 0xFF) - (subPixel and 0xFF)
            }
        }

        // The vertical pass reads the horizontal result from a copy because it writes output in
        // place.
        val temp = Arrays.copyOf(output, output.size)

        // Вертикальный блюр
        for (x in 0 until w) {
            var rSum = 0; var gSum = 0; var bSum = 0
            for (y in -radius..radius) {
                val py = y.coerceIn(0, h - 1)
                val pixel = temp[py * w + x]
                rSum += (pixel shr 16) and 0xFF
                gSum += (pixel shr 8) and 0xFF
                bSum += pixel and 0xFF
            }
            val div = 2 * radius + 1
            for (y in 0 until h) {
                output[y * w + x] = (0xFF shl 24) or
                    ((rSum / div).coerceIn(0, 255) shl 16) or
                    ((gSum / div).coerceIn(0, 255) shl 8) or
                    (bSum / div).coerceIn(0, 255)

                val yAdd = (y + radius + 1).coerceAtMost(h - 1)
                val ySub = (y - radius).coerceAtLeast(0)
                val addPixel = temp[yAdd * w + x]
                val subPixel = temp[ySub * w + x]
                rSum += ((addPixel shr 16) and 0xFF) - ((subPixel shr 16) and 0xFF)
                gSum += ((addPixel shr 8) and 0xFF) - ((subPixel shr 8) and 0xFF)
                bSum += (addPixel and 0xFF) - (subPixel and 0xFF)
            }
        }

        // Every output pixel is opaque whatever the source alpha.
        dst.setPixels(output, 0, w, 0, 0, w, h)
    }

    // ── Композитинг с маской ───────────────────────────────

    private fun compositeWithMask(
        original: Bitmap,
        blurred: Bitmap,
        output: Bitmap,
        mask: FloatArray,
        maskW: Int,
        maskH: Int,
    ) {
        // Relies on original, blurred and output sharing one size, which onFrameCaptured's joint
        // allocation provides, and on mask holding maskW*maskH values.
        val w = original.width
        val h = original.height

        val origPixels = IntArray(w * h)
        val blurPixels = IntArray(w * h)
        original.getPixels(origPixels, 0, w, 0, 0, w, h)
        blurred.getPixels(blurPixels, 0, w, 0, 0, w, h)

        for (y in 0 until h) {
            for (x in 0 until w) {
                // Маппинг координаты кадра на пространство маски
                val mx = (x * maskW / w).coerceIn(0, maskW - 1)
                // Nearest-neighbour lookup by integer division: with w = 640 and maskW = 256, x =
                // 639 maps to 639*256/640 = 255.
                val my = (y * maskH / h).coerceIn(0, maskH - 1)
                val maskVal = mask[my * maskW + mx]

                val idx = y * w + x
                // Values of 0.5 or less take the background pixel, 0.7 and above keep the
                // original, and the band between blends linearly.
                if (maskVal > 0.5f) {
                    // For example maskVal 0.6 gives alpha 0.5, an even mix, and 0.69 gives 0.95,
                    // nearly all original.
                    if (maskVal < 0.7f) {
                        // Граница — плавное смешивание
                        val alpha = (maskVal - 0.5f) / 0.2f
                        origPixels[idx] = blendPixels(origPixels[idx], blurPixels[idx], alpha)
                    }
                    // else: передний план — оставляем оригинал
                } else {
                    // Фон — размытый/фоновое изображение
                    origPixels[idx] = blurPixels[idx]
                }
            }
        }
        // The composite was built in the original-pixels array, so output receives it in one call.
        output.setPixels(origPixels, 0, w, 0, 0, w, h)
    }

    /**
     * alpha weights fg, so 1 returns fg's colour and 0 returns bg's; the result is always opaque.
     */
    private fun blendPixels(fg: Int, bg: Int, alpha: Float): Int {
        // Fractions are truncated: 200*0.5 + 101*0.5 = 150.5 becomes 150.
        val r = (((fg shr 16) and 0xFF) * alpha + ((bg shr 16) and 0xFF) * (1 - alpha)).toInt()
        val g = (((fg shr 8) and 0xFF) * alpha + ((bg shr 8) and 0xFF) * (1 - alpha)).toInt()
        val b = ((fg and 0xFF) * alpha + (bg and 0xFF) * (1 - alpha)).toInt()
        return (0xFF shl 24) or (r.coerceIn(0, 255) shl 16) or (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)
    }
}
