package com.zendetec.desktop

import com.zendetec.emulator.EmulatorCore
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.LockSupport

class EmulationLoop(
    private val core: EmulatorCore,
    width: Int,
    height: Int,
    private val audio: Boolean,
) {
    /**
     * The core draws into this private buffer, and only a finished frame is copied to
     * displayBuffer under its lock, so readers never see a half-drawn frame.
     */
    private val frameBuffer = IntArray(width * height)

    /** Dernière frame complète ; à lire en se synchronisant sur ce tableau. */
    val displayBuffer = IntArray(width * height)

    /** Compteur de frames émulées. */
    val frameCounter = AtomicLong()

    @Volatile
    var speed = 1

    @Volatile
    var audioActive = true

    @Volatile
    var volume = 1f

    /** Appelé avant chaque frame émulée. */
    @Volatile
    var onFrame: (() -> Unit)? = null

    /** Quand vrai, la boucle attend sans émuler et met l'audio en pause. */
    @Volatile
    var paused = false

    /** Rapport entre le temps émulé et le temps réel, mesuré par fenêtres d'environ 0,5 s. */
    @Volatile
    var measuredSpeed = 1f

    /** False once stopped, or once the core reports it cannot go on (a J2ME app that quit). */
    @Volatile
    var running = false
        private set

    private var worker: Thread? = null

    /** Lance la boucle sur un thread démon de priorité maximale. */
    fun start() {
        if (running) return
        running = true
        worker = Thread({ runLoop() }, "perfect-emulation").apply {
            isDaemon = true
            priority = Thread.MAX_PRIORITY
            start()
        }
    }

    fun stop() {
        running = false
        worker?.also {
            // Unpark wakes the worker from a pause or a sleep so it sees running turn false at
            // once; join then waits at most 2 s.
            LockSupport.unpark(it)
            it.join(2_000)
        }
        worker = null
    }

    private fun runLoop() {
        val audioOut = if (audio) AudioOutput.open(core.audioSampleRate()) else null
        val samples = ShortArray(4096)
        var nextFrameTime = System.nanoTime()
        var windowStart = nextFrameTime
        var windowFrameNanos = 0L
        try {
            while (running) {
                if (paused) {
                    audioOut?.pause()
                    LockSupport.parkNanos(10_000_000L)
                    // Moving the deadline to now after a pause keeps the loop from racing to make
                    // up the paused time.
                    nextFrameTime = System.nanoTime()
                    continue
                }
                onFrame?.invoke()
                if (!core.runFrame(frameBuffer)) {
                    running = false
                    break
                }
                synchronized(displayBuffer) { frameBuffer.copyInto(displayBuffer) }
                frameCounter.incrementAndGet()
                val drained = core.drainAudio(samples)
                val frameDurationNanos = core.frameDurationNanos()
                val localSpeed = speed
                // Le son n'est joué qu'à vitesse 1×.
                val audioSync = audioOut != null && audioActive && localSpeed == 1
                if (drained > 0 && audioOut != null && audioSync) {
                    // Volume appliqué directement aux échantillons.
                    val gain = volume.coerceIn(0f, 1f)
                    if (gain < 0.999f) {
                        for (i in 0 until drained) {
                            // A gain between 0 and 1 cannot push a sample past the Short range,
                            // for example 20000 × 0.5 gives 10000.
                            samples[i] = (samples[i] * gain).toInt().toShort()
                        }
                    }
                    audioOut.write(samples, drained)
                }
                // Mesure du rapport temps émulé / temps réel toutes les 0,5 s.
                windowFrameNanos += frameDurationNanos
                val now = System.nanoTime()
                if (now - windowStart >= 500_000_000L) {
                    // For example, 30 frames of 16.7 ms emulated in 0.5 s of real time give about
                    // 1.0; at 2× speed the result is about 2.0.
                    measuredSpeed = windowFrameNanos.toFloat() / (now - windowStart)
                    windowStart = System.nanoTime()
                    windowFrameNanos = 0L
                }
                if (audioSync) {
                    // Avec le son, la sortie audio donne le rythme : pas d'attente ici.
                    nextFrameTime = System.nanoTime()
                } else if (localSpeed > 0) {
                    // Cadencement à l'horloge, divisé par la vitesse.
                    nextFrameTime += frameDurationNanos / localSpeed
                    // Trop tard → on repart de maintenant, sans rattraper à toute vitesse.
                    val lag = nextFrameTime - System.nanoTime()
                    if (lag > 0) {
                        sleepUntil(nextFrameTime)
                    } else if (lag < -100_000_000L) {
                        nextFrameTime = System.nanoTime()
                    }
                } else {
                    // Vitesse sans limite : aucune attente.
                    nextFrameTime = System.nanoTime()
                }
            }
        } finally {
            // The audio output is opened and closed on the worker thread, and it is closed even
            // when the loop ends with an exception.
            audioOut?.close()
        }
    }

    /**
     * Attend jusqu'à [deadline] : mise en veille tant qu'il reste plus de 2 ms, puis attente active.
     */
    private fun sleepUntil(deadline: Long) {
        while (running) {
            val remaining = deadline - System.nanoTime()
            if (remaining <= 0) return
            // Parking ends 1.5 ms early to allow for scheduler delay; spinning then reaches the
            // deadline exactly.
            if (remaining > 2_000_000L) LockSupport.parkNanos(remaining - 1_500_000L) else Thread.onSpinWait()
        }
    }
}
