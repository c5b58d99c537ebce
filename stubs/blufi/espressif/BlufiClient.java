// Stands in for the vendor fork of Espressif BluFi's BlufiClient (lib-blufi-android, not served here): frames BluFi
// messages over the device's GATT service, or to the provisioning-device stand-in that answers at that address.
package blufi.espressif;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;

import blufi.espressif.device.ProvisioningDevice;
import blufi.espressif.params.BlufiConfigureParams;
import blufi.espressif.params.BlufiEnvParams;
import blufi.espressif.params.BlufiParameter;
import blufi.espressif.response.BlufiScanResult;

public class BlufiClient {
    private static final int FRAME_CTRL_FRAG = 0x10;

    private final Context context;
    private final BluetoothDevice device;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BluetoothGattCallback userGattCallback;
    private BlufiCallback blufiCallback;
    private int packageLengthLimit = 20;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeChar;
    private BluetoothGattCharacteristic notifyChar;
    private ProvisioningDevice standIn;
    private int sendSequence;
    private final ByteArrayOutputStream fragments = new ByteArrayOutputStream();
    private KeyPair keyPair;
    private byte[] sharedSecret;
    private byte[] lastCustomData;

    public BlufiClient(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    public void setPostPackageLengthLimit(int limit) { packageLengthLimit = limit; }

    public void setGattCallback(BluetoothGattCallback callback) { userGattCallback = callback; }

    public void setBlufiCallback(BlufiCallback callback) { blufiCallback = callback; }

    /** Opens the GATT link; on a link already open it opens a provisioning session on the device. */
    public void connect() {
        if (gatt != null && writeChar != null) {
            send(BlufiParameter.TYPE_CTRL, BlufiParameter.CTRL_SUBTYPE_OPEN_SESSION, new byte[0]);
            return;
        }
        gatt = device.connectGatt(context, false, gattCallback);
        standIn = ProvisioningDevice.at(device.getAddress());
        if (standIn != null) standIn.accept(this);
    }

    public void close() {
        if (standIn != null) standIn.release(this);
        standIn = null;
        if (gatt != null) gatt.close();
        gatt = null;
        writeChar = null;
    }

    public void requestCloseConnection() {
        send(BlufiParameter.TYPE_CTRL, BlufiParameter.CTRL_SUBTYPE_CLOSE_CONNECTION, new byte[0]);
    }

    /** Sends this side's Diffie-Hellman public key; the device answers with its own. */
    public void negotiateSecurity() {
        try {
            // Unlike Espressif's BlufiClient, which sends the DH prime, generator and public key
            // as raw values and then encrypts and checksums the data frames it sends, this stub
            // sends the key's X.509 encoding and frames every later message in the clear.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
            generator.initialize(1024);
            keyPair = generator.generateKeyPair();
            send(BlufiParameter.TYPE_DATA, BlufiParameter.DATA_SUBTYPE_NEG, keyPair.getPublic().getEncoded());
        } catch (Exception e) {
            post(() -> blufiCallback.onNegotiateSecurityResult(this, BlufiCallback.STATUS_FAILURE));
        }
    }

    public void requestDeviceWifiScan() {
        send(BlufiParameter.TYPE_CTRL, BlufiParameter.CTRL_SUBTYPE_GET_WIFI_LIST, new byte[0]);
    }

    public void postCustomData(byte[] data) {
        lastCustomData = data;
        send(BlufiParameter.TYPE_DATA, BlufiParameter.DATA_SUBTYPE_CUSTOM_DATA, data);
    }

    /** Vendor: custom data that carries the cloud environment (host, region, secure flag) first. */
    public void postCustomData(byte[] data, boolean secure, BlufiEnvParams env) {
        JSONObject json = new JSONObject();
        try {
            json.put("host", env.getHost()).put("region", env.getRegion()).put("secure", secure);
        } catch (JSONException ignored) {
        }
        send(BlufiParameter.TYPE_DATA, BlufiParameter.DATA_SUBTYPE_ENV, utf8(json.toString()));
        postCustomData(data);
    }

    /** Vendor: the account the device registers with. */
    public void postUserInfo(String userId, String accessToken, String refreshToken, String idToken,
                             String timeZone, boolean reset) {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", userId).put("access_token", accessToken).put("refresh_token", refreshToken)
                    .put("id_token", idToken).put("time_zone", timeZone).put("reset", reset);
        } catch (JSONException ignored) {
        }
        send(BlufiParameter.TYPE_DATA, BlufiParameter.DATA_SUBTYPE_USER_INFO, utf8(json.toString()));
    }

    /** Sends the station settings and asks the device to join; [wifiDevice] also sends the device name. */
    public void configure(BlufiConfigureParams params, boolean wifiDevice) {
        byte[] ssid = params.getSsidBytes() != null ? params.getSsidBytes() : utf8(params.getSsid());
        send(BlufiParameter.TYPE_DATA, BlufiParameter.DATA_SUBTYPE_STA_SSID, ssid);
        send(BlufiParameter.TYPE_DATA, BlufiParameter.DATA_SUBTYPE_STA_PASSWORD, utf8(params.getPassword()));
        if (wifiDevice) send(BlufiParameter.TYPE_DATA, BlufiParameter.DATA_SUBTYPE_DEVICE_NAME, utf8(params.getSsid()));
        send(BlufiParameter.TYPE_CTRL, BlufiParameter.CTRL_SUBTYPE_CONNECT_WIFI, new byte[0]);
    }

    // ---- link events, from the GATT stack or the stand-in device ----

    /** The link came up and the BluFi service is known. */
    public void onLinkUp(BluetoothGattService service) {
        writeChar = service.getCharacteristic(BlufiParameter.UUID_WRITE_CHARACTERISTIC);
        notifyChar = service.getCharacteristic(BlufiParameter.UUID_NOTIFICATION_CHARACTERISTIC);
        BluetoothGatt link = gatt;
        post(() -> {
            if (userGattCallback != null) {
                userGattCallback.onConnectionStateChange(link, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            }
            if (blufiCallback != null) blufiCallback.onGattPrepared(this, link, service, writeChar, notifyChar);
        });
    }

    /** The link dropped with [status]. */
    public void onLinkDown(int status) {
        BluetoothGatt link = gatt;
        writeChar = null;
        post(() -> {
            if (userGattCallback != null) {
                userGattCallback.onConnectionStateChange(link, status, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    /** A notification from the device: one frame. */
    public void onFrame(byte[] frame) {
        int type = frame[0] & 0x03;
        int subtype = (frame[0] & 0xff) >> 2;
        int length = frame[3] & 0xff;
        if ((frame[1] & FRAME_CTRL_FRAG) != 0) {
            fragments.write(frame, 6, length - 2);
            return;
        }
        fragments.write(frame, 4, length);
        byte[] data = fragments.toByteArray();
        fragments.reset();
        post(() -> dispatch(type, subtype, data));
    }

    private void dispatch(int type, int subtype, byte[] data) {
        if (blufiCallback == null) return;
        if (type == BlufiParameter.TYPE_CTRL) {
            blufiCallback.onReceiveData(this, BlufiCallback.STATUS_SUCCESS, data, subtype);
            return;
        }
        switch (subtype) {
            case BlufiParameter.DATA_SUBTYPE_NEG:
                blufiCallback.onNegotiateSecurityResult(this, agree(data) ? BlufiCallback.STATUS_SUCCESS : BlufiCallback.STATUS_FAILURE);
                break;
            case BlufiParameter.DATA_SUBTYPE_CUSTOM_DATA:
                blufiCallback.onReceiveCustomData(this, BlufiCallback.STATUS_SUCCESS, data);
                break;
            case BlufiParameter.DATA_SUBTYPE_CUSTOM_RESULT:
                blufiCallback.onPostCustomDataResult(this, data[0], lastCustomData);
                break;
            case BlufiParameter.DATA_SUBTYPE_USER_INFO_RESULT:
                blufiCallback.onPostUserInfoResult(this, data[0], data);
                break;
            case BlufiParameter.DATA_SUBTYPE_CONFIG_RESULT:
                blufiCallback.onPostConfigureParams(this, data[0]);
                break;
            case BlufiParameter.DATA_SUBTYPE_WIFI_LIST:
                blufiCallback.onDeviceScanResult(this, BlufiCallback.STATUS_SUCCESS, parseWifiList(data));
                break;
            case BlufiParameter.DATA_SUBTYPE_ERROR:
                blufiCallback.onError(this, data[0]);
                break;
            default:
                blufiCallback.onReceiveData(this, BlufiCallback.STATUS_SUCCESS, data, subtype);
        }
    }

    private boolean agree(byte[] devicePublicKey) {
        try {
            PublicKey key = KeyFactory.getInstance("DH").generatePublic(new X509EncodedKeySpec(devicePublicKey));
            KeyAgreement agreement = KeyAgreement.getInstance("DH");
            agreement.init(keyPair.getPrivate());
            agreement.doPhase(key, true);
            sharedSecret = agreement.generateSecret();
            return sharedSecret.length > 0 && key instanceof DHPublicKey;
        } catch (Exception e) {
            return false;
        }
    }

    /** Wi-Fi list entries: length (RSSI byte + SSID), RSSI, SSID. */
    private static List<BlufiScanResult> parseWifiList(byte[] data) {
        List<BlufiScanResult> results = new ArrayList<>();
        int i = 0;
        while (i < data.length) {
            int length = data[i] & 0xff;
            int rssi = data[i + 1];
            results.add(new BlufiScanResult(new String(data, i + 2, length - 1, StandardCharsets.UTF_8), rssi));
            i += length + 1;
        }
        return results;
    }

    // ---- framing ----

    private void send(int type, int subtype, byte[] data) {
        for (byte[] frame : frames(type, subtype, data, packageLengthLimit, sendSequence)) {
            sendSequence++;
            if (writeChar != null && gatt != null) {
                writeChar.setValue(frame);
                gatt.writeCharacteristic(writeChar);
            }
            if (standIn != null) standIn.onFrame(this, frame);
        }
    }

    /** Splits a message into frames of at most [limit] bytes: type, frame control, sequence, length, data. */
    public static List<byte[]> frames(int type, int subtype, byte[] data, int limit, int sequence) {
        List<byte[]> frames = new ArrayList<>();
        int room = Math.max(limit - 4, 3);
        int offset = 0;
        do {
            int remaining = data.length - offset;
            boolean frag = remaining > room;
            int chunk = frag ? room - 2 : remaining;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write((subtype << 2) | type);
            out.write(frag ? FRAME_CTRL_FRAG : 0);
            out.write(sequence++);
            out.write(frag ? chunk + 2 : chunk);
            if (frag) {
                out.write(remaining & 0xff);
                out.write(remaining >> 8);
            }
            out.write(data, offset, chunk);
            frames.add(out.toByteArray());
            offset += chunk;
        } while (offset < data.length);
        return frames;
    }

    private static byte[] utf8(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }

    /** Forwards the GATT stack's events to the app's callback and reads the device's notifications. */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            }
            if (userGattCallback != null) userGattCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(BlufiParameter.UUID_SERVICE);
            if (status == BluetoothGatt.GATT_SUCCESS && service != null) {
                BluetoothGattCharacteristic notify = service.getCharacteristic(BlufiParameter.UUID_NOTIFICATION_CHARACTERISTIC);
                g.setCharacteristicNotification(notify, true);
                BluetoothGattDescriptor descriptor = notify.getDescriptor(BlufiParameter.UUID_NOTIFICATION_DESCRIPTOR);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    g.writeDescriptor(descriptor);
                }
                writeChar = service.getCharacteristic(BlufiParameter.UUID_WRITE_CHARACTERISTIC);
                notifyChar = notify;
                if (blufiCallback != null) blufiCallback.onGattPrepared(BlufiClient.this, g, service, writeChar, notifyChar);
            }
            if (userGattCallback != null) userGattCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            if (BlufiParameter.UUID_NOTIFICATION_CHARACTERISTIC.equals(characteristic.getUuid())) {
                onFrame(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (userGattCallback != null) userGattCallback.onCharacteristicWrite(g, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (userGattCallback != null) userGattCallback.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            if (userGattCallback != null) userGattCallback.onMtuChanged(g, mtu, status);
        }
    };
}
