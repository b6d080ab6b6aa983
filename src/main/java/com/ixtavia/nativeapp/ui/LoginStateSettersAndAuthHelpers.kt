/*
 * Collects helpers for a login flow: setters that write one value into a Compose state, pieces of
 * a gender dropdown, and pure functions for handle suggestion, age and PKCE. The setters and menu
 * pieces act only through the states passed in, so the caller owns each state and sees changes by
 * recomposition. The caller keeps the verifier from generateVerifier, sends its challengeFor form,
 * and opens the sign-in page with openAuthBrowser.
 */
package com.ixtavia.nativeapp.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import java.time.LocalDate
import java.time.Period

/**
 * Each setter here only assigns newValue, with no range or emptiness check, so an empty string or
 * any Int is stored as given.
 */
private fun setLoginIntValue3(
    state: MutableIntState,
    newValue: Int,
): Unit {
    state.intValue = newValue
}

private fun setLoginValue7(
    state: MutableState<String>,
    newValue: String,
): Unit {
    state.value = newValue
}

private fun setLoginValue10(
    state: MutableState<String>,
    newValue: String,
): Unit {
    state.value = newValue
}

private fun setLoginValue13(
    state: MutableState<String>,
    newValue: String,
): Unit {
    state.value = newValue
}

internal fun setLoginId(
    state: MutableState<String>,
    newValue: String,
): Unit {
    state.value = newValue
}

internal fun setAuthStep(
    state: MutableIntState,
    newValue: Int,
): Unit {
    state.intValue = newValue
}

private fun setLoginValue30(
    state: MutableState<String>,
    newValue: String,
): Unit {
    state.value = newValue
}

private fun setLoginValue34(
    state: MutableState<String>,
    newValue: String,
): Unit {
    state.value = newValue
}

private fun setLoginValue42(
    state: MutableState<String>,
    newValue: String,
): Unit {
    state.value = newValue
}

private fun setLoginValue46(
    state: MutableState<String>,
    newValue: String,
): Unit {
    state.value = newValue
}

private fun setLoginValue50(
    state: MutableState<String>,
    newValue: String,
): Unit {
    state.value = newValue
}

private fun setLoginValue61(
    state: MutableState<String>,
    newValue: String,
): Unit {
    state.value = newValue
}

private fun setLoginValue64(
    state: MutableState<String>,
    newValue: String,
): Unit {
    state.value = newValue
}

private fun setLoginValue67(
    state: MutableState<String>,
    newValue: String,
): Unit {
    state.value = newValue
}

internal fun setLoginPassword(
    state: MutableState<String>,
    newValue: String,
): Unit {
    state.value = newValue
}

internal fun setLoginValue76(
    state: MutableState<String>,
    newValue: String,
): Unit {
    state.value = newValue
}

internal fun setLoginValue79(
    state: MutableState<String>,
    newValue: String,
): Unit {
    state.value = newValue
}

internal fun setLoginValue82(
    state: MutableState<String>,
    newValue: String,
): Unit {
    state.value = newValue
}

internal fun setLoginValue85(
    state: MutableState<String>,
    newValue: String,
): Unit {
    state.value = newValue
}

internal fun setLoginValue88(
    state: MutableState<String>,
    newValue: String,
): Unit {
    state.value = newValue
}

// Zeigt die Beschriftung des gewählten Schlüssels, sonst die des ersten Eintrags
@Composable
private fun RowScope.genderLabel(listed: List<Pair<String, String>>, selected: String): Unit {
    // A selection missing from the list falls back to the first label, e.g. "x" with
    // [("m","Male")] shows "Male"; an empty list makes first() throw.
    val picked = listed.firstOrNull { it.first == selected }?.second ?: listed.first().second
    Text(picked, color = axThemeColors.gold)
}

// Schließt das Menü
private fun dismissGenderMenu(menuOpen: MutableState<Boolean>): Unit {
    setGenderMenuOpen(menuOpen, false)
}

// Jede Menüzeile meldet ihren Schlüssel und schließt danach das Menü
@Composable
private fun ColumnScope.genderMenuItems(
    listed: List<Pair<String, String>>,
    onChoose: (String) -> Unit,
    menuOpen: MutableState<Boolean>,
): Unit {
    listed.forEach { (key, label) ->
        val choose = remember(onChoose, key) { { onChoose(key); setGenderMenuOpen(menuOpen, false) } }
        DropdownMenuItem(text = { Text(label) }, onClick = choose)
    }
}

// Normalisiert den freien Nutzernamen clientseitig auf das Besatz-Schema (die
// [A-Za-z0-9_&?!]+-Regel) — der Strich wird zum Unterstrich, Umlaute geglättet.
// Leer, wenn selbst so keine zulässige Kennung entsteht
internal fun suggestHandle(name: String): String {
  var raw = name.trim()
  val at = raw.indexOf('@')
  // Only an '@' after the first character cuts, so "anna@mail" becomes "anna" while "@anna" stays
  // whole and the filter below drops its '@'.
  if (at > 0) raw = raw.substring(0, at)
  // NFKD splits accented letters into base letter plus a combining mark that is then deleted, and
  // each run of spaces, dots or hyphens becomes one underscore: "Über-Öl.x" turns into
  // "Uber_Ol_x".
  val ascii = Normalizer.normalize(raw, Normalizer.Form.NFKD).replace("[\\u0300-\\u036f]".toRegex(), "").replace("[\\s.-]+".toRegex(), "_")
  // Collapsing runs after filtering because removed characters can join underscores: "a_€_b"
  // becomes "a__b", then "a_b".
  val cleaned = ascii.replace("[^A-Za-z0-9_&?!]".toRegex(), "").replace("_{2,}".toRegex(), "_").trim('_').take(30)
  // A result under two characters, e.g. "ä" giving "a", returns the empty string.
  return if (cleaned.length >= 2) cleaned else ""
}

// Alter in Jahren aus dem ISO-Geburtsdatum; null bei leerem, ungültigem oder
// unplausiblem Datum (außerhalb 0..130)
internal fun computeAge(birthday: String): Int? {
  return runCatching {
      // LocalDate.parse takes ISO dates such as yyyy-MM-dd; a parse error is caught, and a future
      // birthday gives negative years, so both return null.
      if (birthday.isBlank()) null else Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears().takeIf { it in 0..130 }
  }.getOrNull()
}

// PKCE: ein 32-Byte-Zufallsverifier, base64url ohne Auffüllung
internal fun generateVerifier(): String {
  // 32 bytes encode to 43 base64url characters with no padding or line breaks.
  val bytes = ByteArray(32)
  SecureRandom().nextBytes(bytes)
  return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}

// Die gehashte Gestalt dieses Verifiers (SHA-256, base64url ohne Auffüllung)
internal fun challengeFor(verifier: String): String {
  // The digest is 32 bytes, so the challenge is also 43 characters; it matches only if the server
  // hashes the exact same verifier text.
  val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
  return Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}

// Startet die Anmeldeseite im System-Browser; ein Fehler beim Start wird verschluckt
internal fun openAuthBrowser(context: Context, baseUrl: String, request: String, locale: String): Unit {
  // request and locale go in without URL encoding, so they must already be valid in a query
  // string.
  val url = "$baseUrl/api/auth/client/browser?request=$request&locale=$locale"
  // A failed start, such as no app for the URL, is dropped, so the caller gets no signal that
  // nothing opened.
  runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}
