/*
 * Declares the backend endpoints as Retrofit calls: device model lookup by serial number, device
 * listing, patching and attaching under a location, nonce signing, a two-step log upload, and
 * statistics reporting. Calls that return data use Single. Calls where only success or failure
 * matters use Completable. For a log upload, call getAWSLogsUrl first, then pass its upload_url
 * and header values to uploadToAWSLogs.
 */
package com.velnedex.api

import com.velnedex.model.Device
import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Retrofit interface; relative paths resolve against the base URL that App.velnedexService
 * configures.
 */
interface VelnedexService {

    // region Devices
    @GET("v4/iris/serialnumber/{serialnumber}")
    fun getIRISModel(@Path("serialnumber") serialnumber: String): Single<IRISModelResponse>

    /**
     * The location ID fills the path, and the reply is the full device list for that location.
     */
    @GET("v4/location/{locid}/device")
    fun getLocationDevices(@Path("locid") locationPk: String): Single<List<Device>>

    /**
     * Both IDs go into the path, and the Device sent as the body carries the fields to change.
     */
    @PATCH("v4/location/{locid}/device/{devid}")
    fun patchDevice(@Path("locid") locationPk: String,
                    @Path("devid") devicePk: String,
                    @Body patch: Device): Single<Device>

    /**
     * The reply is the Device that the backend created from the attach request.
     */
    @POST("v4/location/{locid}/device")
    fun attachDevice(@Path("locid") locationPk: String,
                     @Body deviceAttachRequest: DeviceAttachRequest): Single<Device>
    // endregion

    // region Exchange
    @POST("v4/sign")
    fun getNonceSignature(@Body nonce: NonceRequest): Single<NonceResponse>
    // endregion

    // region Upload logs to AWS
    @GET("v4/upload/logs")
    fun getAWSLogsUrl(@Query("ext") extension: String = Endpoints.AWSExtension.TXT.extension): Single<AWSUploadUrlResponse>

    @Multipart
    @PUT
    fun uploadToAWSLogs(
            @Url uploadURL: String,
            @Header("x-amz-meta-user-email") userEmail: String,
            @Header("x-amz-meta-user-name") userName: String,
            @Part file: MultipartBody.Part): Completable

    /**
     * Posts the user's two sharing choices; used by ApiHelper.sendUserExperienceStats.
     */
    @POST("v4/user/experience/stats")
    fun sendUserExperienceStats(@Body userExperienceRequest: UserExperienceRequest): Completable

    /**
     * Posts the error-log payload; used by ApiHelper.sendUserExperienceErrorLogs.
     */
    @POST("v4/mobile/errorlogs")
    fun sendErrorLogs(@Body errorLogs: UserExperienceErrorLogsRequest): Completable
    // endregion

}
