/*
 * Decodes H.264 NAL units with MediaCodec into ByteBuffers rather than a Surface. For each feed,
 * it copies the last ready output frame into a rotating pool of preallocated direct buffers. That
 * frame is queued with a ready time 40ms after decoding. A daemon drain thread waits for queued
 * frames to come due, skips to the newest due one, and hands it to GLVideoRenderer.submitFrame.
 * configure must succeed before feed does anything, and release stops the codec and drain thread.
 * Feed and the drain thread share the concurrent frame queue and SyncClock.lastResyncAtMs, which
 * either side uses to discard stale frames.
 */
package com.quanedex.airplaytv.player

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * H.264 解码器：解码后的 YUV 帧拷入预分配环形池，按 readyAtMs 延迟后交给 renderer 渲染。
 */
class VideoDecoder(private val renderer: GLVideoRenderer) {

    companion object {
        private const val TAG = "VideoDecoder"
        // 音视频同步目标：视频比音频晚约 40ms。
        const val AUDIO_VIDEO_DELAY_MS = 40L

        var instance: VideoDecoder? = null
    }

    enum class FitMode { CONTAIN, CROP, STRETCH }

    private var codec: MediaCodec? = null
    private var started = false
    private var configuredWidth = 0
    private var configuredHeight = 0
    /**
     * Last SyncClock.lastResyncAtMs value the drain thread acted on; a larger value means every
     * queued frame is stale.
     */
    private var lastSeenResync = 0L

    // ── 内存池：单次 alloc，避免每帧分配 ──────────────────────────────
    private val POOL_SIZE = 24
    /**
     * Bounds stride*sliceHeight; 1920x1080 aligned to 1920x1088 gives 2,088,960 bytes, which fits,
     * and its chroma needs 1920*544 = 1,044,480, under MAX_UV_SIZE.
     */
    private val MAX_Y_SIZE = 1920 * 1200   // 2.3MB，预估上限
    private val MAX_UV_SIZE = 1920 * 600   // 1.15MB（半高 UV）
    /**
     * Slots are reused round-robin, so a slot's bytes are overwritten 24 enqueues after it was
     * filled.
     */
    private val yPool = Array(POOL_SIZE) { ByteBuffer.allocateDirect(MAX_Y_SIZE) }
    private val uvPool = Array(POOL_SIZE) { ByteBuffer.allocateDirect(MAX_UV_SIZE) }
    private var poolIndex = 0

    // 解码后的帧先入队，drain 线程按 readyAtMs 释放到渲染链路。
    private data class QueuedFrame(
        val yData: ByteBuffer,   // 来自预分配池，循环复用
        val uvData: ByteBuffer,
        val stride: Int,
        val sliceHeight: Int,
        val width: Int,
        val height: Int,
        val readyAtMs: Long,
    )
    private val frameQueue = ConcurrentLinkedQueue<QueuedFrame>()
    private val MAX_QUEUE_SIZE = 6
    private var drainThread: Thread? = null
    @Volatile private var drainRunning = false
    /**
     * Used only to throttle logging to every 15th feed.
     */
    private var feedCounter = 0

    /**
     * Stores nothing itself; it translates to and from the renderer's own enum.
     */
    var fitMode: FitMode
        get() = when (renderer.fitMode) {
            GLVideoRenderer.FitMode.CONTAIN -> FitMode.CONTAIN
            GLVideoRenderer.FitMode.CROP    -> FitMode.CROP
            GLVideoRenderer.FitMode.STRETCH -> FitMode.STRETCH
        }
        set(value) {
            renderer.fitMode = when (value) {
                FitMode.CONTAIN -> GLVideoRenderer.FitMode.CONTAIN
                FitMode.CROP    -> GLVideoRenderer.FitMode.CROP
                FitMode.STRETCH -> GLVideoRenderer.FitMode.STRETCH
            }
        }

    // 帧率由 renderer 统计
    val lastFps: Int get() = renderer.lastFps

    private fun startDrainThread() {
        drainRunning = true
        drainThread = Thread {
            while (drainRunning) {
                // Drops every queued frame once per new resync timestamp, whether the resync came
                // from feed's overflow handling or elsewhere.
                if (SyncClock.lastResyncAtMs > lastSeenResync) {
                    lastSeenResync = SyncClock.lastResyncAtMs
                    // 发生重同步时丢弃全部旧帧。
                    frameQueue.clear()
                }
                val next = frameQueue.peek()
                if (next == null) {
                    try {
                        // Idle polling interval when the queue is empty; an interrupt from
                        // stopDrainThread ends the thread.
                        Thread.sleep(5)
                    } catch (_: InterruptedException) {
                        break
                    }
                    continue
                }

                val now = System.currentTimeMillis()
                if (next.readyAtMs <= now) {
                    var frame = frameQueue.poll()
                    // Catch-up example: queued frames due at 100, 133 and 166 with now=170 are
                    // polled in turn, and only the 166 frame is submitted; the other two are
                    // dropped.
                    while (true) {
                        val candidate = frameQueue.peek() ?: break
                        if (candidate.readyAtMs <= System.currentTimeMillis()) {
                            // 追帧：跳到最新的已到期帧，避免累积延迟。
                            frame = frameQueue.poll()
                        } else {
                            break
                        }
                    }
                    // 在 drain 线程直接提交给 renderer。
                    // yData/uvData 来自预分配池，池大小 24 帧大于队列上限 6 帧。
                    if (frame != null) {
                        renderer.submitFrame(frame.yData, frame.uvData, frame.stride,
                            frame.sliceHeight, frame.width, frame.height)
                    }
                } else {
                    try {
                        // Capped at 20ms so a resync or newly queued frame is rechecked at least
                        // that often, even when the head frame is far from due.
                        Thread.sleep((next.readyAtMs - now).coerceAtMost(20L))
                    } catch (_: InterruptedException) {
                        break
                    }
                }
            }
        }.also { it.isDaemon = true; it.start() }
    }

    private fun stopDrainThread() {
        // Clearing the flag and then interrupting wakes a sleeping thread and ends the loop; the
        // thread is not joined.
        drainRunning = false
        drainThread?.interrupt()
        drainThread = null
        frameQueue.clear()
    }

    @Synchronized
    fun configure(width: Int, height: Int) {
        // An unchanged size while started is a no-op; any other size rebuilds the codec, drain
        // thread included, through release.
        if (started && width == configuredWidth && height == configuredHeight) return
        try {
            if (started) release()
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
            // 不绑定 Surface，解码输出到 ByteBuffer，由 renderer 上传 YUV 数据。
            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            codec?.apply {
                configure(format, null, null, 0)
                start()
            }
            started = true
            configuredWidth = width
            configuredHeight = height
            startDrainThread()
            Log.i(TAG, "MediaCodec configured (GPU render path, pooled buffers): ${width}x${height}")
        } catch (e: Exception) {
            Log.e(TAG, "configure failed", e)
            // On failure the half-built codec is released and the decoder stays unstarted, so feed
            // returns early.
            codec?.release()
            codec = null
            started = false
        }
    }

    @Synchronized
    fun feed(nal: ByteArray, presentationTimeUs: Long) {
        // Feeding before a successful configure, or after release, only logs a warning.
        val c = codec ?: run { Log.w(TAG, "feed: codec is null"); return }
        if (!started) { Log.w(TAG, "feed: not started"); return }
        feedCounter++
        try {
            // Waits up to 10ms for an input buffer; if none frees up, this NAL is skipped, but
            // pending output is still drained below.
            val inIndex = c.dequeueInputBuffer(10_000)
            if (feedCounter % 15 == 0) Log.i(TAG, "feed #$feedCounter inIndex=$inIndex nalSize=${nal.size}")
            if (inIndex >= 0) {
                val buf = c.getInputBuffer(inIndex)
                if (buf == null) { Log.w(TAG, "feed #$feedCounter: getInputBuffer null"); return }
                buf.clear()
                buf.put(nal)
                c.queueInputBuffer(inIndex, 0, nal.size, presentationTimeUs, 0)
            } else {
                if (feedCounter % 15 == 0) Log.w(TAG, "feed #$feedCounter: NO INPUT BUFFER (dequeueInputBuffer=$inIndex)")
            }

            val bufferInfo = MediaCodec.BufferInfo()
            val outputIndices = mutableListOf<Int>()
            // First dequeue waits up to 10ms, then zero-timeout calls collect every ready output;
            // any negative code, such as a format change, ends the loop.
            var outIndex = c.dequeueOutputBuffer(bufferInfo, 10_000)
            while (outIndex >= 0) { outputIndices.add(outIndex); outIndex = c.dequeueOutputBuffer(bufferInfo, 0) }
            if (feedCounter % 15 == 0) Log.i(TAG, "feed #$feedCounter: outputBuffers=${outputIndices.size}")

            // Only the final output of this batch is copied and queued; earlier ones are released
            // without display.
            outputIndices.forEachIndexed { i, idx ->
                if (i == outputIndices.size - 1) {
                    c.getOutputBuffer(idx)?.let { buf ->
                        enqueueFrame(buf, c.outputFormat, bufferInfo)
                    }
                }
                // Safe to release right after enqueueFrame because the frame was copied into the
                // pool.
                c.releaseOutputBuffer(idx, false)
            }

            // More than 6 pending frames clears the queue and bumps the resync time, so the drain
            // thread also discards anything it sees as stale.
            if (frameQueue.size > MAX_QUEUE_SIZE) {
                frameQueue.clear()
                SyncClock.lastResyncAtMs = System.currentTimeMillis()
                Log.i(TAG, "queue overflow, cleared to recover quickly")
            }
        } catch (e: Exception) {
            // Decode errors are logged and swallowed; the codec stays configured for the next
            // feed.
            Log.e(TAG, "decode error", e)
        }
    }

    // 把解码后的 YUV 帧拷入预分配池并入队；帧超出池容量时丢弃。
    private fun enqueueFrame(buf: ByteBuffer, format: MediaFormat, info: MediaCodec.BufferInfo) {
        val width  = format.getInteger(MediaFormat.KEY_WIDTH)
        val height = format.getInteger(MediaFormat.KEY_HEIGHT)
        // Without a stride key, width rounds up to a multiple of 16, e.g. 1000 becomes 1008.
        val stride = if (format.containsKey(MediaFormat.KEY_STRIDE)) format.getInteger(MediaFormat.KEY_STRIDE)
                     else (width + 15) / 16 * 16
        // A missing or non-positive slice height falls back to height rounded up to 16, e.g. 1080
        // becomes 1088.
        val sliceHeight = if (format.containsKey(MediaFormat.KEY_SLICE_HEIGHT) && format.getInteger(MediaFormat.KEY_SLICE_HEIGHT) > 0)
                          format.getInteger(MediaFormat.KEY_SLICE_HEIGHT)
                     else (height + 15) / 16 * 16

        // Treats the output as a full Y plane followed by a half-height chroma plane of the same
        // stride.
        val ySize = stride * sliceHeight
        val uvSize = stride * (sliceHeight / 2)
        // Oversized frames are dropped rather than overrunning a pool buffer.
        if (ySize > MAX_Y_SIZE || uvSize > MAX_UV_SIZE) {
            Log.e(TAG, "frame too large for pool: ySize=$ySize uvSize=$uvSize")
            return
        }

        val yBuf  = yPool[poolIndex]
        val uvBuf = uvPool[poolIndex]
        // Wraps from 23 back to 0.
        poolIndex = (poolIndex + 1) % POOL_SIZE

        yBuf.clear()
        buf.position(info.offset)
        // Clips the copy to the Y plane or to the payload if it is shorter.
        buf.limit(info.offset + minOf(ySize, info.size))
        yBuf.put(buf)
        // Only the position resets; the limit stays at capacity, so consumers size planes from
        // stride and sliceHeight.
        yBuf.position(0)

        uvBuf.clear()
        // If the payload ends within the Y plane, the chroma buffer is left empty.
        if (info.size > ySize) {
            // Limit is raised before the position moves, so the new position never exceeds the old
            // limit and the call does not throw.
            buf.limit(minOf(info.offset + info.size, info.offset + ySize + uvSize))
            buf.position(info.offset + ySize)
            uvBuf.put(buf)
        }
        uvBuf.position(0)

        // Each frame becomes renderable AUDIO_VIDEO_DELAY_MS after it was decoded, which keeps video
        // about 40ms behind audio.
        frameQueue.add(QueuedFrame(yBuf, uvBuf, stride, sliceHeight, width, height, System.currentTimeMillis() + AUDIO_VIDEO_DELAY_MS))
    }

    @Synchronized
    fun release() {
        // Runs under the same lock as feed; the drain thread stops before the codec, stop/release
        // errors are ignored, and the null codec makes feed return until the next configure.
        started = false
        stopDrainThread()
        try { codec?.stop(); codec?.release() } catch (_: Exception) {}
        codec = null
    }
}
