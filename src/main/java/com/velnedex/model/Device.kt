/*
 * Holds one device's state as decoded from JSON by Gson, with @SerializedName mapping snake_case
 * keys onto mostly private nullable fields, so a key absent from the payload leaves the field at
 * its initializer. Outside code reads a few public properties and the derived batteryStatus, and
 * the class can be sorted and hashed through compareTo, equals and hashCode. Ordering looks only
 * at id, label, model and serialNumber, while equals compares dozens of fields and hashCode mixes
 * nearly the same set, so sorting and hashing group devices differently. None of the shown methods
 * change state or depend on call order.
 */
package com.velnedex.model

import com.google.gson.annotations.SerializedName

import java.util.Date

/**
 * Plain mutable vars with initializers and a no-argument constructor let Gson create an instance
 * and then assign each field reflectively.
 */
@Suppress("unused", "EqualsOrHashCode")
class Device: Comparable<Device> {
  var id: String? = null
  var label: String? = null
  var model: String? = null
  private var mac: String? = null
  @SerializedName("serial_number")
  var serialNumber: String? = null
  @SerializedName("parent_id")
  private var parentId: String? = null
  @SerializedName("ap_rssi")
  private var aprssi: Int? = null
  private var capabilities: Array<String>? = null
  private var errors: Array<String>? =
      null
  private var notify: Boolean? = null
  @SerializedName("notify_eol")
  private var notifyEol: Boolean? = null
  @SerializedName("notify_tvoc")
  private var notifyTvoc: Boolean? = null
  @SerializedName("notify_rh")
  private var notifyRh: Boolean? = null
  @SerializedName("notify_iaq_temp")
  private var notifyIaqTemp: Boolean? = null
  @SerializedName("notify_contact")
  private var notifyContact: Boolean? = null
  /**
   * toString prints only its raw value, while equals and hashCode rely on FwRev's own equality and
   * hash.
   */
  var fwrev: FwRev? = null
  private var hwrev: String? = null
  @SerializedName("location_id")
  var locId: String? = null
  @SerializedName("instance_id")
  var instanceId: String? = null
  var ssid: String? = null
  private var apinfo: String? = null
  @SerializedName("last_seen")
  private var lastSeen: Date? = null
  private var battery: Int? = null
  @SerializedName("battery_level")
  private var batteryLevel: Int? = null
  private var charging: Boolean? = null
  var lost: Boolean? = null
  @SerializedName("battery_low")
  private var batteryLow: Boolean? = null
  /**
   * batteryStatus takes this first: with battery_state "charging" that string is returned whatever
   * battery_low says, and batteryLow decides only when this is null.
   */
  @SerializedName("battery_state")
  private var batteryState: String? = null
  @SerializedName("hardwire_co")
  private var hardwireCo: Boolean? = null
  @SerializedName("hardwire_smoke")
  private var hardwireSmoke: Boolean? = null
  @SerializedName("image_capture")
  private var imageCapture: Boolean? = null
  @SerializedName("image_flip")
  private var imageFlip: Boolean? = null
  @SerializedName("bright_lights")
  private var brightLights: Boolean? = null
  @SerializedName("enable_audio_in")
  private var enableAudioIn: Boolean? = null
  @SerializedName("signal_low")
  private var signalLow: Boolean? = null
  private var installUpdateStatus: String? = null
  @SerializedName("status")
  private var status: String? = null
  /**
   * Read from the JSON key mode and left out of equals and hashCode.
   */
  @SerializedName("mode")
  private var monitorMode: String? = null
  /**
   * Gson fills this Float from temperature_f, while temperatureC and temperaTure hold strings from
   * other keys; equals and hashCode cover all three.
   */
  @SerializedName("temperature_f")
  var temperature: Float? = null
  @SerializedName("temperature_c")
  private var temperatureC: String? = null
  @SerializedName("temperature")
  private var temperaTure: String? = null
  /**
   * These four start at 0.0 rather than null, so a payload that omits them reads as 0.0, while an
   * explicit JSON null still sets null.
   */
  @SerializedName("longitude")
  var longitude: Double? = 0.0
  @SerializedName("latitude")
  var latitude: Double? = 0.0
  @SerializedName("accuracy")
  var accuracy: Double? = 0.0
  @SerializedName("altitude")
  var altitude: Double? = 0.0
  /**
   * equals compares these four readings but hashCode skips them; every hashed field is also
   * compared, so equal devices still get equal hashes.
   */
  var humidity: Iaq? = null
  var iaq_temperature: Iaq? = null
  var iaq: Iaq? = null
  var tvoc: Iaq? = null
  @SerializedName("pir_armed")
  private var pirArmed: Boolean? = null
  @SerializedName("run_time")
  private var runTime: Int? = null
  /**
   * Gson decodes this Rssi object from diag_params; neither equals nor hashCode reads it.
   */
  @SerializedName("diag_params")
  private var apRssi: Rssi? = null


  private var signal: Int? = null
  @SerializedName("smoke_alarm")
  private var smokeAlarm: Boolean? = null

  @SerializedName("iaq_learn_countdown")
  private var iaqLearnCountdown: Int? = null
  @SerializedName("iaq_state")
  private var iaqState: String? = null
  @SerializedName("holiday_mode")
  private var holidayMode: Boolean? = null

  @SerializedName("smoke_level")
  private var smokeLevel: Int? = null
  @SerializedName("too_much_smoke")
  private var tooMuchSmoke: Boolean? = null
  @SerializedName("smoke_hushed")
  private var smokeHushed: Boolean? = null
  @SerializedName("smoke_test")
  private var smokeTest: Boolean? = null
  @SerializedName("smoke_learned")
  private var smokeLearned: String? = null

  private var life: Int? = null
  @SerializedName("end_of_life_alarm")
  private var endOfLifeAlarm: Boolean? = null
  @SerializedName("end_of_life_status")
  private var endOfLifeStatus: Int? = null

  @SerializedName("co_alarm")
  private var coAlarm: Boolean? = null
  @SerializedName("co_hushed")
  private var coHushed: Boolean? = null
  @SerializedName("co_test")
  private var coTest: Boolean? = null
  @SerializedName("co_level")
  private var coLevel: Int? = null
  @SerializedName("co_learned")
  private var coLearned: String? = null
  @SerializedName("low_battery_alarm")
  private var lowBatteryAlarm: Boolean? = null
  @SerializedName("low_temp_alarm")
  private var lowTempAlarm: Boolean? = null
  @SerializedName("water_alarm")
  private var waterAlarm: Boolean? = null

  @SerializedName("weather_active")
  private var weatherActive: Boolean? = null
  private var identifying: Boolean? = null
  @SerializedName("lights_on")
  private var lightsOn: String? = null
  @SerializedName("idling_mode")
  private var idlingMode: Boolean? = null
  @SerializedName("enable_siren")
  private var enableSiren: Boolean? = null
  @SerializedName("pet_mode")
  private var petMode: Boolean? = null
  @SerializedName("pet_mode_threshold")
  private var petModeThreshold: Int? = null
  @SerializedName("motion_active")
  private var motionActive: Boolean? = null
  @SerializedName("ptt_active")
  private var pttActive: Boolean? = null
  @SerializedName("ptt_state")
  private var pttTestState: String? = null
  @SerializedName("last_test_time")
  private var lastTestTime: Date? = null
  @SerializedName("room_id")
  private var roomId: String? = null
  @SerializedName("locate_active")
  private var locateActive: Boolean? = null
  @SerializedName("join_mode")
  private var joinMode: Boolean? = null
  @SerializedName("join_complete")
  private var joinComplete: Boolean? = null
  private var announcement: String? = null
  @SerializedName("mb_model")
  private var mbModel: Int? = null
  @SerializedName("checkin_interval")
  private var checkInInterval: Int? = null

  // Explicit battery state, else derived from the low-battery flag
  val batteryStatus: String?
    get() = batteryState ?: batteryLow?.let { if (it) "low" else "ok" }

  /**
   * Any two devices with the same four key values compare as 0 even when every other field
   * differs, so a sorted set or map keyed by Device keeps only one of them.
   */
  override fun compareTo(other: Device): Int =
      other.let {
        // Inside each selector, it is the device being measured, not the outer it; compareValuesBy
        // stops at the first selector whose values differ and places null before any value, so a
        // device with id null sorts ahead of one with id "a".
        compareValuesBy(this, it,
            { it.id }, { it.label }, { it.model }, { it.serialNumber })
      }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // The exact class check means an instance of a subclass never equals a plain Device, even with
    // identical fields.
    if (javaClass != other?.javaClass) return false

    other as Device

    // Fields such as lastSeen, batteryLevel, hardwireCo, hardwireSmoke, monitorMode, instanceId,
    // iaqState, smokeTest, coTest, mbModel and apRssi are not compared, so devices differing only
    // there count as equal.
    if (id != other.id) return false
    if (label != other.label) return false
    if (model != other.model) return false
    if (mac != other.mac) return false
    if (serialNumber != other.serialNumber) return false
    if (locId != other.locId) return false
    if (pirArmed != other.pirArmed) return false
    if (runTime != other.runTime) return false
    if (apinfo != other.apinfo) return false
    if (ssid != other.ssid) return false
    if (lost != other.lost) return false

    if (imageCapture != other.imageCapture) return false
    if (imageFlip != other.imageFlip) return false
    if (enableAudioIn != other.enableAudioIn) return false
    if (brightLights != other.brightLights) return false
    if (enableSiren != other.enableSiren) return false
    if (petMode != other.petMode) return false
    if (petModeThreshold != other.petModeThreshold) return false
    if (lightsOn != other.lightsOn) return false
    if (idlingMode != other.idlingMode) return false
    if (holidayMode != other.holidayMode) return false

    if (signal != other.signal) return false
    if (signalLow != other.signalLow) return false
    if (battery != other.battery) return false
    if (batteryLow != other.batteryLow) return false
    if (charging != other.charging) return false

    if (temperature != other.temperature) return false
    if (smokeAlarm != other.smokeAlarm) return false
    if (smokeLevel != other.smokeLevel) return false
    if (tooMuchSmoke != other.tooMuchSmoke) return false
    if (smokeHushed != other.smokeHushed) return false
    if (life != other.life) return false
    // batteryState reaches equals only through this derived value: one device with state null and
    // batteryLow true and another with state "low" and batteryLow true both yield "low" and pass.
    if (batteryStatus != other.batteryStatus) return false
    if (coAlarm != other.coAlarm) return false
    if (coHushed != other.coHushed) return false
    if (coLevel != other.coLevel) return false

    if (identifying != other.identifying) return false
    if (pttActive != other.pttActive) return false
    if (roomId != other.roomId) return false
    if (locateActive != other.locateActive) return false
    if (joinMode != other.joinMode) return false
    if (joinComplete != other.joinComplete) return false
    if (announcement != other.announcement) return false
    // contentEquals compares element by element and treats two null arrays as equal, where != on
    // arrays would compare references.
    if (!capabilities.contentEquals(other.capabilities)) return false
    if (!errors.contentEquals(other.errors)) return false
    if (notify != other.notify) return false
    if (notifyEol != other.notifyEol) return false
    if (notifyTvoc != other.notifyTvoc) return false
    if (notifyRh != other.notifyRh) return false
    if (notifyIaqTemp != other.notifyIaqTemp) return false
    if (notifyContact != other.notifyContact) return false
    if (hwrev != other.hwrev) return false
    if (fwrev != other.fwrev) return false
    if (lastTestTime != other.lastTestTime) return false
    if (parentId != other.parentId) return false
    if (iaq != other.iaq) return false
    if (iaq_temperature != other.iaq_temperature) return false
    if (humidity != other.humidity) return false
    if (tvoc != other.tvoc) return false
    if (aprssi != other.aprssi) return false
    if (waterAlarm != other.waterAlarm) return false
    if (lowTempAlarm != other.lowTempAlarm) return false
    if (temperatureC != other.temperatureC) return false
    if (temperaTure != other.temperaTure) return false
    if (checkInInterval != other.checkInInterval) return false
    if (lowBatteryAlarm != other.lowBatteryAlarm) return false

    if (status != other.status) return false
    if (installUpdateStatus != other.installUpdateStatus) return false
    if (endOfLifeStatus != other.endOfLifeStatus) return false

    if (latitude != other.latitude) return false
    if (longitude != other.longitude) return false
    if (accuracy != other.accuracy) return false
    if (altitude != other.altitude) return false

    return true
  }

  @Suppress("MagicNumber")
  override fun hashCode(): Int {
    // Each field is folded in as 31 * result + hash, with null adding 0 and overflow wrapping
    // within Int; for id "a" (hash 97) and label null the result goes 97, then 3007.
    var result = id?.hashCode() ?: 0
    result = 31 * result + (label?.hashCode() ?: 0)
    result = 31 * result + (model?.hashCode() ?: 0)
    result = 31 * result + (mac?.hashCode() ?: 0)
    result = 31 * result + (serialNumber?.hashCode() ?: 0)
    result = 31 * result + (locId?.hashCode() ?: 0)
    result = 31 * result + (pirArmed?.hashCode() ?: 0)
    result = 31 * result + (runTime?.hashCode() ?: 0)
    result = 31 * result + (apinfo?.hashCode() ?: 0)
    result = 31 * result + (ssid?.hashCode() ?: 0)
    result = 31 * result + (lost?.hashCode() ?: 0)

    result = 31 * result + (imageCapture?.hashCode() ?: 0)
    result = 31 * result + (imageFlip?.hashCode() ?: 0)
    result = 31 * result + (enableAudioIn?.hashCode() ?: 0)
    result = 31 * result + (brightLights?.hashCode() ?: 0)
    result = 31 * result + (enableSiren?.hashCode() ?: 0)
    result = 31 * result + (petMode?.hashCode() ?: 0)
    result = 31 * result + (petModeThreshold?.hashCode() ?: 0)
    result = 31 * result + (lightsOn?.hashCode() ?: 0)
    result = 31 * result + (idlingMode?.hashCode() ?: 0)
    result = 31 * result + (holidayMode?.hashCode() ?: 0)

    result = 31 * result + (signal?.hashCode() ?: 0)
    result = 31 * result + (signalLow?.hashCode() ?: 0)
    result = 31 * result + (battery?.hashCode() ?: 0)
    result = 31 * result + (batteryLow?.hashCode() ?: 0)
    result = 31 * result + (charging?.hashCode() ?: 0)

    result = 31 * result + (temperature?.hashCode() ?: 0)
    result = 31 * result + (smokeAlarm?.hashCode() ?: 0)
    result = 31 * result + (smokeLevel?.hashCode() ?: 0)
    result = 31 * result + (tooMuchSmoke?.hashCode() ?: 0)
    result = 31 * result + (smokeHushed?.hashCode() ?: 0)
    result = 31 * result + (life?.hashCode() ?: 0)
    // Like equals, this hashes the derived battery status instead of batteryState, so the two
    // methods agree on it.
    result = 31 * result + (batteryStatus?.hashCode() ?: 0)
    result = 31 * result + (coAlarm?.hashCode() ?: 0)
    result = 31 * result + (coHushed?.hashCode() ?: 0)
    result = 31 * result + (coLevel?.hashCode() ?: 0)

    result = 31 * result + (identifying?.hashCode() ?: 0)
    result = 31 * result + (pttActive?.hashCode() ?: 0)
    result = 31 * result + (roomId?.hashCode() ?: 0)
    result = 31 * result + (locateActive?.hashCode() ?: 0)
    result = 31 * result + (joinMode?.hashCode() ?: 0)
    result = 31 * result + (joinComplete?.hashCode() ?: 0)
    result = 31 * result + (announcement?.hashCode() ?: 0)
    // The nullable-receiver contentHashCode returns 0 for a null array and otherwise hashes the
    // elements, matching contentEquals above.
    result = 31 * result + capabilities.contentHashCode()
    result = 31 * result + errors.contentHashCode()
    result = 31 * result + (notify?.hashCode() ?: 0)

    // The notify flags and parentId come in a different order than in equals; only which fields
    // are hashed matters for consistency, but reordering lines changes every hash value produced.
    result = 31 * result + (notifyEol?.hashCode() ?: 0)
    result = 31 * result + (notifyContact?.hashCode() ?: 0)
    result = 31 * result + (hwrev?.hashCode() ?: 0)
    result = 31 * result + (fwrev?.hashCode() ?: 0)
    result = 31 * result + (lastTestTime?.hashCode() ?: 0)
    result = 31 * result + (parentId?.hashCode() ?: 0)

    result = 31 * result + (notifyTvoc?.hashCode() ?: 0)
    result = 31 * result + (notifyRh?.hashCode() ?: 0)
    result = 31 * result + (notifyIaqTemp?.hashCode() ?: 0)
    result = 31 * result + (aprssi?.hashCode() ?: 0)

    result = 31 * result + (waterAlarm?.hashCode() ?: 0)
    result = 31 * result + (lowTempAlarm?.hashCode() ?: 0)
    result = 31 * result + (temperatureC?.hashCode() ?: 0)
    result = 31 * result + (temperaTure?.hashCode() ?: 0)
    result = 31 * result + (checkInInterval?.hashCode() ?: 0)
    result = 31 * result + (lowBatteryAlarm?.hashCode() ?: 0)

    result = 31 * result + (status?.hashCode() ?: 0)
    result = 31 * result + (installUpdateStatus?.hashCode() ?: 0)
    result = 31 * result + (endOfLifeStatus?.hashCode() ?: 0)

    // No elvis is needed: hashCode() on a nullable Double resolves to the Any? extension, which
    // returns 0 for null.
    result = 31 * result + (latitude.hashCode())
    result = 31 * result + (longitude.hashCode())
    result = 31 * result + (accuracy.hashCode())
    result = 31 * result + (altitude.hashCode())

    return result
  }

  override fun toString(): String {
    // Values are tab-separated and a null field prints as "null", including the firmware when
    // fwrev is absent.
    return "Device model: $model\tlocId: $locId\tdevId: $id\tlabel: $label\tfirmware: ${fwrev?.raw}\tota status: $installUpdateStatus"
  }
}
