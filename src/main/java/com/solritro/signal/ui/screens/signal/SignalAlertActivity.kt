/*
 * Shows a full-screen alert when someone signals the user. onCreate wakes the display, lets the
 * window appear over the lock screen at full brightness, reads the sender name and signal type
 * from the launching Intent, and passes them to SignalAlertScreen. The screen pulses, and for the
 * FLASH_SCREEN and ALL types it flashes white. Its button calls back into the activity, which
 * stops SignalAlertService, cancels the service's alert notification and then finishes. The two
 * intent extras are the only input, and each has a fallback when it is missing.
 */
package com.solritro.signal.ui.screens.signal

import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solritro.signal.service.SignalAlertService
import com.solritro.signal.ui.theme.ItutTheme
import com.solritro.signal.ui.theme.plusJakartaSans

/**
 * Activity that shows as a full-screen alert on top of lock screen.
 */
class SignalAlertActivity : ComponentActivity() {

    /**
     * The suppression covers the deprecated wake-lock level and window flags used below, which are
     * kept for older releases.
     */
    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // === WAKE SCREEN & SHOW OVER LOCK SCREEN ===
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the display on even if it was off.
        // ON_AFTER_RELEASE keeps it lit a little longer after the lock ends.
        @Suppress("DEPRECATION")
        val wakeLock = powerManager.newWakeLock(
            PowerManager.FULL_WAKE_LOCK or
            PowerManager.ACQUIRE_CAUSES_WAKEUP or
            PowerManager.ON_AFTER_RELEASE,
            "itut:signal_alert"
        )
        // With a timed acquire, the system drops the lock after 30000 ms even without a release
        // call. This matches the 30 seconds stated in the text on the screen.
        wakeLock.acquire(30000) // Hold for 30 seconds

        // From API 27 the activity-level setters do this job. The window flags below are still
        // added on every version, so newer devices get both.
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
        // A value of 1.0f overrides the user's brightness for this window only, and only while the
        // window is showing.
        layoutParams.screenBrightness = 1.0f
        window.attributes = layoutParams

        // Missing extras fall back to a default display name and to RING, so the screen always has
        // a name and a type to show.
        val fromName = intent?.getStringExtra("from_name") ?: "חבר"
        val signalType = intent?.getStringExtra("signal_type") ?: "RING"

        // Only these two types turn on the white flashing background. Every other value, including
        // unknown ones, keeps the dark gradient with the red pulse.
        val isScreenFlash = signalType == "FLASH_SCREEN" || signalType == "ALL"

        setContent {
            ItutTheme {
                // The callback runs in the activity, so a tap stops the service and cancels the
                // notification before finish() closes the screen.
                SignalAlertScreen(
                    fromName = fromName,
                    signalType = signalType,
                    isScreenFlash = isScreenFlash,
                    onFoundMe = {
                        stopSignalService()
                        finish()
                    }
                )
            }
        }
    }

    /**
     * The id must match the one the alert notification was posted with, or it stays visible.
     */
    private fun stopSignalService() {
        val serviceIntent = Intent(this, SignalAlertService::class.java)
        // stopService on a service that is not running simply returns false, so the button still
        // works after the service has ended by itself.
        stopService(serviceIntent)
        
        val manager = getSystemService(NotificationManager::class.java)
        manager.cancel(SignalAlertService.ALERT_NOTIFICATION_ID)
    }
}

/**
 * The screen keeps no state of its own. It is driven by three looping values from one infinite
 * transition, every colour switches on isScreenFlash, and onFoundMe is the only exit it offers.
 */
@Composable
private fun SignalAlertScreen(
    fromName: String, signalType: String,
    isScreenFlash: Boolean, onFoundMe: () -> Unit
) {
    val infiniteTransition = rememberInfiniteTransition(label = "pulse")
    // Each value runs up and back because of RepeatMode.Reverse, so a full cycle is twice the
    // tween. The pulse scales from 1 to 1.15 over 1600 ms, the flash cycles every 600 ms, and the
    // red tint every 1000 ms.
    val pulseScale by infiniteTransition.animateFloat(1f, 1.15f,
        infiniteRepeatable(tween(800, easing = LinearEasing), RepeatMode.Reverse), "pulseScale")
    val flashAlpha by infiniteTransition.animateFloat(0f, 1f,
        infiniteRepeatable(tween(300, easing = LinearEasing), RepeatMode.Reverse), "flashAlpha")
    val bgAlpha by infiniteTransition.animateFloat(0f, 0.15f,
        infiniteRepeatable(tween(500, easing = LinearEasing), RepeatMode.Reverse), "bgFlash")

    // Unknown types get the generic label. The keys are the same strings the activity checks.
    val signalText = when(signalType) {
        "ALL" -> "כל האיתותים פעילים"; "RING" -> "מצלצל על המכשיר"
        "VIBRATE" -> "רטט פעיל"; "FLASH_LIGHT" -> "פלאש פעיל"
        "FLASH_SCREEN" -> "מסך מהבהב"; else -> "איתות פעיל"
    }

    // In flash mode both gradient stops are equal, so the fill is flat white at flashAlpha.
    // Otherwise it is a fixed three-stop dark gradient.
    Box(modifier = Modifier.fillMaxSize().background(
        if (isScreenFlash) Brush.verticalGradient(listOf(Color.White.copy(alpha = flashAlpha), Color.White.copy(alpha = flashAlpha)))
        else Brush.verticalGradient(listOf(Color(0xFF1A1A2E), Color(0xFF16213E), Color(0xFF0F3460)))
    )) {
        // This overlay runs opposite to the white layer. At flashAlpha 0 it is solid dark blue,
        // and at 1 it is clear, so the screen swings between dark and white. In normal mode a red
        // wash peaks at alpha 0.15.
        if (isScreenFlash) Box(Modifier.fillMaxSize().background(Color(0xFF0F3460).copy(alpha = 1f - flashAlpha)))
        else Box(Modifier.fillMaxSize().background(Color.Red.copy(alpha = bgAlpha)))
        Column(Modifier.fillMaxSize().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            // Scale is applied before clip, so the halo grows to about 138 dp (120 × 1.15) on
            // screen without changing its layout size.
            Box(Modifier.size(120.dp).scale(pulseScale).clip(CircleShape)
                .background(Color(0xFFE53935).copy(alpha = 0.2f)), Alignment.Center) {
                Box(Modifier.size(80.dp).clip(CircleShape).background(Color(0xFFE53935)), Alignment.Center) {
                    Icon(Icons.Filled.LocationOn, null, Modifier.size(44.dp), Color.White)
                }
            }
            Spacer(Modifier.height(32.dp))
            // In flash mode the title alpha is 0.3 + (1 − flashAlpha), clamped to 1. At flashAlpha
            // 0 it is fully opaque, and at 1 it drops to 0.3 over white.
            Text("מישהו מחפש אותך!", fontSize = 28.sp, fontWeight = FontWeight.Bold,
                fontFamily = plusJakartaSans, textAlign = TextAlign.Center,
                color = if (isScreenFlash) Color(0xFF1A1A2E).copy(alpha = (0.3f + (1f-flashAlpha)).coerceIn(0f, 1f)) else Color.White)
            Spacer(Modifier.height(12.dp))
            // The secondary texts use fixed alphas of 0.8, 0.6 and 0.4 on the same base colour to
            // step down their emphasis.
            Text("$fromName שלח לך איתות", fontSize = 18.sp,
                color = (if (isScreenFlash) Color(0xFF1A1A2E) else Color.White).copy(alpha = 0.8f), textAlign = TextAlign.Center)
            Spacer(Modifier.height(8.dp))
            Text(signalText, fontSize = 15.sp,
                color = (if (isScreenFlash) Color(0xFF1A1A2E) else Color.White).copy(alpha = 0.6f), textAlign = TextAlign.Center)
            Spacer(Modifier.height(48.dp))
            Button(onClick = onFoundMe, modifier = Modifier.fillMaxWidth().height(64.dp),
                shape = RoundedCornerShape(20.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50)), content = {
                Icon(Icons.Filled.Check, null, Modifier.size(24.dp)); Spacer(Modifier.width(10.dp))
                Text("מצאו אותי!", fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = plusJakartaSans)
            })
            Spacer(Modifier.height(16.dp))
            // This text only states the timeout. Nothing in this composable counts down, and the
            // 30 seconds mirrors the wake-lock hold in the activity.
            Text("האיתות ייפסק אוטומטית אחרי 30 שניות",
                fontSize = 13.sp,
                color = (if (isScreenFlash) Color(0xFF1A1A2E) else Color.White).copy(alpha = 0.4f),
                textAlign = TextAlign.Center)
        }
    }
}
