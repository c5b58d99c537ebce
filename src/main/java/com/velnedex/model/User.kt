/*
 * Holds a user account profile that Gson builds from JSON: it matches the @SerializedName keys and
 * writes the fields by reflection, so the private setters only stop other code from changing them.
 * Some fields have no getter at all, such as password, googleid and clientFlags, and only equals
 * and hashCode read them. Equality and hashing use the same 21 fields in the same order.
 * pendingPhone, geolocations, services, log_enabled, alexaEnabled, googleAsstEnabled,
 * pendingAlerts and locationEnabled play no part in either.
 */
package com.velnedex.model

import com.google.gson.annotations.SerializedName

class User {

    var id: String? = null
        private set

    var name: String? = null
        private set


    var email: String? = null
        private set

    @SerializedName("pending_email")
    var pendingEmail: String? = null
        private set

    @SerializedName("pending_phone")
    var pendingPhone: String? = null
        private set

    /**
     * Starts as false rather than null, so a response without this key reads as not required,
     * while the other nullable flags stay null.
     */
    @SerializedName("email_verify_required")
    var emailVerifyRequired: Boolean? = false
        private set

    /**
     * Has no getter and only equals and hashCode read it, so two users that differ only in
     * password are unequal.
     */
    private var password: String? = null

    var avatar: String? = null
        private set

    var phone: String? = null
        private set

    var language: String? = null
        private set

    private var googleid: String? = null

    @SerializedName("access_token")
    var accessToken: String? = null
        private set

    @SerializedName("refresh_token")
    var refreshToken: String? = null
        private set

    @SerializedName("id_token")
    var idToken: String? = null
        private set

    @SerializedName("client_flags")
    private var clientFlags: ClientFlags? = null

    @SerializedName("country_code")
    var countryCode: String? = null
        private set

    @SerializedName("geolocations")
    private var geolocations: List<Geolocation>? = null

    @SerializedName("notify_email")
    var notifyEmail: Boolean? = null
        private set

    @SerializedName("notify_sms")
    var notifySMS: Boolean? = null
        private set

    @SerializedName("notify_push")
    var notifyPush: Boolean? = null
        private set

    @SerializedName("notify_local_geo")
    var notifyLocalGeo: String? = null
        private set

    @SerializedName("marketing_opt_in")
    private var marketingOptIn: Boolean? = null

    @SerializedName("remote_logging")
    var remoteLogging: Boolean? = null
        private set

    /**
     * The log_enabled key lands in this field, which has no getter and which equals and hashCode
     * skip.
     */
    @SerializedName("log_enabled")
    private var localLoggingEnabled: Boolean? = null

    @SerializedName("has_password")
    var hasPassword: Boolean? = null
        private set

    var services: List<String>? = null
        private set

    @SerializedName("google_asst_enabled")
    var googleAsstEnabled: Boolean? = null
        private set

    @SerializedName("alexa_enabled")
    var alexaEnabled: Boolean? = null
        private set

    @SerializedName("pending_alerts")
    private var pendingAlerts: Boolean? = null

    /**
     * Non-null with a false default, unlike the nullable flags around it.
     */
    @SerializedName("location_enabled")
    var locationEnabled : Boolean = false
        private set

    @SerializedName("pending_country_code")
    var pendingCountryCode: String? = null
        private set

    @SerializedName("temperature_unit")
    var temperatureUnit: String?=null
        private set

    /**
     * Compares and hashes its two nullable flags, with null hashing as 0. For example, lorvelio_uk
     * true (hash 1231) and hide_billing null give 31 * 1231 + 0 = 38161. Because it is inner, each
     * instance holds its User, but equality ignores that.
     */
    inner class ClientFlags {
        private var lorvelio_uk: Boolean? = null
        private var hide_billing: Boolean? = null

        override fun equals(other: Any?) = other is ClientFlags && lorvelio_uk == other.lorvelio_uk && hide_billing == other.hide_billing

        override fun hashCode() = 31 * (lorvelio_uk?.hashCode() ?: 0) + (hide_billing?.hashCode() ?: 0)
    }

    /**
     * Checks for the exact class, then compares the fields one by one and stops at the first
     * mismatch; a null field equals only null. Any field added here must also go into hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as User

        if (id != other.id) return false
        if (name != other.name) return false
        if (email != other.email) return false
        if (pendingEmail != other.pendingEmail) return false
        if (emailVerifyRequired != other.emailVerifyRequired) return false
        if (password != other.password) return false
        if (avatar != other.avatar) return false
        if (phone != other.phone) return false
        if (language != other.language) return false
        if (googleid != other.googleid) return false
        if (countryCode != other.countryCode) return false
        if (pendingCountryCode != other.pendingCountryCode) return false
        if (notifyEmail != other.notifyEmail) return false
        if (notifySMS != other.notifySMS) return false
        if (notifyPush != other.notifyPush) return false
        if (notifyLocalGeo != other.notifyLocalGeo) return false
        if (marketingOptIn != other.marketingOptIn) return false
        if (remoteLogging != other.remoteLogging) return false
        if (hasPassword != other.hasPassword) return false
        if (clientFlags != other.clientFlags) return false
        if(temperatureUnit != other.temperatureUnit) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds each field in as 31 * result + its hash, with null counting as 0, over the same
        // fields as equals so that equal users hash alike; overflow simply wraps.
        var result = id?.hashCode() ?: 0
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (email?.hashCode() ?: 0)
        result = 31 * result + (pendingEmail?.hashCode() ?: 0)
        result = 31 * result + (emailVerifyRequired?.hashCode() ?: 0)
        result = 31 * result + (password?.hashCode() ?: 0)
        result = 31 * result + (avatar?.hashCode() ?: 0)
        result = 31 * result + (phone?.hashCode() ?: 0)
        result = 31 * result + (language?.hashCode() ?: 0)
        result = 31 * result + (googleid?.hashCode() ?: 0)
        result = 31 * result + (countryCode?.hashCode() ?: 0)
        result = 31 * result + (pendingCountryCode?.hashCode() ?: 0)
        result = 31 * result + (notifyEmail?.hashCode() ?: 0)
        result = 31 * result + (notifySMS?.hashCode() ?: 0)
        result = 31 * result + (notifyPush?.hashCode() ?: 0)
        result = 31 * result + (notifyLocalGeo?.hashCode() ?: 0)
        result = 31 * result + (marketingOptIn?.hashCode() ?: 0)
        result = 31 * result + (remoteLogging?.hashCode() ?: 0)
        result = 31 * result + (hasPassword?.hashCode() ?: 0)
        result = 31 * result + (clientFlags?.hashCode() ?: 0)
        result = 31 * result + (temperatureUnit?.hashCode() ?: 0)
        return result
    }

    /**
     * Shows only id, name and email, with null values printed as "null"; tokens and password are
     * left out.
     */
    override fun toString(): String {
        return  "User@$id $name $email"
    }


}
