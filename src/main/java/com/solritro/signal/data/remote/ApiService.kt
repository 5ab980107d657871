/*
 * Declares the Retrofit contract for the app's backend, with one suspend method per PHP endpoint,
 * grouped into auth, profile, settings, signals, guardian mode, friends, calls, conferences,
 * messages, admin and groups. Retrofit builds the implementation at runtime, turning each
 * annotation into the HTTP verb, the relative path, headers, query parameters and body of a
 * request. Each method returns a Response wrapper, so callers check isSuccessful and body()
 * themselves. All but four calls take the session token as an explicit argument on every call,
 * sent verbatim as the Authorization header.
 */
package com.solritro.signal.data.remote

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Holds no state. Every method suspends, so it must be called from a coroutine. A non-2xx status
 * comes back as a non-successful Response, while transport failures surface as thrown exceptions.
 */
interface ApiService {

    // ── Auth ─────────────────────────────────────────────────────────────────

    @POST("auth/register.php")
    suspend fun register(@Body request: RegisterRequest): Response<AuthResponse>

    /**
     * Like register, it sends no Authorization header. AuthResponse keeps token and userId
     * nullable, so a reply with success true still has to be checked for a missing token before it
     * is stored.
     */
    @POST("auth/login.php")
    suspend fun login(@Body request: LoginRequest): Response<AuthResponse>

    /**
     * Google Sign-In.
     */
    @POST("auth/google.php")
    suspend fun loginWithGoogle(@Body request: Map<String, String>): Response<AuthResponse>

    /**
     * The body is an untyped string map, so the compiler checks no key names; the caller must
     * spell each key the server reads.
     */
    @POST("auth/telegram_verify.php")
    suspend fun requestPhoneVerification(
        @Header("Authorization") token: String,
        @Body body: Map<String, String>,
    ): Response<BaseResponse>

    /**
     * A GET with no parameters; the verification outcome comes back only through
     * BaseResponse.success and message.
     */
    @GET("auth/check_phone_verified.php")
    suspend fun checkPhoneVerified(
        @Header("Authorization") token: String,
    ): Response<BaseResponse>

    /**
     * Two different tokens are involved: the session credential goes in the header, and the FCM
     * token goes inside FcmTokenRequest, so the two must not be swapped.
     */
    @POST("auth/update_fcm.php")
    suspend fun updateFcmToken(
        @Header("Authorization") token: String,
        @Body request: FcmTokenRequest,
    ): Response<BaseResponse>

    // ── User ─────────────────────────────────────────────────────────────────

    @GET("user/profile.php")
    suspend fun getProfile(
        @Header("Authorization") token: String,
    ): Response<ProfileResponse>

    /**
     * The reply carries only success and message, not the stored profile; current values come from
     * getProfile.
     */
    @POST("user/update.php")
    suspend fun updateProfile(
        @Header("Authorization") token: String,
        @Body request: UpdateProfileRequest,
    ): Response<BaseResponse>

    @Multipart
    @POST("user/upload_avatar.php")
    suspend fun uploadAvatar(
        @Header("Authorization") token: String,
        @Part file: MultipartBody.Part,
    ): Response<AvatarUploadResponse>

    // ── Reactions ─────────────────────────────────────────────────────────────

    @POST("messages/react.php")
    suspend fun reactToMessage(
        @Header("Authorization") token: String,
        @Body request: Map<String, String>,
    ): Response<BaseResponse>

    // ── Settings ─────────────────────────────────────────────────────────────

    @GET("user/settings.php")
    suspend fun getSettings(
        @Header("Authorization") token: String,
    ): Response<SettingsResponse>

    @POST("user/settings.php")
    suspend fun updateSettings(
        @Header("Authorization") token: String,
        @Body request: Map<String, @JvmSuppressWildcards Any>,
    ): Response<BaseResponse>

    // Bộ nhớ đệm thời gian (Time Travel)
    @GET("signal/history.php")
    suspend fun getSignalHistory(
        @Header("Authorization") token: String
    ): Response<SignalHistoryResponse>

    /**
     * Account deletion sends an untyped string map together with the token; the reply is only
     * success and message.
     */
    @POST("user/delete_account.php")
    suspend fun deleteAccount(
        @Header("Authorization") token: String,
        @Body request: Map<String, String>,
    ): Response<BaseResponse>

    // Chặn / bỏ chặn user
    @POST("user/block_user.php")
    suspend fun blockUser(
        @Header("Authorization") token: String,
        @Body request: BlockUserRequest,
    ): Response<BaseResponse>

    // ── Signal ───────────────────────────────────────────────────────────────

    @POST("signal/send.php")
    suspend fun sendSignal(
        @Header("Authorization") token: String,
        @Body request: SendSignalRequest,
    ): Response<BaseResponse>

    /**
     * The Any-valued map, kept wildcard-free as in updateSettings, lets one JSON body mix numeric
     * and string values.
     */
    @POST("signal/sos.php")
    suspend fun sendSOS(
        @Header("Authorization") token: String,
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): Response<BaseResponse>

    /**
     * Sends no body at all; the token alone is the whole request payload.
     */
    @POST("signal/im_ok.php")
    suspend fun sendImOk(
        @Header("Authorization") token: String,
    ): Response<BaseResponse>

    // ── Guardian Mode ─────────────────────────────────────────────────────────

    @POST("guardian/start.php")
    suspend fun startGuardianMode(
        @Header("Authorization") token: String,
        @Body request: StartGuardianRequest,
    ): Response<BaseResponse>

    /**
     * The result is a plain BaseResponse, so callers must read both Response.isSuccessful and the
     * body's success flag.
     */
    @POST("guardian/verify_pin.php")
    suspend fun verifyGuardianPin(
        @Header("Authorization") token: String,
        @Body request: VerifyPinRequest,
    ): Response<BaseResponse>

    /**
     * Posts a typed GuardianAlertRequest and gets back only success and message.
     */
    @POST("guardian/alert.php")
    suspend fun triggerGuardianAlert(
        @Header("Authorization") token: String,
        @Body request: GuardianAlertRequest,
    ): Response<BaseResponse>

    // ── Friends ──────────────────────────────────────────────────────────────

    @GET("friends/list.php")
    suspend fun getFriends(
        @Header("Authorization") token: String,
    ): Response<FriendsResponse>

    /**
     * Batch-find contacts.
     */
    @POST("friends/find_contacts.php")
    suspend fun findContacts(
        @Header("Authorization") token: String,
        @Body request: FindContactsRequest,
    ): Response<FindContactsResponse>

    /**
     * Adds a friend from a typed AddFriendRequest body.
     */
    @POST("friends/add.php")
    suspend fun addFriend(
        @Header("Authorization") token: String,
        @Body request: AddFriendRequest,
    ): Response<BaseResponse>

    /**
     * The request is identified by friendRequestId. The same type is also sent by
     * cancelFriendRequest and removeFriend, so renaming its field changes all three request
     * bodies.
     */
    @POST("friends/approve.php")
    suspend fun approveFriend(
        @Header("Authorization") token: String,
        @Body request: ApproveFriendRequest,
    ): Response<BaseResponse>

    /**
     * BlockFriendRequest pairs friendId with a Boolean, so this one endpoint receives both true
     * and false values.
     */
    @POST("friends/block.php")
    suspend fun blockFriend(
        @Header("Authorization") token: String,
        @Body request: BlockFriendRequest,
    ): Response<BaseResponse>

    /**
     * Sends a typed NicknameRequest and gets back success and message only.
     */
    @POST("friends/nickname.php")
    suspend fun updateNickname(
        @Header("Authorization") token: String,
        @Body request: NicknameRequest,
    ): Response<BaseResponse>

    /**
     * Sends ApproveFriendRequest rather than a type of its own; only its friendRequestId reaches
     * the server.
     */
    @POST("friends/cancel.php")
    suspend fun cancelFriendRequest(
        @Header("Authorization") token: String,
        @Body request: ApproveFriendRequest,
    ): Response<BaseResponse>

    /**
     * Posts UpdatePermissionsRequest; the reply does not echo the resulting permissions.
     */
    @POST("friends/update_permissions.php")
    suspend fun updatePermissions(
        @Header("Authorization") token: String,
        @Body request: UpdatePermissionsRequest,
    ): Response<BaseResponse>

    /**
     * The value travels in a field named friendRequestId, unlike blockFriend, which sends
     * friendId.
     */
    @POST("friends/remove.php")
    suspend fun removeFriend(
        @Header("Authorization") token: String,
        @Body request: ApproveFriendRequest,   // reuse
    ): Response<BaseResponse>

    /**
     * The path is under call/ even though the method is declared among the friend calls.
     */
    @POST("call/reject_with_message.php")
    suspend fun rejectCallWithMessage(
        @Header("Authorization") token: String,
        @Body request: RejectWithMessageRequest,
    ): Response<BaseResponse>

    // ── Call ─────────────────────────────────────────────────────────────────

    @POST("call/start.php")
    suspend fun startCall(
        @Header("Authorization") token: String,
        @Body request: StartCallRequest,
    ): Response<StartCallResponse>

    /**
     * Answers with an AnswerCallRequest; the reply has no call data beyond success and message.
     */
    @POST("call/answer.php")
    suspend fun answerCall(
        @Header("Authorization") token: String,
        @Body request: AnswerCallRequest,
    ): Response<BaseResponse>

    /**
     * EndCallRequest is also the body of getCallStatus below.
     */
    @POST("call/end.php")
    suspend fun endCall(
        @Header("Authorization") token: String,
        @Body request: EndCallRequest,
    ): Response<BaseResponse>

    /**
     * Fetches status with POST and reuses EndCallRequest, so whatever identifies a call when
     * ending it also identifies it for the status check.
     */
    @POST("call/status.php")
    suspend fun getCallStatus(
        @Header("Authorization") token: String,
        @Body request: EndCallRequest,   // Reuse
    ): Response<CallStatusResponse>

    /**
     * Relays call signalling data through the server, one request per signal.
     */
    @POST("call/signal.php")
    suspend fun sendCallSignal(
        @Header("Authorization") token: String,
        @Body request: CallSignalRequest,
    ): Response<BaseResponse>

    // ── Conference ────────────────────────────────────────────────────────────

    @POST("conference/start.php")
    suspend fun startConference(
        @Header("Authorization") token: String,
        @Body request: StartConferenceRequest,
    ): Response<StartConferenceResponse>

    /**
     * Invites by ConferenceInviteRequest and returns only success and message.
     */
    @POST("conference/invite.php")
    suspend fun inviteToConference(
        @Header("Authorization") token: String,
        @Body request: ConferenceInviteRequest,
    ): Response<BaseResponse>

    /**
     * Join, leave, reject and status all send the same ConferenceIdRequest. Only join and status
     * return typed data.
     */
    @POST("conference/join.php")
    suspend fun joinConference(
        @Header("Authorization") token: String,
        @Body request: ConferenceIdRequest,
    ): Response<JoinConferenceResponse>

    /**
     * Shares ConferenceIdRequest with join; the reply is a bare BaseResponse.
     */
    @POST("conference/leave.php")
    suspend fun leaveConference(
        @Header("Authorization") token: String,
        @Body request: ConferenceIdRequest,
    ): Response<BaseResponse>

    /**
     * Same body as leaveConference, at a different path.
     */
    @POST("conference/reject.php")
    suspend fun rejectConference(
        @Header("Authorization") token: String,
        @Body request: ConferenceIdRequest,
    ): Response<BaseResponse>

    /**
     * Status is read with POST so that the ConferenceIdRequest can travel in the body.
     */
    @POST("conference/status.php")
    suspend fun getConferenceStatus(
        @Header("Authorization") token: String,
        @Body request: ConferenceIdRequest,
    ): Response<ConferenceStatusResponse>

    /**
     * The conference counterpart of sendCallSignal, with its own request type.
     */
    @POST("conference/signal.php")
    suspend fun sendConferenceSignal(
        @Header("Authorization") token: String,
        @Body request: ConferenceSignalRequest,
    ): Response<BaseResponse>

    // ── Messages ──────────────────────────────────────────────────────────────

    @POST("messages/send.php")
    suspend fun sendMessage(
        @Header("Authorization") token: String,
        @Body request: SendMessageRequest,
    ): Response<MessageResponse>

    /**
     * page defaults to 1. Kotlin fills in the default before Retrofit's proxy sees the call, so a
     * caller that omits page still sends page=1. Both values go out as URL-encoded query
     * parameters.
     */
    @GET("messages/history.php")
    suspend fun getMessages(
        @Header("Authorization") token: String,
        @Query("conversation_id") conversationId: String,
        @Query("page") page: Int = 1,
    ): Response<MessagesResponse>

    /**
     * Takes only the token, so the conversation list is scoped by the session token.
     */
    @GET("messages/conversations.php")
    suspend fun getConversations(
        @Header("Authorization") token: String,
    ): Response<ConversationsResponse>

    /**
     * Posts a TypingRequest; getTypingStatus reads the state back with a GET.
     */
    @POST("messages/typing.php")
    suspend fun sendTypingIndicator(
        @Header("Authorization") token: String,
        @Body request: TypingRequest,
    ): Response<BaseResponse>

    /**
     * Returns StartConversationResponse, unlike the many calls here that return a bare
     * BaseResponse.
     */
    @POST("messages/start_conversation.php")
    suspend fun startConversation(
        @Header("Authorization") token: String,
        @Body request: StartConversationRequest,
    ): Response<StartConversationResponse>

    /**
     * conversation_id is a named RequestBody part, so callers must wrap the id string in a
     * RequestBody rather than pass a String.
     */
    @Multipart
    @POST("messages/upload.php")
    suspend fun uploadMedia(
        @Header("Authorization") token: String,
        @Part file: MultipartBody.Part,
        @Part("conversation_id") conversationId: RequestBody,
    ): Response<UploadResponse>

    /**
     * Same path and parameters as uploadMedia, so the server receives identical requests from both
     * methods.
     */
    @Multipart
    @POST("messages/upload.php")
    suspend fun uploadFile(
        @Header("Authorization") token: String,
        @Part file: MultipartBody.Part,
        @Part("conversation_id") conversationId: RequestBody,
    ): Response<UploadResponse>

    @GET("messages/download.php")
    suspend fun downloadMedia(
        @Header("Authorization") token: String,
        @Query("file_id") fileId: String,
    ): Response<ResponseBody>

    /**
     * The url travels as a query parameter, so Retrofit percent-encodes characters such as & and ?
     * inside it.
     */
    @GET("messages/link_preview.php")
    suspend fun getLinkPreview(
        @Header("Authorization") token: String,
        @Query("url") url: String,
    ): Response<LinkPreviewResponse>

    /**
     * Returns MessageResponse, the same type that sendMessage returns.
     */
    @POST("messages/edit_message.php")
    suspend fun editMessage(
        @Header("Authorization") token: String,
        @Body request: EditMessageRequest,
    ): Response<MessageResponse>

    /**
     * Like markViewOnceSeen, it identifies the message only through untyped string keys.
     */
    @POST("messages/delete_message.php")
    suspend fun deleteMessage(
        @Header("Authorization") token: String,
        @Body request: Map<String, String>,
    ): Response<BaseResponse>

    /**
     * Sends an untyped string map; the reply confirms only success.
     */
    @POST("messages/view_once_seen.php")
    suspend fun markViewOnceSeen(
        @Header("Authorization") token: String,
        @Body request: Map<String, String>,
    ): Response<BaseResponse>

    /**
     * Polled per conversation through a URL-encoded conversation_id query parameter.
     */
    @GET("messages/typing_status.php")
    suspend fun getTypingStatus(
        @Header("Authorization") token: String,
        @Query("conversation_id") conversationId: String,
    ): Response<TypingStatusResponse>

    /**
     * The Any-valued map lets the body mix Boolean and string fields, and the reply has its own
     * DeleteConversationResponse type.
     */
    @POST("messages/delete_conversation.php")
    suspend fun deleteConversation(
        @Header("Authorization") token: String,
        @Body request: Map<String, @JvmSuppressWildcards Any>,
    ): Response<DeleteConversationResponse>

    /**
     * Shares the wildcard-free Any-valued map shape with deleteConversation.
     */
    @POST("messages/mute.php")
    suspend fun muteConversation(
        @Header("Authorization") token: String,
        @Body request: Map<String, @JvmSuppressWildcards Any>,
    ): Response<BaseResponse>

    /**
     * Uses a string-only body map, so numeric ids must be sent as strings.
     */
    @POST("messages/forward.php")
    suspend fun forwardMessage(
        @Header("Authorization") token: String,
        @Body body: Map<String, String>
    ): Response<BaseResponse>

    // Chấp nhận / Từ chối lời mời nhắn tin (Request tab)
    @POST("messages/accept_conversation.php")
    suspend fun acceptConversation(
        @Header("Authorization") token: String,
        @Body request: Map<String, String>,
    ): Response<BaseResponse>

    // ── Admin & Versioning ───────────────────────────────────────────────────
    @GET("app/version.php")
    suspend fun checkVersion(): Response<VersionResponse>

    /**
     * Admin endpoints take the same session token as every other call; no separate admin
     * credential is declared here.
     */
    @GET("admin/stats.php")
    suspend fun getAdminStats(@Header("Authorization") token: String): Response<AdminStatsResponse>

    /**
     * Returns AdminUsersResponse and takes the token only.
     */
    @GET("admin/users.php")
    suspend fun getAdminUsers(@Header("Authorization") token: String): Response<AdminUsersResponse>

    /**
     * Sends a string map; the reply reports only success and message.
     */
    @POST("admin/manage_user.php")
    suspend fun manageUser(
        @Header("Authorization") token: String,
        @Body request: Map<String, String>
    ): Response<BaseResponse>

    // ── Group Children Management ───────────────────────────────────────────
    @POST("groups/manage.php")
    suspend fun manageGroup(
        @Header("Authorization") token: String,
        @Body body: Map<String, @JvmSuppressWildcards Any>,
    ): Response<BaseResponse>
    /**
     * createGroup and manageGroup share the same wildcard-free Any-valued body map.
     */
    @POST("groups/create.php")
    suspend fun createGroup(
        @Header("Authorization") token: String,
        @Body body: Map<String, @JvmSuppressWildcards Any>,
    ): Response<BaseResponse>

    // ── Profile / Invite Code ─────────────────────────────────────────────────

    @GET("user/invite_code.php")
    suspend fun getInviteCode(
        @Header("Authorization") token: String,
    ): Response<InviteCodeResponse>

    /**
     * The search text is sent as the q query parameter and is percent-encoded by Retrofit.
     */
    @GET("user/search.php")
    suspend fun searchUsers(
        @Header("Authorization") token: String,
        @Query("q") query:  String,
    ): Response<SearchUsersResponse>

    /**
     * A bare GET; the answer comes back only through success and message.
     */
    @GET("auth/check_profile.php")
    suspend fun checkProfile(
        @Header("Authorization") token: String,
    ): Response<BaseResponse>
    /**
     * Posts profile setup fields as a string-only map.
     */
    @POST("auth/setup_profile.php")
    suspend fun setupProfile(
        @Header("Authorization") token: String,
        @Body body: Map<String, String>,
    ): Response<BaseResponse>
}
