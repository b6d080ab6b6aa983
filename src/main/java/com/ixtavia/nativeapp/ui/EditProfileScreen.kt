/*
 * Edits the signed-in account's profile. When the account changes, the profile is loaded from
 * /api/profile into one remembered state per field, and editing any field clears the saved flag.
 * Picking a photo decodes it into cropBitmap, which replaces the banner and avatar area with
 * AvatarCropper until the crop is used, which uploads it, or cancelled. The bitmap is recycled in
 * both cases. Picking a banner uploads it at once, and dragging the banner moves its focus point.
 * Save sends only what differs from the loaded profile, plus any new media ids; busy disables the
 * buttons and is checked by the pickers and saveProfile.
 */
package com.ixtavia.nativeapp.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.AccountProfile
import com.ixtavia.nativeapp.data.ProfileBanner
import com.ixtavia.nativeapp.data.ProfileImages
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Editing one's own profile: name, handle and details, the avatar cropped before upload, the banner and its focus point. */
@Composable
fun EditProfileScreen(state: AppState, onBack: () -> Unit, onSignIn: () -> Unit) {
    val locale = state.locale
    val strings = stringsFor(locale)
    val colors = axThemeColors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The account is null when signed out, and most of the screen depends on it.
    val account = state.user?.id
    // Keyed on the account, so nothing typed for one account stays for the next.
    val profile = remember(account) { mutableStateOf<AccountProfile?>(null) }
    val busy = remember(account) { mutableStateOf(false) }
    val error = remember(account) { mutableStateOf<String?>(null) }
    val saved = remember(account) { mutableStateOf(false) }
    val name = remember(account) { mutableStateOf("") }
    val handle = remember(account) { mutableStateOf("") }
    val birth = remember(account) { mutableStateOf("") }
    val gender = remember(account) { mutableStateOf("") }
    val region = remember(account) { mutableStateOf("") }
    val education = remember(account) { mutableStateOf("") }
    val avatarUrl = remember(account) { mutableStateOf("") }
    val avatarId = remember(account) { mutableStateOf("") }
    val avatarChanged = remember(account) { mutableStateOf(false) }
    val bannerUrl = remember(account) { mutableStateOf("") }
    val bannerId = remember(account) { mutableStateOf("") }
    val bannerChanged = remember(account) { mutableStateOf(false) }
    val focusX = remember(account) { mutableFloatStateOf(50f) }
    val focusY = remember(account) { mutableFloatStateOf(50f) }
    // These states are remembered without a key, so they outlive an account change; zoom and
    // centre are set back to their defaults whenever a new photo is picked.
    val bannerSize = remember { mutableStateOf(IntSize.Zero) }
    val cropBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val zoom = remember { mutableFloatStateOf(1f) }
    val centerX = remember { mutableFloatStateOf(0.5f) }
    val centerY = remember { mutableFloatStateOf(0.5f) }

    // The onDispose result comes from CropBitmapDisposable, which is given the crop state for when
    // the screen leaves composition.
    DisposableEffect(Unit) { CropBitmapDisposable(cropBitmap) }
    // A cancelled pick (null uri) or a pick while busy is ignored. busy is set before launch so a
    // second pick is turned away, and zoom 1 with centre 0.5/0.5 starts each new photo centred and
    // unzoomed.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null || busy.value) return@rememberLauncherForActivityResult
        busy.value = true
        zoom.floatValue = 1f; centerX.floatValue = 0.5f; centerY.floatValue = 0.5f
        scope.launch { decodeCropBitmap(context, uri, cropBitmap, error, busy) }
    }
    val bannerPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        val id = account ?: return@rememberLauncherForActivityResult
        if (uri == null || busy.value) return@rememberLauncherForActivityResult
        busy.value = true
        scope.launch { uploadProfileMedia(state, id, context, uri, bannerId, bannerUrl, bannerChanged, focusX, focusY, error, busy) }
    }

    // Runs again for each account. The user id is checked again after the request, so a response
    // for an account that was switched away in the meantime is dropped; busy is cleared after both
    // success and failure.
    LaunchedEffect(account) {
        account ?: return@LaunchedEffect
        busy.value = true
        runCatching { AccountProfile.from(state.api.accountRequest(account, "/api/profile")) }
            .onSuccess { loaded ->
                if (state.user?.id != account) return@onSuccess
                profile.value = loaded
                name.value = loaded.name; handle.value = loaded.handle; birth.value = loaded.birthDate
                gender.value = loaded.gender; region.value = loaded.region; education.value = loaded.education
                avatarUrl.value = loaded.avatarUrl.orEmpty(); bannerUrl.value = loaded.banner?.url.orEmpty()
                // A profile without a banner puts the focus at 50/50, the centre.
                focusX.floatValue = loaded.banner?.x ?: 50f; focusY.floatValue = loaded.banner?.y ?: 50f
            }
            .onFailure { if (state.user?.id == account) error.value = it.message }
        busy.value = false
    }

    Column(Modifier.fillMaxSize().background(colors.canvas)) {
        AxTopBar(title = tr(locale, "Edit profile", "编辑资料", "Editar perfil"), onBack = onBack, backLabel = strings.back)
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth(), color = colors.gold)
        // When signed out, only a sign-in card is shown, and return@Column skips the form.
        if (account == null) {
            AxFrameCard(modifier = Modifier.padding(20.dp)) {
                AxPrimaryButton(strings.signIn, onSignIn)
            }
            return@Column
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            error.value?.let { Text(it, color = colors.danger, style = MaterialTheme.typography.bodyMedium) }
            // The bitmap is copied to a local value so the cancel and upload lambdas keep working
            // on this bitmap even after cropBitmap is cleared.
            val bitmap = cropBitmap.value
            if (bitmap != null) {
                // Cancel clears the state before recycling, so a recomposition never draws a
                // recycled bitmap.
                AvatarCropper(bitmap, zoom, centerX, centerY, locale,
                    onCancel = { cropBitmap.value = null; bitmap.recycle() },
                    onUse = {
                        busy.value = true
                        scope.launch {
                            // Zoom and centre are read when the coroutine starts. Only after the
                            // upload is cropBitmap cleared and the bitmap recycled, in that order
                            // for the same reason as cancel.
                            uploadAvatar(state, account, bitmap, zoom.floatValue, centerX.floatValue, centerY.floatValue, avatarId, avatarUrl, avatarChanged, saved, error, busy)
                            cropBitmap.value = null
                            bitmap.recycle()
                        }
                    },
                    enabled = !busy.value,
                )
            } else {
                // Dragging the banner moves its focus point, the part that stays in view when it is cropped.
                Box(
                    Modifier.fillMaxWidth().height(120.dp).clip(RoundedCornerShape(14.dp))
                        .background(Brush.linearGradient(listOf(colors.goldSoft, colors.tray)))
                        .onSizeChanged { bannerSize.value = it }
                        .pointerInput(Unit, BannerDragHandler(bannerSize, focusX, focusY, saved)),
                ) {
                    // Focus is a percentage, and focus / 50 - 1 maps it to a bias: 0 gives -1
                    // (left or top edge), 50 gives 0 (centre) and 100 gives 1.
                    if (bannerUrl.value.isNotBlank()) PublicPreview(
                        bannerUrl.value, Modifier.fillMaxSize(),
                        alignment = BiasAlignment(focusX.floatValue / 50f - 1f, focusY.floatValue / 50f - 1f),
                    ) {}
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // A blank name shows "A", and a blank avatar URL is passed as null.
                    AccountAvatar(name.value.ifBlank { "A" }, avatarUrl.value.ifBlank { null }, 64)
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        AxSecondaryButton(tr(locale, "Change photo", "更换头像", "Cambiar foto"), { avatarPicker.launch("image/*") }, enabled = !busy.value)
                        AxSecondaryButton(tr(locale, "Change banner", "更换横幅", "Cambiar portada"), { bannerPicker.launch("image/*") }, enabled = !busy.value)
                    }
                }
            }
            // Each field goes through ProfileField, so typing in any field hides the "Profile
            // saved." line.
            ProfileField(tr(locale, "Name", "名字", "Nombre"), name, saved)
            ProfileField(tr(locale, "@username", "@用户 ID", "@usuario"), handle, saved)
            ProfileField(tr(locale, "Birth date (YYYY-MM-DD)", "出生日期（YYYY-MM-DD）", "Fecha de nacimiento (AAAA-MM-DD)"), birth, saved)
            ProfileField(tr(locale, "Gender", "性别", "Género"), gender, saved)
            ProfileField(tr(locale, "Region", "地区", "Región"), region, saved)
            ProfileField(tr(locale, "Education", "学历", "Educación"), education, saved)
            // Save is enabled only once the profile has loaded and nothing is busy.
            AxPrimaryButton(
                tr(locale, "Save", "保存", "Guardar"),
                SaveProfileAction(
                    account, scope, busy, profile, error, saved, name, handle, birth, gender, region, education,
                    bannerUrl, focusX, focusY, avatarChanged, avatarId, bannerChanged, bannerId, state, avatarUrl,
                ),
                Modifier.fillMaxWidth(),
                enabled = !busy.value && profile.value != null,
            )
            if (saved.value) Text(tr(locale, "Profile saved.", "资料已保存。", "Perfil guardado."), color = colors.ok, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
private fun ProfileField(label: String, value: MutableState<String>, saved: MutableState<Boolean>) {
    // Every edit also resets saved, so the confirmation never stays on screen after a change.
    AxField(label, value.value, { value.value = it; saved.value = false })
}

/** The square that will be uploaded, drawn as the round avatar; pinch to zoom, drag to move. */
@Composable
private fun AvatarCropper(
    bitmap: Bitmap,
    zoom: MutableFloatState,
    centerX: MutableFloatState,
    centerY: MutableFloatState,
    locale: String,
    onCancel: () -> Unit,
    onUse: () -> Unit,
    enabled: Boolean,
) {
    // The ImageBitmap wrapper is built once per bitmap, not on every redraw.
    val image = remember(bitmap) { bitmap.asImageBitmap() }
    AxFrameCard {
        // A 220dp circle shows how the round avatar will look. The gesture handler is keyed on the
        // bitmap, so it restarts when a new photo is loaded.
        Canvas(
            Modifier.size(220.dp).clip(CircleShape)
                .pointerInput(bitmap, AvatarCropperGestureHandler(bitmap, zoom, centerX, centerY)),
        ) {
            // avatarCropSquare gives the source rectangle in bitmap pixels for the current zoom
            // and centre, and that rectangle is drawn scaled to fill the whole canvas.
            val square = ProfileImages.avatarCropSquare(bitmap.width, bitmap.height, zoom.floatValue, centerX.floatValue, centerY.floatValue)
            drawImage(image, IntOffset(square.left, square.top), IntSize(square.width(), square.height()), dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()))
        }
        Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons follow enabled, which is false while busy, so an upload cannot be
            // started twice or cancelled halfway.
            AxSecondaryButton(stringsFor(locale).cancel, onCancel, enabled = enabled)
            AxPrimaryButton(tr(locale, "Use photo", "使用此照片", "Usar foto"), onUse, enabled = enabled)
        }
    }
}

/** Sends the fields that changed, with newly uploaded avatar and banner, and takes the saved profile back. */
internal fun saveProfile(
    account: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    profile: MutableState<AccountProfile?>,
    error: MutableState<String?>,
    saved: MutableState<Boolean>,
    name: MutableState<String>,
    handle: MutableState<String>,
    birth: MutableState<String>,
    gender: MutableState<String>,
    region: MutableState<String>,
    education: MutableState<String>,
    bannerUrl: MutableState<String>,
    focusX: MutableFloatState,
    focusY: MutableFloatState,
    avatarChanged: MutableState<Boolean>,
    avatarId: MutableState<String>,
    bannerChanged: MutableState<Boolean>,
    bannerId: MutableState<String>,
    state: AppState,
    avatarUrl: MutableState<String>,
) {
    // Nothing is sent until a profile has loaded, because the change set is computed against it.
    val original = profile.value ?: return
    if (busy.value) return
    // Every text field is trimmed, and the handle loses one leading "@" ("@ana" becomes "ana",
    // "@@ana" becomes "@ana"). A blank banner URL gives a null banner.
    val edited = original.copy(
        name = name.value.trim(),
        handle = handle.value.trim().removePrefix("@"),
        birthDate = birth.value.trim(),
        gender = gender.value.trim(),
        region = region.value.trim(),
        education = education.value.trim(),
        banner = bannerUrl.value.takeIf { it.isNotBlank() }?.let { ProfileBanner(it, focusX.floatValue, focusY.floatValue) },
    )
    // Only fields that differ from the loaded profile go into the request body.
    val body = edited.changesFrom(original)
    // The media ids are added only when their changed flags are set, whether or not changesFrom
    // saw a difference.
    if (avatarChanged.value) body.put("avatarId", avatarId.value)
    if (bannerChanged.value) body.put("bannerId", bannerId.value)
    // busy is set and the last error cleared before the request, so a stale message does not stay
    // next to a new attempt.
    busy.value = true; error.value = null
    scope.launch {
        // The POST reply is parsed as the saved profile and becomes the new base for later change
        // sets.
        runCatching { AccountProfile.from(state.api.accountRequest(account, "/api/profile", "POST", body)) }
            .onSuccess {
                // A reply that arrives after the user switched accounts is ignored.
                if (state.user?.id != account) return@onSuccess
                profile.value = it
                // Only the avatar URL is taken from the reply, and both changed flags are cleared,
                // so the same ids are not sent again.
                avatarUrl.value = it.avatarUrl.orEmpty()
                avatarChanged.value = false
                bannerChanged.value = false
                saved.value = true
                // The session carries the name and avatar the rest of the app shows.
                state.refreshSession()
            }
            .onFailure { if (state.user?.id == account) error.value = it.message }
        // busy is cleared after both success and failure.
        busy.value = false
    }
}
