/*
 * Shows a layout and opens the system prompt to turn Bluetooth on. It passes whether the user
 * accepted to a one-shot resultCallback, then finishes.
 */
package io.weldaria.weldariaMasterConnect.connection.bluetooth

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import io.weldaria.masterConnect.R
import app.layouts.SimpleLinearBinding

internal class BluetoothEnableActivity : AppCompatActivity() {

    companion object {
        /**
         * The caller must set this before starting the activity. It is cleared after one call, so
         * a later result never reaches an earlier caller.
         */
        internal var resultCallback: ((Boolean) -> Unit)? = null

        private fun onEnableResult(activity: BluetoothEnableActivity, result: ActivityResult) {
            // Only RESULT_OK gives true. A cancel or any other code gives false.
            resultCallback?.invoke(result.resultCode == RESULT_OK)
            resultCallback = null
            activity.finish()
        }
    }

    private var layoutHolder: SimpleLinearBinding? = null
    /**
     * The launcher is registered while the activity is being constructed, as the result API needs
     * registration before the activity starts.
     */
    private val enableLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result -> onEnableResult(this, result) }

    public override fun onCreate(
        savedInstanceState: Bundle?
    ) {
        super.onCreate(savedInstanceState)
        val root = layoutInflater.inflate(R.layout.activity_bluetooth_enable, null, false) as LinearLayout
        layoutHolder = SimpleLinearBinding(root)
        setContentView(root)

        // A recreated activity gets the answer to the prompt already showing.
        if (savedInstanceState == null) enableLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the binding so the destroyed view is no longer referenced.
        layoutHolder = null
    }

}
