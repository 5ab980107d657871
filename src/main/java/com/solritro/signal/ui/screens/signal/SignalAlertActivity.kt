package com.solritro.signal.ui.screens.signal

import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.solritro.signal.service.SignalAlertService
import com.solritro.signal.ui.theme.ItutTheme

/**
 * Activity that shows as a full-screen alert on top of lock screen.
 */
class SignalAlertActivity : ComponentActivity() {

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // === WAKE SCREEN & SHOW OVER LOCK SCREEN ===
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        @Suppress("DEPRECATION")
        val wakeLock = powerManager.newWakeLock(
            PowerManager.FULL_WAKE_LOCK or
            PowerManager.ACQUIRE_CAUSES_WAKEUP or
            PowerManager.ON_AFTER_RELEASE,
            "itut:signal_alert"
        )
        // The timeout releases the lock after 30000 ms (30 s), and ON_AFTER_RELEASE keeps the
        // screen lit briefly after that.
        wakeLock.acquire(30000) // Hold for 30 seconds

        // These two calls exist only from API 27, so older versions rely on the window flags
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        
        // Ensure Activity shows over lock screen
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        // Set screen brightness to maximum
        val layoutParams = window.attributes
        // Brightness runs from 0 to 1, and 1.0f is full brightness for this window only.
        layoutParams.screenBrightness = 1.0f
        window.attributes = layoutParams

        val fromName = intent?.getStringExtra("from_name") ?: "חבר"
        // A missing extra falls back to "RING", and the name falls back to a fixed default.
        val signalType = intent?.getStringExtra("signal_type") ?: "RING"

        // Both "FLASH_SCREEN" and "ALL" turn on the flash.
        val isScreenFlash = signalType == "FLASH_SCREEN" || signalType == "ALL"

        setContent {
            ItutTheme {
                SignalAlertScreen(
                    fromName = fromName,
                    signalType = signalType,
                    isScreenFlash = isScreenFlash,
                    onDismiss = {
                        stopSignalService()
                        finish()
                    }
                )
            }
        }
    }

    /**
     * Notification id 1001 must match the id the alert notification was posted with, or it stays
     * visible.
     */
    private fun stopSignalService() {
        val serviceIntent = Intent(this, SignalAlertService::class.java)
        stopService(serviceIntent)
        
        val manager = getSystemService(NotificationManager::class.java)
        manager.cancel(1001)
    }
}
