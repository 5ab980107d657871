/*
 * Renders one status card in a lazy list: a banner for a verified account, or a tappable prompt to
 * verify by phone. The card reads isAccountVerified to choose which one to show. It only ever
 * writes showPhoneVerify, setting it to true when the prompt is tapped, and leaves the caller to
 * respond.
 */
package com.solritro.signal.ui.screens.friends

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solritro.signal.ui.theme.Outline

/**
 * Both states belong to the caller and are shared by reference, so changes made here or elsewhere
 * are seen on both sides.
 */
class AccountStatusItem(
    private val isAccountVerified: MutableState<Boolean>,
    private val showPhoneVerify: MutableState<Boolean>
) {
    /**
     * Declared as an extension on LazyItemScope, so it can only be called from inside a lazy list
     * item block.
     */
    @Composable
    fun LazyItemScope.Content() {
        // Reading .value during composition subscribes this item, so flipping the flag recomposes
        // it into the other branch.
        if (isAccountVerified.value) {
            // clip comes before background so the 8%-alpha fill follows the 16dp rounded corners
            // instead of a square box.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color(0xFF4CAF50).copy(alpha = 0.08f))
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The null contentDescription leaves only the text for accessibility services to
                // read.
                Icon(
                    imageVector = Icons.Filled.Verified,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = Color(0xFF4CAF50)
                )
                // The 12dp gap matches the one in the other branch, so the icon and text line up
                // in both states.
                Spacer(Modifier.width(12.dp))
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Hebrew text meaning "Verified account ✓", drawn in the same color as the
                    // icon.
                    Text(
                        text = "חשבון מאומת ✓",
                        color = Color(0xFF4CAF50),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Explains that friends can find this user by phone number.
                    Text(
                        text = "חברים יכולים למצוא אותך לפי מספר טלפון",
                        color = Outline,
                        fontSize = 12.sp
                    )
                }
            }
        } else {
            // clickable comes after clip, so the touch ripple stays inside the rounded shape. It
            // also comes before padding, so the whole 14dp-padded area accepts taps. Tapping only
            // sets showPhoneVerify to true and never changes isAccountVerified.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color(0xFF0088CC).copy(alpha = 0.1f))
                    .clickable { showPhoneVerify.value = true }
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Icon(
                    imageVector = Icons.Filled.Phone,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = Color(0xFF0088CC)
                )
                Spacer(Modifier.width(12.dp))
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Hebrew prompt meaning "Verify account - get a verified badge."
                    Text(
                        text = "אמת חשבון - קבל תג מאומת",
                        color = Color(0xFF0088CC),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Says that verification goes through Telegram and lets friends find the user
                    // by number.
                    Text(
                        text = "אמת דרך טלגרם וחברים ימצאו אותך לפי מספר",
                        color = Outline,
                        fontSize = 12.sp
                    )
                }
            }
        }
    }
}
