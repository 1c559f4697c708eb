/*
 * Asks for Bluetooth access and reports one Boolean through resultCallback, then finishes. On
 * Android 12 and later it requests the scan, connect and advertise runtime permissions. On earlier
 * versions it opens the prompt to turn Bluetooth on, so there true means the user enabled
 * Bluetooth. BluetoothConnectService sets the callback before it starts this activity.
 */
package io.weldaria.weldariaMasterConnect.connection.bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.LinearLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import io.weldaria.masterConnect.R
import app.layouts.PlainLinearBinding

internal class BluetoothPermissionActivity : AppCompatActivity() {

    companion object {
        /**
         * Set before launch and cleared after one call, so each start reports at most once.
         */
        internal var resultCallback: ((Boolean) -> Unit)? = null

        private fun onPermissionsResult(
            activity: BluetoothPermissionActivity,
            result: Map<String, Boolean>
        ) {
            // All three requested permissions must be present and granted
            resultCallback?.invoke(result.size == 3 && result.values.all { it })
            resultCallback = null
            activity.finish()
        }

        private fun onEnableResult(activity: BluetoothPermissionActivity, result: ActivityResult) {
            // Used only below Android 12, where RESULT_OK from the enable prompt stands in for a
            // grant.
            resultCallback?.invoke(result.resultCode == RESULT_OK)
            resultCallback = null
            activity.finish()
        }
    }

    private var layoutHolder: PlainLinearBinding? = null
    private val permissionsLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result -> onPermissionsResult(this, result) }
    private val enableLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result -> onEnableResult(this, result) }

    public override fun onCreate(
        savedInstanceState: Bundle?
    ) {
        super.onCreate(savedInstanceState)
        val root = layoutInflater.inflate(R.layout.activity_bluetooth_permission, null, false) as LinearLayout
        layoutHolder = PlainLinearBinding(root)
        setContentView(root)

        // Only one of the two launchers fires, and only on the first creation: a recreated activity
        // gets the answer to the prompt already showing. So resultCallback is invoked at most once.
        if (savedInstanceState != null) return
        // The three permissions exist only from Android 12. Earlier versions just need Bluetooth
        // turned on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) permissionsLauncher.launch(
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE
            )
        ) else enableLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the binding so the destroyed view is no longer referenced.
        layoutHolder = null
    }

}
