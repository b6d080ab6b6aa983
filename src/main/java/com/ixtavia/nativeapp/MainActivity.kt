/*
 * Hosts the Compose UI and feeds notification launches into the view model's shared state. Both
 * onCreate and onNewIntent copy the notificationAccount extra into notificationRoute for the
 * OPEN_MESSAGES action, so this works on a fresh start and in a running activity. The stored theme
 * mode picks light or dark.
 */
package com.ixtavia.nativeapp

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.SideEffect
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider
import com.ixtavia.nativeapp.ui.IxtaViaApp
import com.ixtavia.nativeapp.ui.IxtaViaTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The provider returns the same model after recreation, so state survives rotation.
        val model = ViewModelProvider(this)[NativeAppModel::class.java]
        if (intent.action == "com.ixtavia.OPEN_MESSAGES") {
            model.state.notificationRoute = intent.getStringExtra("notificationAccount")
        }
        setContent {
            // Any mode other than light or dark follows the system setting.
            val darkTheme = when (model.state.themeMode) {
                "light" -> false
                "dark" -> true
                else -> isSystemInDarkTheme()
            }
            // Runs after each successful composition, so status and navigation bar icons stay
            // readable against the current theme.
            SideEffect {
                WindowCompat.getInsetsController(window, window.decorView).apply {
                    isAppearanceLightStatusBars = !darkTheme
                    isAppearanceLightNavigationBars = !darkTheme
                }
            }
            IxtaViaTheme(darkTheme) { IxtaViaApp(model.state) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one.
        setIntent(intent)
        if (intent.action == "com.ixtavia.OPEN_MESSAGES") {
            ViewModelProvider(this)[NativeAppModel::class.java].state.notificationRoute =
                intent.getStringExtra("notificationAccount")
        }
    }
}
