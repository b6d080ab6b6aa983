/*
 * Holds a JavaScript snippet that adds one style element to a lesson page to hide that page's own
 * sidebar, top bar, status banners, reader tools and call-to-action button. The script runs only
 * in the top-level window, on one fixed origin, and on a lesson or chemistry-lab path with an
 * optional zh or es prefix. Bare subject index paths are left alone. Each mount checks for the
 * style element's id, so repeated runs add no duplicate.
 */
package com.ixtavia.nativeapp.ui

// Script injected into lesson pages that hides the web app's own navigation chrome.
internal object NativeLessonStyle {
    /**
     * For example, /es/vis/optics passes the path test, while /es/vis/physics matches the excluded
     * subject list and is skipped. The check repeats inside mount so that a mount deferred to
     * DOMContentLoaded is still gated.
     */
    val script = """
        (() => {
          const allowed = () => window.top === window && location.origin === 'https://lessons.example' && (
            (/^\/(?:(?:zh|es)\/)?vis\/[a-zA-Z0-9_-]+\/?$/.test(location.pathname) && !/^\/(?:(?:zh|es)\/)?vis\/(?:math|physics|chemistry|biology|informatics)\/?$/.test(location.pathname))
            || /^\/(?:(?:zh|es)\/)?lab\/chemistry\/?$/.test(location.pathname)
          );
          if (!allowed()) return;
          const mount = () => {
            if (!allowed() || document.getElementById('ixtavia-native-lesson-style')) return;
            const style = document.createElement('style');
            style.id = 'ixtavia-native-lesson-style';
            style.textContent = "/* Native navigation surrounds the shared lesson. This only removes duplicate app chrome. */\nhtml[data-client] { scroll-padding-top: 16px !important; }\n.client-frame { --client-rail: 0px !important; padding-bottom: 0 !important; }\n.client-sidebar,\n.client-topbar,\n.client-update,\n.client-offline,\n.client-reader-tools { display: none !important; }\n.client-workspace { margin-left: 0 !important; padding-bottom: 0 !important; }\n.client-page { padding-bottom: 0 !important; }\n/* The native lesson button opens the account-bound tracker with file and dialog support. */\n.iklats-cta { display: none !important; }\n";
            (document.head || document.documentElement).appendChild(style);
          };
          if (document.documentElement) mount();
          else document.addEventListener('DOMContentLoaded', mount, {once: true});
        })();
    """.trimIndent()
}
