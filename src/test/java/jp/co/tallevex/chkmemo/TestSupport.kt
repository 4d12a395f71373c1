/*
 * What every test starts from: the AndroidKeyStore stand-in, and no Application of an earlier
 * test. AndroidViewModelFactory keeps the first Application it is given in a static field, while
 * Robolectric makes a new one for each test, so MemoModel would read an earlier test's
 * preferences.
 */
package jp.co.tallevex.chkmemo

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import jp.co.tallevex.chkmemo.stubs.AndroidKeyStoreStub
import org.robolectric.Shadows.shadowOf

fun freshStart() {
    AndroidKeyStoreStub.install()
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }
        .set(null, null)
}

/** Lets the model's requests finish and their results reach the main thread. */
fun await(model: MemoModel) {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (!model.sending && !model.loadingHistory) return
        Thread.sleep(10)
    }
    error("the model did not finish")
}
