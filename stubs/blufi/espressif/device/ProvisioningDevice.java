// Stands in for a BLE provisioning monitor (the BluFi device the app sets up): reached by its Bluetooth address, it
// negotiates security, hands out its nonce, takes the nonce signed as its cloud signs it, environment and user info, scans Wi-Fi, and on a
// configuration that names one of its networks with the right password reports its instance id and thing name.
package blufi.espressif.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;

import blufi.espressif.BlufiClient;
import blufi.espressif.params.BlufiParameter;

public class ProvisioningDevice {
    /** The error statuses the firmware reports. */
    public static final int ERROR_AUTH = 1;
    public static final int ERROR_WIFI = 6;
    public static final int ERROR_AP_AUTH = 7;
    public static final int ERROR_AP_NOT_FOUND = 8;

    private static final Map<String, ProvisioningDevice> NEARBY = new ConcurrentHashMap<>();

    public final String address;
    public final String serial;
    public final String instanceId = UUID.randomUUID().toString();
    public final String nonce;
    /** Signs a nonce as the cloud this device trusts does; only that signature of its own nonce is taken. */
    private final Function<String, String> cloudSignature;
    private final Map<String, Integer> networks = new LinkedHashMap<>();
    private final Map<String, String> passwords = new LinkedHashMap<>();
    private final ByteArrayOutputStream fragments = new ByteArrayOutputStream();
    private BlufiClient client;
    private int sequence;
    private byte[] sharedSecret;
    private int pendingError;
    private int pendingErrorTimes;

    /** What the device was sent. */
    public String signedNonce;
    public JSONObject environment;
    public JSONObject userInfo;
    public String staSsid;
    public String staPassword;
    public String deviceName;
    public boolean joined;
    /** How many times a client connected. */
    public int connections;

    public ProvisioningDevice(String address, String serial, Function<String, String> cloudSignature) {
        this.address = address;
        this.serial = serial;
        this.cloudSignature = cloudSignature;
        byte[] seed = new byte[16];
        new SecureRandom().nextBytes(seed);
        StringBuilder hex = new StringBuilder();
        for (byte b : seed) hex.append(String.format("%02x", b));
        nonce = hex.toString();
    }

    /** Puts the device in range: clients connecting to its address reach it. */
    public ProvisioningDevice powerOn() {
        NEARBY.put(address, this);
        return this;
    }

    public void powerOff() {
        NEARBY.remove(address);
    }

    public static ProvisioningDevice at(String address) {
        return NEARBY.get(address);
    }

    /** A network the device can see, with the password it takes. */
    public ProvisioningDevice addNetwork(String ssid, int rssi, String password) {
        networks.put(ssid, rssi);
        passwords.put(ssid, password);
        return this;
    }

    /** The device reports [status] as an error at its next [times] requests (control frames). */
    public void failWith(int status, int times) {
        pendingError = status;
        pendingErrorTimes = times;
    }

    public void accept(BlufiClient client) {
        this.client = client;
        connections++;
        BluetoothGattService service = new BluetoothGattService(BlufiParameter.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BlufiParameter.UUID_WRITE_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BlufiParameter.UUID_NOTIFICATION_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(BlufiParameter.UUID_NOTIFICATION_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        client.onLinkUp(service);
    }

    public void release(BlufiClient client) {
        if (this.client == client) this.client = null;
    }

    /** A frame the client wrote to the device. */
    public void onFrame(BlufiClient from, byte[] frame) {
        if (from != client) return;
        int type = frame[0] & 0x03;
        int subtype = (frame[0] & 0xff) >> 2;
        int length = frame[3] & 0xff;
        if ((frame[1] & 0x10) != 0) {
            fragments.write(frame, 6, length - 2);
            return;
        }
        fragments.write(frame, 4, length);
        byte[] data = fragments.toByteArray();
        fragments.reset();
        if (pendingErrorTimes > 0 && type == BlufiParameter.TYPE_CTRL) {
            pendingErrorTimes--;
            reply(BlufiParameter.DATA_SUBTYPE_ERROR, new byte[]{(byte) pendingError});
            return;
        }
        if (type == BlufiParameter.TYPE_CTRL) onControl(subtype); else onData(subtype, data);
    }

    private void onControl(int subtype) {
        switch (subtype) {
            case BlufiParameter.CTRL_SUBTYPE_OPEN_SESSION:
                if (sharedSecret == null) {
                    reply(BlufiParameter.DATA_SUBTYPE_ERROR, new byte[]{ERROR_AUTH});
                } else {
                    customData("nonce", nonce);
                }
                break;
            case BlufiParameter.CTRL_SUBTYPE_GET_WIFI_LIST:
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                for (Map.Entry<String, Integer> network : networks.entrySet()) {
                    byte[] ssid = network.getKey().getBytes(StandardCharsets.UTF_8);
                    list.write(ssid.length + 1);
                    list.write(network.getValue());
                    list.write(ssid, 0, ssid.length);
                }
                reply(BlufiParameter.DATA_SUBTYPE_WIFI_LIST, list.toByteArray());
                break;
            case BlufiParameter.CTRL_SUBTYPE_CONNECT_WIFI:
                reply(BlufiParameter.DATA_SUBTYPE_CONFIG_RESULT, new byte[]{0});
                if (!networks.containsKey(staSsid)) {
                    reply(BlufiParameter.DATA_SUBTYPE_ERROR, new byte[]{ERROR_AP_NOT_FOUND});
                } else if (!passwords.get(staSsid).equals(staPassword)) {
                    reply(BlufiParameter.DATA_SUBTYPE_ERROR, new byte[]{ERROR_AP_AUTH});
                } else {
                    joined = true;
                    customData("instance_id", instanceId);
                    customData("thing_name", serial + "_" + instanceId.substring(0, 8));
                }
                break;
            case BlufiParameter.CTRL_SUBTYPE_CLOSE_CONNECTION:
                BlufiClient c = client;
                client = null;
                if (c != null) c.onLinkDown(BluetoothGatt.GATT_SUCCESS);
                break;
        }
    }

    private void onData(int subtype, byte[] data) {
        String text = new String(data, StandardCharsets.UTF_8);
        switch (subtype) {
            case BlufiParameter.DATA_SUBTYPE_NEG:
                reply(BlufiParameter.DATA_SUBTYPE_NEG, agree(data));
                break;
            case BlufiParameter.DATA_SUBTYPE_ENV:
                environment = json(text);
                break;
            case BlufiParameter.DATA_SUBTYPE_CUSTOM_DATA:
                JSONObject message = json(text);
                boolean signed = message != null && "nonce_signature".equals(message.optString("type"))
                        && message.optJSONObject("payload") != null
                        && cloudSignature.apply(nonce).equals(message.optJSONObject("payload").optString("signature"));
                if (signed) signedNonce = message.optJSONObject("payload").optString("signature");
                reply(BlufiParameter.DATA_SUBTYPE_CUSTOM_RESULT, new byte[]{(byte) (signed ? 0 : 1)});
                break;
            case BlufiParameter.DATA_SUBTYPE_USER_INFO:
                userInfo = json(text);
                reply(BlufiParameter.DATA_SUBTYPE_USER_INFO_RESULT, new byte[]{(byte) (userInfo != null ? 0 : 1)});
                break;
            case BlufiParameter.DATA_SUBTYPE_STA_SSID:
                staSsid = text;
                break;
            case BlufiParameter.DATA_SUBTYPE_STA_PASSWORD:
                staPassword = text;
                break;
            case BlufiParameter.DATA_SUBTYPE_DEVICE_NAME:
                deviceName = text;
                break;
        }
    }

    /** Answers the client's Diffie-Hellman public key with the device's own, keeping the shared secret. */
    private byte[] agree(byte[] clientKey) {
        try {
            DHPublicKey key = (DHPublicKey) KeyFactory.getInstance("DH").generatePublic(new X509EncodedKeySpec(clientKey));
            KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
            generator.initialize(key.getParams());
            KeyPair pair = generator.generateKeyPair();
            KeyAgreement agreement = KeyAgreement.getInstance("DH");
            agreement.init(pair.getPrivate());
            agreement.doPhase(key, true);
            sharedSecret = agreement.generateSecret();
            return pair.getPublic().getEncoded();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    private void customData(String type, String payload) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type).put("payload", payload);
        } catch (JSONException ignored) {
        }
        reply(BlufiParameter.DATA_SUBTYPE_CUSTOM_DATA, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void reply(int subtype, byte[] data) {
        BlufiClient c = client;
        if (c == null) return;
        List<byte[]> frames = BlufiClient.frames(BlufiParameter.TYPE_DATA, subtype, data, 128, sequence);
        sequence += frames.size();
        for (byte[] frame : new ArrayList<>(frames)) c.onFrame(frame);
    }

    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }
}
