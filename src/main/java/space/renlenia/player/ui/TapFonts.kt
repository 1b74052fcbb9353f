/*
 * Defines the app's Nunito font family and a Material 3 Typography in which every text slot uses
 * that family. Only the weight and size change between slots.
 */
package space.renlenia.player.ui

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import space.renlenia.player.R

/**
 * There are only three font files. SemiBold reuses the medium file and ExtraBold reuses the bold
 * file, so those weights render with the nearest available face.
 */
val TapNunitoFamily: FontFamily =
    FontFamily(
        listOf(
            Font(R.font.nunito_regular, FontWeight.Normal),
            Font(R.font.nunito_medium, FontWeight.Medium),
            Font(R.font.nunito_medium, FontWeight.SemiBold),
            Font(R.font.nunito_bold, FontWeight.Bold),
            Font(R.font.nunito_bold, FontWeight.ExtraBold),
        ),
    )

/**
 * The line height defaults to 1.35 times the font size. For example, 16.sp gives 21.6.sp and 57.sp
 * gives about 77.sp.
 */
private fun nunitoStyle(
    weight: FontWeight,
    fontSize: TextUnit,
    lineHeight: TextUnit = fontSize * 1.35f,
): TextStyle =
    TextStyle(
        fontFamily = TapNunitoFamily,
        fontWeight = weight,
        fontSize = fontSize,
        lineHeight = lineHeight,
    )

/**
 * Display and headlineLarge slots are Bold, most other headline, title and label slots are
 * SemiBold, body slots are Normal, and labelSmall is Medium.
 */
val TapTypography = Typography(
    displayLarge = nunitoStyle(FontWeight.Bold, 57.sp),
    displayMedium = nunitoStyle(FontWeight.Bold, 45.sp),
    displaySmall = nunitoStyle(FontWeight.Bold, 36.sp),
    headlineLarge = nunitoStyle(FontWeight.Bold, 32.sp),
    headlineMedium = nunitoStyle(FontWeight.SemiBold, 28.sp),
    headlineSmall = nunitoStyle(FontWeight.SemiBold, 24.sp),
    titleLarge = nunitoStyle(FontWeight.SemiBold, 22.sp),
    titleMedium = nunitoStyle(FontWeight.SemiBold, 16.sp),
    titleSmall = nunitoStyle(FontWeight.SemiBold, 14.sp),
    bodyLarge = nunitoStyle(FontWeight.Normal, 16.sp),
    bodyMedium = nunitoStyle(FontWeight.Normal, 14.sp),
    bodySmall = nunitoStyle(FontWeight.Normal, 12.sp),
    labelLarge = nunitoStyle(FontWeight.SemiBold, 14.sp),
    labelMedium = nunitoStyle(FontWeight.SemiBold, 12.sp),
    labelSmall = nunitoStyle(FontWeight.Medium, 11.sp),
)
