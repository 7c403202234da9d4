/*
 * Shared Compose building blocks in the app's dark theme: a full-width button, a divider, a text,
 * and an icon-plus-title row built from that text. Sizes are passed as plain Ints and turned into
 * dp or sp inside.
 */
package com.htc.viveglass.viveglasssample.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.htc.viveglass.viveglasssample.ui.theme.AppColors

/**
 * Full-width button of the given height in dp; while disabled it is drawn in the dark surface
 * colour.
 */
@Composable
fun CustomButton(
    text: String,
    height: Int,
    onClick: () -> Unit,
    color: Color = AppColors.bgBlue600,
    enable: Boolean = true,
    textColor: Color = AppColors.textWhite,
) {
    // The height Int becomes dp; for example, the tabs pass 44, giving a 44dp button.
    Button(
        onClick = onClick,
        enabled = enable,
        modifier = Modifier.fillMaxWidth().height(height.dp),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = color,
            contentColor = textColor,
            disabledContainerColor = AppColors.bgDarkSecondary,
            disabledContentColor = AppColors.textGray400,
        ),
    ) {
        // The label is always 18sp bold, whatever the height.
        Text(text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun CustomHorizontalDivider() {
    // One pixel-density-independent grey line spanning its parent.
    HorizontalDivider(thickness = 1.dp, color = AppColors.textGray400)
}

@Composable
fun CustomText(
    text: String,
    fontSize: Int = 16,
    color: Color = AppColors.textWhite,
    fontWeight: FontWeight = FontWeight.Normal,
) {
    // The fontSize Int becomes sp, so 16 gives 16sp text.
    Text(text, fontSize = fontSize.sp, color = color, fontWeight = fontWeight)
}

/**
 * An icon tinted with color, then text cut to textLength characters. arrangement places the pair
 * in a full-width row (start when null).
 */
@Composable
fun CustomTitleWithIcon(
    @DrawableRes iconRes: Int,
    desc: String? = null,
    fontSize: Int,
    color: Color,
    text: String,
    textColor: Color = AppColors.textWhite,
    textLength: Int,
    arrangement: Arrangement.Horizontal? = null,
) {
    // With arrangement null, the pair sits at the start of the row.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = arrangement ?: Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is sized to fontSize in dp, so with fontSize 25 it is 25dp square, roughly the
        // text height.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = desc,
            tint = color,
            modifier = Modifier.size(fontSize.dp),
        )
        // A fixed 6dp gap between the icon and the title.
        Spacer(Modifier.width(6.dp))
        // take keeps text shorter than textLength whole; " Audio Control", at 14 characters, is
        // not cut by a limit of 23.
        CustomText(text.take(textLength), fontSize = fontSize, color = textColor, fontWeight = FontWeight.Bold)
    }
}
