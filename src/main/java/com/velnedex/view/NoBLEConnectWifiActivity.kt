package com.velnedex.view

import android.os.Bundle
import android.widget.Button
import androidx.lifecycle.ViewModelProviders
import app.analytics.Screen
import app.setup2.BaseActivity
import app.wifi.setup.NoBleWifiViewModel
import com.lorvelio.android.monitor1.R
import com.velnedex.App
import com.velnedex.model.DeviceModel

/**
 * Shown when the device was not found over Bluetooth: offers to set it up over its own Wi-Fi
 * network instead, through AddDeviceActivity.
 */
class NoBLEConnectWifiActivity : BaseActivity() {
    /**
     * Lazy, so the view model is fetched only once the activity exists.
     */
    private val viewModel: NoBleWifiViewModel by lazy {
        ViewModelProviders.of(this).get(NoBleWifiViewModel::class.java) }

    override fun getScreenName(): String = Screen.NO_BLE_CONNECT_WIFI.value

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_no_ble_connect_wifi)
        viewModel.isNoBle = true
        // The model arrives serialized under "model". When it is absent the model stays null and
        // the button does nothing.
        viewModel.deviceModel = intent.getSerializableExtra("model") as DeviceModel?
        val ssid = intent.getStringExtra("ssid")
        val manualFlow = intent.getBooleanExtra("manualFlow", false)

        // The SSID and the manual-flow flag read at creation are passed on unchanged.
        childView.findViewById<Button>(R.id.setup_with_wifi_button)!!.setOnClickListener {
            viewModel.deviceModel?.let {
                startAddDevice((application as App).locationId, ssid, false, it, manualFlow)
            }
        }
    }
}
