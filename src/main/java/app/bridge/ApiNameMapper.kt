/*
 * Turns request URLs into short analytics operation names and normalises HTTP method strings.
 * getOperationName calls resolveApiName, which keeps the text after the first "api/" and hands it
 * to a resolver for its area, chosen by substring. Each resolver walks an ordered when in which
 * the first matching substring wins, so a more specific pattern must stay above any shorter one it
 * contains. A URL that matches nothing yields null, and getOperationName logs it at debug level.
 * The object holds no mutable state.
 */
package app.bridge

import app.analytics.OperationCategory
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import network.HttpMethod

object ApiNameMapper {
    val TAG: String = ApiNameMapper::class.java.name

    val logger: Logger = LoggerFactory.getLogger("AnalyticsUtils")

    fun resolveApiName(fullUrl: String): String? {
        val urlSections = fullUrl.split("api/")
        if (urlSections.size < 2) return null

        val endPointNames = urlSections[1]

        // Branch order decides ties: "subscription" is tested before "v4/location", so a location
        // subscription URL goes to resolveSubscriptionName. Trace: "v4/location/42/room" reaches
        // resolveLocationName, where "room" gives "LocationRoom".
        return when {
            endPointNames.contains("v4/user") -> resolveUserName(endPointNames)
            endPointNames.contains("v4/authorize") -> {
                "Authorize"
            }
            endPointNames.contains("v4/token") -> {
                "Token"
            }
            endPointNames.contains("v4/firmware") -> {
                "Firmware"
            }
            endPointNames.contains("v4/auth/") -> resolveAuthName(endPointNames)
            endPointNames.contains("v4/ayla/") -> resolveAylaName(endPointNames)
            endPointNames.contains("subscription") -> resolveSubscriptionName(endPointNames)
            endPointNames.contains("v4/location") -> resolveLocationName(endPointNames)
            endPointNames.contains("v4/invite/") -> resolveInviteName(endPointNames)
            else -> null
        }
    }

    fun resolveHttpMethod(method: String): String? {
        return when {
            // Matching ignores case, but the canonical enum value is returned, so "get" yields
            // HttpMethod.GET.value; any other verb yields null.
            method.equals(HttpMethod.GET.value, ignoreCase = true) -> HttpMethod.GET.value
            method.equals(HttpMethod.PUT.value, ignoreCase = true) -> HttpMethod.PUT.value
            method.equals(HttpMethod.POST.value, ignoreCase = true) -> HttpMethod.POST.value
            method.equals(HttpMethod.PATCH.value, ignoreCase = true) -> HttpMethod.PATCH.value
            method.equals(HttpMethod.DELETE.value, ignoreCase = true) -> HttpMethod.DELETE.value
            else -> {
                null
            }
        }
    }

    fun getOperationName(url: String): String? {
        val apiName = resolveApiName(url)
        if (apiName != null) {
            // For example a token URL becomes NETWORK_OPERATION's value followed by "/Token".
            return (OperationCategory.NETWORK_OPERATION.value + "/" + apiName)
        }
        AppLogger.logDebug(
            TAG,
            logger,
            "Error retrieving API name for url: $url"
        )
        // apiName is null at this point, so an unmatched URL returns null after the debug log.
        return apiName
    }

    fun resolveAuthName(urlString: String) = when {
        urlString.contains("v4/auth/login") -> {
            "Login"
        }
        urlString.contains("v4/auth/google") -> {
            "Google"
        }
        urlString.contains("v4/auth/logout") -> {
            "Logout"
        }
        else -> {
            null
        }
    }

    fun resolveAylaName(urlString: String) = when {
        urlString.contains("v4/ayla/device/latest/register") -> {
            "RegisterAylaDevice"
        }
        // Any ayla device URL that contains "register", whatever its other segments, maps to the
        // same name as the "latest" path above.
        urlString.contains("v4/ayla/device/") && (urlString.contains("register")) -> {
            "RegisterAylaDevice"
        }
        else -> {
            null
        }
    }

    fun resolveInviteName(url: String): String? {
        return when {
            // Accept has to be tested before the bare invite prefix, which would also match it.
            url.contains("v4/invite/") && (url.contains("accept")) -> "LocationInviteCodeAccept"
            url.contains("v4/invite/") -> "LocationInviteCode"
            else -> {
                null
            }
        }
    }

    fun resolveLocationIdName(url: String): String? {
        // Counts the "/"-separated segments of the text after "api/": "v4/location" has 2 and
        // gives "Location", "v4/location/42" has 3 and gives "LocationId", and "v4/location/42/x"
        // has 4 and gives "LocationAction"; any other count gives null.
        val urlSections = url.split("/")
        return when {
            urlSections.size == 4 -> "LocationAction"
            urlSections.size == 3 -> "LocationId"
            urlSections.size == 2 && (urlSections[1] == "location") -> "Location"
            else -> {
                null
            }
        }
    }

    fun resolveLocationName(url: String): String? {
        return when {
            // Order carries meaning here: "/member/" and "/invite/" come before their bare words,
            // "identifycancel" before "identify" and "cancel", "disarm" before "arm", and
            // "/device/" before "device". A keyword can match anywhere in the remainder.
            url.contains("/member/") -> "LocationMemberId"
            url.contains("/invite/") -> "LocationInviteId"
            url.contains("invite") -> "LocationInvite"
            url.contains("capture") -> "LocationDeviceCapture"
            url.contains("member") -> "LocationMember"
            url.contains("media") -> "LocationEventMedia"
            url.contains("event") -> "LocationEvent"
            url.contains("ayladevice") -> "LocationAylaDevice"
            url.contains("identifycancel") -> "LocationDeviceIdentifyCancel"
            url.contains("identify") -> "LocationDeviceIdentify"
            url.contains("test") -> "LocationDeviceTest"
            url.contains("cancel") -> "LocationDeviceCancel"
            url.contains("locate") -> "LocationDeviceLocate"
            url.contains("hush") -> "LocationDeviceHush"
            url.contains("room") -> "LocationRoom"
            url.contains("zone") -> "LocationZone"
            url.contains("disarm") -> "LocationDisarm"
            url.contains("arm") -> "LocationArm"
            url.contains("home") -> "LocationHome"
            url.contains("away") -> "LocationAway"
            url.contains("resolve") -> "LocationResolve"
            url.contains("silence") -> "LocationSilence"
            url.contains("join") -> "LocationDeviceJoin"
            url.contains("/device/") -> "LocationDeviceId"
            url.contains("device") -> "LocationDevice"
            else -> resolveLocationIdName(url)
        }
    }

    fun resolveSubscriptionName(url: String): String? {
        return when {
            // When called from resolveApiName the text always contains "subscription", so the last
            // branch catches whatever the earlier keywords miss.
            url.contains("meta") -> "LocationSubscriptionMeta"
            url.contains("cancel") -> "LocationSubscriptionCancel"
            url.contains("reactivate") -> "LocationSubscriptionReactivate"
            url.contains("preview") -> "LocationSubscriptionPreview"
            url.contains("subscription") -> "LocationSubscription"
            else -> null
        }
    }

    fun resolveUserName(url: String): String? {
        return when {
            // Longer paths come before their prefixes: "consent/", then "consents", then
            // "consent"; invite accept, then "invite/", then "invite"; "phone/verify" before
            // "phone"; and the bare "v4/user" comes last as the catch-all.
            url.contains("v4/user/push") -> "UserPush"
            url.contains("v4/user/avatar") -> "UserAvatar"
            url.contains("v4/user/email/change") -> "UserEmailChange"
            url.contains("v4/user/email/resend") -> "UserEmailResend"
            url.contains("v4/user/email/verify") -> "UserEmailVerify"
            url.contains("v4/user/password/change") -> "UserPasswordChange"
            url.contains("v4/user/password/reset/request") -> "UserPasswordResetRequest"
            url.contains("v4/user/password/reset/redeem") -> "UserPasswordResetRedeem"
            url.contains("v4/user/consent/") -> "UserConsentAck"
            url.contains("v4/user/consents") -> "UserConsents"
            url.contains("v4/user/consent") -> "UserConsent"
            url.contains("v4/user/invite") && url.contains("accept") -> "UserInviteAccept"
            url.contains("v4/user/invite/") -> "UserInviteId"
            url.contains("v4/user/invite") -> "UserInvite"
            url.contains("v4/user/phone/verify") -> "VerifyPhone"
            url.contains("v4/user/phone") -> "UserPhone"
            url.contains("v4/user/billing") -> "Billing"
            url.contains("v4/user/services/ayla/add") -> "AddAylaServices"
            url.contains("v4/user") -> "User"
            else -> null
        }
    }
}
