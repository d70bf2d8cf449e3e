package com.lorraren.networkinterface;

import com.lorraren.pojo.*;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * The app's server calls. Every call posts to "api" the fields deviceid, appid, action (the verb the
 * server dispatches on), data (a JSON string), version and token, each method taking those its
 * callers send, in the order they send them. The multipart calls send the same names as parts, plus
 * the file and its extension. The answer is JSON with "_resultflag" ("1" for success) and
 * "messagedata".
 */
public interface RetrofitInterface {

    // "acceptprooffers"
    @FormUrlEncoded
    @POST("api")
    Call<MessageResponse> acceptAutoApprovalScheme(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "acceptrejctjoingroup", "addmemberingroup", "removememberfromgroup"
    @FormUrlEncoded
    @POST("api")
    Call<CardIdResponse> acceptRejectGroupRequest(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "acceptsharecardrequest", "rejectsharecardrequest"
    @FormUrlEncoded
    @POST("api")
    Call<ApiResponse> acceptRejectRequest(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "addcompanyofficedetails", "updatecompanyofficedetails"
    @Multipart
    @POST("api")
    Call<PojoCorporateCardData> addCompanyOfficeDetails(@Part("deviceid") RequestBody deviceId, @Part("appid") RequestBody appId, @Part("action") RequestBody action, @Part("data") RequestBody data, @Part("version") RequestBody version, @Part("token") RequestBody token, @Part("pictureext") RequestBody pictureExt, @Part MultipartBody.Part picture);

    // "addupdatedealsclaimcount"
    @FormUrlEncoded
    @POST("api")
    Call<ResultResponse> addUpdateCalimCount(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "checkcall"
    @FormUrlEncoded
    @POST("api")
    Call<ProfileResponse2> checkCallVerifyOtp(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("version") String version, @Field("action") String action, @Field("data") String data);

    // "checkemaildomain"
    @FormUrlEncoded
    @POST("api")
    Call<PublicResponse> checkEmailDomain(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "verifyemail"
    @FormUrlEncoded
    @POST("api")
    Call<MessageOnlyResponse> checkVerifyEmail(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "clearhistory"
    @FormUrlEncoded
    @POST("api")
    Call<MessageResponse> clearCallHistory(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "createcorporatecard"
    @FormUrlEncoded
    @POST("api")
    Call<CardDataResponse> createCorporateCard(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "creategroup"
    @FormUrlEncoded
    @POST("api")
    Call<GroupResponse> createGroup(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "creategroup"
    @Multipart
    @POST("api")
    Call<GroupResponse> createGroupPic(@Part("deviceid") RequestBody deviceId, @Part("appid") RequestBody appId, @Part("action") RequestBody action, @Part("data") RequestBody data, @Part("version") RequestBody version, @Part("token") RequestBody token, @Part MultipartBody.Part picture);

    // "deleteaccount"
    @FormUrlEncoded
    @POST("api")
    Call<ResultMessageResponse> deleteAccount(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "deletealldisplaynotification"
    @FormUrlEncoded
    @POST("api")
    Call<AckResponse> deleteAllDisplayNotification(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "deletedisplaynotification"
    @FormUrlEncoded
    @POST("api")
    Call<AckResponse> deleteDisplayNotification(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "deletenativecard"
    @FormUrlEncoded
    @POST("api")
    Call<MessageOnlyResponse> deleteNative(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "deletecard"
    @FormUrlEncoded
    @POST("api")
    Call<StatusMessageResponse> deletePersonalBizCard(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "deletenativecontactbackup", "setasviewnotification"
    @FormUrlEncoded
    @POST("api")
    Call<MessageDataResponse> deletePhonebookBackup(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "getalloffers"
    @FormUrlEncoded
    @POST("api")
    Call<WrappedResponse> getAllOffers(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "getbackgroundmaster"
    @FormUrlEncoded
    @POST("api")
    Call<BackgroundsResponse> getBackgroundMaster(@Field("deviceid") String deviceId, @Field("action") String action, @Field("data") String data, @Field("appid") String appId, @Field("token") String token, @Field("version") String version);

    // "getcallhistory"
    @FormUrlEncoded
    @POST("api")
    Call<CallHistoryResponse> getCallHistory(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "getlatestcards"
    @FormUrlEncoded
    @POST("api")
    Call<CardListResponse3> getCardByLmd(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("token") String token, @Field("version") String version);

    // "getcommonfriends"
    @FormUrlEncoded
    @POST("api")
    Call<FriendsResponse2> getCommonFriends(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "getmutualfriendsbynumbers"
    @FormUrlEncoded
    @POST("api")
    Call<ContactResponse2> getCommonFriendsByNumber(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "getmutualfriendscount", "getmutualfriendscountbyids"
    @FormUrlEncoded
    @POST("api")
    Call<ParentCardResponse> getCommonFriendsCount(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "getconfigurations"
    @FormUrlEncoded
    @POST("api")
    Call<PojoConfigurations> getConfigurations(@Field("deviceid") String deviceId, @Field("action") String action, @Field("data") String data, @Field("version") String version);

    // "getcorporatecardtemplatedatabycompanyid"
    @FormUrlEncoded
    @POST("api")
    Call<PojoCorporateCardData> getCorporateCardData(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "getcorporatecardsbyofficesorcompanies"
    @FormUrlEncoded
    @POST("api")
    Call<CardListResponse2> getCorporateCardsByOfficeID(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "getmysharksgroupwise"
    @FormUrlEncoded
    @POST("api")
    Call<GroupPointsResponse> getFunctionGroup(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "getgroupcontactlistbygroupid"
    @FormUrlEncoded
    @POST("api")
    Call<GroupListResponse> getGroupMembersPaging(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "getjunkdetail"
    @FormUrlEncoded
    @POST("api")
    Call<ReminderResponse> getJunkActivityMessage(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "getmycontactcarddetails"
    @FormUrlEncoded
    @POST("api")
    Call<NestedCardsResponse> getLatestCardView(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("token") String token, @Field("version") String version);

    // "getmessages"
    @FormUrlEncoded
    @POST("api")
    Call<ContactResponse> getMessages(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "getallcorporatecards"
    @FormUrlEncoded
    @POST("api")
    Call<PojoCorporateGroupData> getMyCorporateGroupData(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "getmyfollowers"
    @FormUrlEncoded
    @POST("api")
    Call<CardsListingResponse> getMyFollowers(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "getmygroupdetails"
    @FormUrlEncoded
    @POST("api")
    Call<GroupInfoResponse> getMyGroupData(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "getgroupjoinrequest"
    @FormUrlEncoded
    @POST("api")
    Call<MembersResponse> getMyGroupJoinRequest(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "getmynetworkcount"
    @FormUrlEncoded
    @POST("api")
    Call<LevelResponse> getMyNetworkCount(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "getmyoffers"
    @FormUrlEncoded
    @POST("api")
    Call<OfferDetailsResponse> getMyOffer(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "getmyreferrals"
    @FormUrlEncoded
    @POST("api")
    Call<CardsEnvelopeResponse> getMyReferrals(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "getmyreferralslistsearch"
    @FormUrlEncoded
    @POST("api")
    Call<CardsEnvelopeResponse> getMyReferralsSearch(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "getnativecontactbackup"
    @FormUrlEncoded
    @POST("api")
    Call<VcfResponse> getNativeContactBackup(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "getnativecontactbackuplist"
    @FormUrlEncoded
    @POST("api")
    Call<BackupResponse> getNativeContactBackupList(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "getnewoffers"
    @FormUrlEncoded
    @POST("api")
    Call<OffersResponse> getNewOffers(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "getofferdetailshtml"
    @FormUrlEncoded
    @POST("api")
    Call<OfferDetailResponse> getOfferDetails(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "getofferlist"
    @FormUrlEncoded
    @POST("api")
    Call<OffersResponse2> getOffersList(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "getpeopleyoumayknownew"
    @FormUrlEncoded
    @POST("api")
    Call<PeopleResponse> getPeopleYouMayKnow(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "singletimecall"
    @FormUrlEncoded
    @POST("api")
    Call<TitleDescriptionResponse> getPermissionMessage(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "getremainingfriendrequestcount"
    @FormUrlEncoded
    @POST("api")
    Call<RemainingResponse> getRemainingFriendRequestCount(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "getmyrewardpointhistory"
    @FormUrlEncoded
    @POST("api")
    Call<RewardsResponse> getRewardPointHistory(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "getsuggestsharkidspecial"
    @FormUrlEncoded
    @POST("api")
    Call<SuggestedAmountResponse> getSpecialLorraRen(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "getsystemnotificationbylmd"
    @FormUrlEncoded
    @POST("api")
    Call<NotificationResponse> getSystemNotification(@Field("deviceid") String deviceId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token, @Field("appid") String appId);

    // "getreferralcount"
    @FormUrlEncoded
    @POST("api")
    Call<CountResponse> getTotalReferredCount(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "nativecardsync"
    @FormUrlEncoded
    @POST("api")
    Call<CardListResponse5> nativeCardSync(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "nativecardsyncwithzip"
    @Multipart
    @POST("api")
    Call<WhatsAppResponse> nativeContactSyncFile(@Part("deviceid") RequestBody deviceId, @Part("appid") RequestBody appId, @Part("action") RequestBody action, @Part("data") RequestBody data, @Part("version") RequestBody version, @Part("token") RequestBody token, @Part MultipartBody.Part file);

    // "peopleyoumayknowignore"
    @FormUrlEncoded
    @POST("api")
    Call<MessageOnlyResponse> peopleYouMayKnowIgnore(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "getallcarddetailsbyparentcardid", "getcarddetailsbycardid", "getcarddetailsbyparentcardid", "getemployee", "searchemployee"
    @FormUrlEncoded
    @POST("api")
    Call<MessageCardsResponse> postAppData(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "uploadportfoliodata"
    @Multipart
    @POST("api")
    Call<AuthResponse> postBizPortFolio(@Part("deviceid") RequestBody deviceId, @Part("appid") RequestBody appId, @Part("action") RequestBody action, @Part("data") RequestBody data, @Part("version") RequestBody version, @Part("token") RequestBody token, @Part MultipartBody.Part picture);

    // "checkuniqueid"
    @FormUrlEncoded
    @POST("api")
    Call<LorraRenAvailabilityResponse> postClaim(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "getcompanies"
    @FormUrlEncoded
    @POST("api")
    Call<CompanyListResponse> postCompanies(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "setdeviceinformation"
    @FormUrlEncoded
    @POST("api")
    Call<PhoneNumbersResponse> postDeviceInfo(@Field("deviceid") String deviceId, @Field("action") String action, @Field("data") String data);

    // "getcarddetailsbyparentcardid"
    @FormUrlEncoded
    @POST("api")
    Call<CardsPageResponse> postGetCardsBySharkids(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "getoffices"
    @FormUrlEncoded
    @POST("api")
    Call<OfficeResponse> postOffices(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "addpersonalbizcard"
    @FormUrlEncoded
    @POST("api")
    Call<CardListResponse5> postPersonal(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "addpersonalbizcard"
    @Multipart
    @POST("api")
    Call<CardListResponse5> postPersonalBizOnlyBack(@Part("deviceid") RequestBody deviceId, @Part("appid") RequestBody appId, @Part("action") RequestBody action, @Part("data") RequestBody data, @Part("version") RequestBody version, @Part("token") RequestBody token, @Part("backgroundext") RequestBody backgroundExt, @Part MultipartBody.Part background);

    // "addpersonalbizcard"
    @FormUrlEncoded
    @POST("api")
    Call<CardListResponse5> postPersonalBizOnlyDefaultBack(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token, @Field("backgroundext") String backgroundExt, @Field("backgroundurl") String backgroundUrl);

    // "addpersonalbizcard"
    @Multipart
    @POST("api")
    Call<CardListResponse5> postPersonalBizPic(@Part("deviceid") RequestBody deviceId, @Part("appid") RequestBody appId, @Part("action") RequestBody action, @Part("data") RequestBody data, @Part("version") RequestBody version, @Part("token") RequestBody token, @Part("pictureext") RequestBody pictureExt, @Part MultipartBody.Part picture);

    // "addpersonalbizcard"
    @Multipart
    @POST("api")
    Call<CardListResponse5> postPersonalBizPicWithBack(@Part("deviceid") RequestBody deviceId, @Part("appid") RequestBody appId, @Part("action") RequestBody action, @Part("data") RequestBody data, @Part("version") RequestBody version, @Part("token") RequestBody token, @Part("pictureext") RequestBody pictureExt, @Part("backgroundext") RequestBody backgroundExt, @Part MultipartBody.Part picture, @Part MultipartBody.Part background);

    // "addpersonalbizcard"
    @Multipart
    @POST("api")
    Call<CardListResponse5> postPersonalBizPicWithDefaultBack(@Part("deviceid") RequestBody deviceId, @Part("appid") RequestBody appId, @Part("action") RequestBody action, @Part("data") RequestBody data, @Part("version") RequestBody version, @Part("token") RequestBody token, @Part("pictureext") RequestBody pictureExt, @Part("backgroundext") RequestBody backgroundExt, @Part MultipartBody.Part picture, @Part("backgroundurl") RequestBody backgroundUrl);

    // "addpersonalcardwithsharko"
    @FormUrlEncoded
    @POST("api")
    Call<ContactCardsResponse> postPersonalFirst(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "setotp", "setotpforsecondarynumber"
    @FormUrlEncoded
    @POST("api")
    Call<OtpIdResponse> postResend(@Field("deviceid") String deviceId, @Field("action") String action, @Field("data") String data, @Field("version") String version);

    // "newcontactsynclist"
    @FormUrlEncoded
    @POST("api")
    Call<CardsResponse2> postSyncContactsDisplay(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "uploadprofilepicture"
    @Multipart
    @POST("api")
    Call<PictureResponse> postUserImage(@Part("deviceid") RequestBody deviceId, @Part("appid") RequestBody appId, @Part("action") RequestBody action, @Part("data") RequestBody data, @Part("version") RequestBody version, @Part("token") RequestBody token, @Part("pictureext") RequestBody pictureExt, @Part MultipartBody.Part file);

    // "verifyotp"
    @FormUrlEncoded
    @POST("api")
    Call<ProfileResponse2> postVerify(@Field("deviceid") String deviceId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "whohasmynumber"
    @FormUrlEncoded
    @POST("api")
    Call<com.lorraren.whohasmycard.CardListResponse> postWhoHasMyNumber(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "promocodescan"
    @FormUrlEncoded
    @POST("api")
    Call<SimpleMessageResponse> promoCodeScan(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "recoveryaccount"
    @FormUrlEncoded
    @POST("api")
    Call<OtpResponse3> recoveryAccount(@Field("deviceid") String deviceId, @Field("action") String action, @Field("data") String data, @Field("version") String version);

    // "verifyotp"
    @FormUrlEncoded
    @POST("api")
    Call<TokenResponse> recoveryVerifyOTP(@Field("deviceid") String deviceId, @Field("action") String action, @Field("data") String data, @Field("version") String version);

    // "claimpromotionoffer"
    @FormUrlEncoded
    @POST("api")
    Call<MessageResponse> redeemOffer(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "removeportfoliodata"
    @FormUrlEncoded
    @POST("api")
    Call<Object> removeBizPortFolio(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "deletecorporatecard", "makexemployee"
    @FormUrlEncoded
    @POST("api")
    Call<CardResponse> removeMemberFromCorporateGroup(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "removeprofilepic"
    @FormUrlEncoded
    @POST("api")
    Call<MessageOnlyResponse2> removePhotoApi(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("token") String token);

    // "requesttoenrollproscheme"
    @FormUrlEncoded
    @POST("api")
    Call<MessageResponse> requestToEnrollProScheme(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "requesttojoingroup"
    @FormUrlEncoded
    @POST("api")
    Call<MessageResponse3> requestToJoinGroup(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "savecardinmycontact"
    @FormUrlEncoded
    @POST("api")
    Call<MessageResponse2> saveCard(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "searchsharkid"
    @FormUrlEncoded
    @POST("api")
    Call<CardDataResponse> searchSharkId(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "sendcorporatecardjoinmembernotification"
    @FormUrlEncoded
    @POST("api")
    Call<MessageDataOnlyResponse> sendCorporateCardJoinMemberNotification(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "verifycorporateemail"
    @FormUrlEncoded
    @POST("api")
    Call<OtpResponse> sendEmailOTP(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "sendinvitation"
    @FormUrlEncoded
    @POST("api")
    Call<WhatsAppResponse> sendInvitation(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "usedfeature"
    @FormUrlEncoded
    @POST("api")
    Call<Object> sendUsedFrature(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "setasdefaultcard"
    @FormUrlEncoded
    @POST("api")
    Call<SimpleMessageResponse2> setAsDefaultCard(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "blockcard", "unblockcard"
    @FormUrlEncoded
    @POST("api")
    Call<MessageResponse3> setBlock(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "setbluetoothidentity"
    @FormUrlEncoded
    @POST("api")
    Call<DevicesResponse> setBluetoothId(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "setdisplaynotification"
    @FormUrlEncoded
    @POST("api")
    Call<AckResponse> setDisplayNotification(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "setfollowing"
    @FormUrlEncoded
    @POST("api")
    Call<ResultWithError> setFavFollow(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "setlocation"
    @FormUrlEncoded
    @POST("api")
    Call<EmptyResponse> setGPS(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "lastactiveon"
    @FormUrlEncoded
    @POST("api")
    Call<Object> setLastActiveOn(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("token") String token, @Field("version") String version);

    // "setsharkid"
    @FormUrlEncoded
    @POST("api")
    Call<MessageStatusResponse> setLorraren(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "setmobilesetting"
    @FormUrlEncoded
    @POST("api")
    Call<ResultFlagHolder> setMobileSetting(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "setmultiplecardcontacttags"
    @FormUrlEncoded
    @POST("api")
    Call<Object> setMultipleCardContactTags(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "setotpforsecondarynumber"
    @FormUrlEncoded
    @POST("api")
    Call<OtpIdResponse> setOtpSecondaryNumber(@Field("deviceid") String deviceId, @Field("action") String action, @Field("data") String data, @Field("appid") String appId, @Field("token") String token, @Field("version") String version);

    // "setunsetnativefavourite"
    @FormUrlEncoded
    @POST("api")
    Call<MessageOnlyResponse> setUnsetNativeFavourite(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "multisharecard", "sharecardthroughsharkid"
    @FormUrlEncoded
    @POST("api")
    Call<StatusMessageResponse3> shareCard(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "setsystemnotificationreceived"
    @FormUrlEncoded
    @POST("api")
    Call<ResultFlagOnly> syncNotificationOperation(@Field("deviceid") String deviceId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token, @Field("appid") String appId);

    // "unsetfollowingallcards"
    @FormUrlEncoded
    @POST("api")
    Call<MessageOnlyResponse3> unfollowAllCard(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "unsetfavouritetoallcards"
    @FormUrlEncoded
    @POST("api")
    Call<MessageDataHolder> unsetAllFavouriteCard(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "undosharecardrequest"
    @FormUrlEncoded
    @POST("api")
    Call<StatusMessageResponse3> unshareCard(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "updatecompanyofficedetails"
    @FormUrlEncoded
    @POST("api")
    Call<PojoCorporateCardData> updateCompanyOfficeDetails(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "updatecorporatecard"
    @FormUrlEncoded
    @POST("api")
    Call<CardDataResponse> updateCorporateCard(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "updatepersonalbizcard"
    @FormUrlEncoded
    @POST("api")
    Call<CardListMessageResponse> updatePersonalBiz(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "updatepersonalbizcard"
    @Multipart
    @POST("api")
    Call<CardListMessageResponse> updatePersonalBizOnlyBack(@Part("deviceid") RequestBody deviceId, @Part("appid") RequestBody appId, @Part("action") RequestBody action, @Part("data") RequestBody data, @Part("version") RequestBody version, @Part("token") RequestBody token, @Part("backgroundext") RequestBody backgroundExt, @Part MultipartBody.Part background);

    // "updatepersonalbizcard"
    @FormUrlEncoded
    @POST("api")
    Call<CardListMessageResponse> updatePersonalBizOnlyDefaultBackground(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token, @Field("backgroundext") String backgroundExt, @Field("backgroundurl") String backgroundUrl);

    // "updatepersonalbizcard"
    @Multipart
    @POST("api")
    Call<CardListMessageResponse> updatePersonalBizPic(@Part("deviceid") RequestBody deviceId, @Part("appid") RequestBody appId, @Part("action") RequestBody action, @Part("data") RequestBody data, @Part("version") RequestBody version, @Part("token") RequestBody token, @Part("pictureext") RequestBody pictureExt, @Part MultipartBody.Part picture);

    // "updatepersonalbizcard"
    @Multipart
    @POST("api")
    Call<CardListMessageResponse> updatePersonalBizPicWithBackground(@Part("deviceid") RequestBody deviceId, @Part("appid") RequestBody appId, @Part("action") RequestBody action, @Part("data") RequestBody data, @Part("version") RequestBody version, @Part("token") RequestBody token, @Part("pictureext") RequestBody pictureExt, @Part("backgroundext") RequestBody backgroundExt, @Part MultipartBody.Part picture, @Part MultipartBody.Part background);

    // "updatepersonalbizcard"
    @Multipart
    @POST("api")
    Call<CardListMessageResponse> updatePersonalBizPicWithDefaultBackground(@Part("deviceid") RequestBody deviceId, @Part("appid") RequestBody appId, @Part("action") RequestBody action, @Part("data") RequestBody data, @Part("version") RequestBody version, @Part("token") RequestBody token, @Part("pictureext") RequestBody pictureExt, @Part("backgroundext") RequestBody backgroundExt, @Part MultipartBody.Part picture, @Part("backgroundurl") RequestBody backgroundUrl);

    // "validatename"
    @FormUrlEncoded
    @POST("api")
    Call<StatusResponse2> validateNames(@Field("deviceid") String deviceId, @Field("action") String action, @Field("data") String data, @Field("version") String version);

    // "verifyotp"
    @FormUrlEncoded
    @POST("api")
    Call<CorporateCardResponse> verifyEmailOTP(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // ---- calls made by AppUtils ----

    // "setcardcontacttags"
    @FormUrlEncoded
    @POST("api")
    Call<TagsResponse2> setCardContactTags(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "getaddressbypincode"
    @FormUrlEncoded
    @POST("api")
    Call<AddressResponse> getAddressByPincode(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "getcarddetailsbyparentcardids"
    @FormUrlEncoded
    @POST("api")
    Call<CardsResponse> getCardsByParentCardIds(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "getstaticvalues"
    @FormUrlEncoded
    @POST("api")
    Call<TagsResponse> getStaticValues(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "getstaticvalues"
    @FormUrlEncoded
    @POST("api")
    Call<TagsWrapper> getTags(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "getallcardtags"
    @FormUrlEncoded
    @POST("api")
    Call<CardTagsResponse> getAllCardTags(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // "setcallhistory"
    @FormUrlEncoded
    @POST("api")
    Call<SyncResponse2> setCallHistory(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);

    // ---- part: mycards ----
    // "savenativecontactbackup"
    @FormUrlEncoded
    @POST("api")
    Call<MessageDataResponse> postPhonebookBackup(@Field("deviceid") String deviceId, @Field("appid") String appId, @Field("action") String action, @Field("data") String data, @Field("version") String version, @Field("token") String token);
}
