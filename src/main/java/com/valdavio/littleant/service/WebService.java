/*
 * Wraps the school server's HTTP API behind one shared instance. Its Volley queue has no cache and
 * sends requests through UrlNetwork over HttpURLConnection. Every public method maps its arguments
 * to form fields and hands them to call. call builds a POST request, lets the caller's
 * ObjectRequest parse the UTF-8 body, and routes success or failure back to that callback.
 * getInsance keeps one instance per application context and stops the old queue when the context
 * changes. Methods that take a Pagination turn it into pageNo and pageSize fields.
 */
package com.valdavio.littleant.service;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NoCache;
import com.valdavio.littleant.App;
import com.valdavio.littleant.modle.ClassGroup;
import com.valdavio.littleant.modle.ClazzPushSubject;
import com.valdavio.littleant.modle.Course;
import com.valdavio.littleant.modle.DisconnectedVclass;
import com.valdavio.littleant.modle.ElCourse;
import com.valdavio.littleant.modle.ElVideo;
import com.valdavio.littleant.modle.GiftGiven;
import com.valdavio.littleant.modle.KnowledgePoint;
import com.valdavio.littleant.modle.LittleVideoInfo;
import com.valdavio.littleant.modle.LittleVideoUser;
import com.valdavio.littleant.modle.LiveCover;
import com.valdavio.littleant.modle.LoginUser;
import com.valdavio.littleant.modle.Material;
import com.valdavio.littleant.modle.Notes;
import com.valdavio.littleant.modle.OfficeHandleFile;
import com.valdavio.littleant.modle.PBClazz;
import com.valdavio.littleant.modle.PPTOpenInfo;
import com.valdavio.littleant.modle.PageBadge;
import com.valdavio.littleant.modle.PushSubject;
import com.valdavio.littleant.modle.RecentSubjects;
import com.valdavio.littleant.modle.Structure;
import com.valdavio.littleant.modle.Student;
import com.valdavio.littleant.modle.SubjectAnswer;
import com.valdavio.littleant.modle.TeachPlans;
import com.valdavio.littleant.modle.TeachSchedule;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.modle.VirtualClass;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.utils.Pagination;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The school server's API. Each method posts its form parameters to
 * App.PHONE_SERVICE_ROOT + "/" + path, and hands the parsed reply to the callback on the main
 * thread (onRequestStart first).
 */
public class WebService {

    /**
     * Replaced by getInsance whenever another context is resolved; all access goes through that
     * synchronized method.
     */
    private static WebService sInstance;
    private final Context mContext;
    private final RequestQueue mQueue;

    private WebService(Context context) {
        mContext = context;
        // NoCache stores nothing, and each request also sets shouldCache false, so every call
        // reaches the server.
        mQueue = new RequestQueue(new NoCache(), new UrlNetwork());
        // Starts the dispatcher threads. Volley's default delivery posts responses through a
        // main-looper handler.
        mQueue.start();
    }

    /**
     * Volley's own network classes need the Apache HTTP classes that current Android no longer
     * has; this one sends the request over HttpURLConnection.
     */
    private static class UrlNetwork implements Network {
        /**
         * Runs on a Volley network thread and blocks until the whole reply is read. Both the
         * connect and the read timeout come from the request, which is 15000 ms for requests built
         * by call.
         */
        @Override
        public NetworkResponse performRequest(Request<?> request) throws VolleyError {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(request.getUrl()).openConnection();
                c.setConnectTimeout(request.getTimeoutMs());
                c.setReadTimeout(request.getTimeoutMs());
                // Only POST and GET are told apart; any other method is sent as GET.
                c.setRequestMethod(request.getMethod() == Request.Method.POST ? "POST" : "GET");
                for (Map.Entry<String, String> h : request.getHeaders().entrySet()) {
                    c.setRequestProperty(h.getKey(), h.getValue());
                }
                byte[] body = request.getBody();
                // Content-Type is set after the request headers, so it overrides any Content-Type
                // given there. For call's requests the body is the form that Volley encodes from
                // getParams.
                if (body != null) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", request.getBodyContentType());
                    OutputStream out = c.getOutputStream();
                    out.write(body);
                    out.close();
                }
                int code = c.getResponseCode();
                // A status of 400 or above is read from the error stream. That stream can be null,
                // and the loop then leaves the body empty.
                InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; in != null && (n = in.read(buf)) > 0; ) {
                    data.write(buf, 0, n);
                }
                Map<String, String> headers = new HashMap<String, String>();
                for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
                    // The status line comes back under a null key and is skipped; for a repeated
                    // header only the first value is kept.
                    if (h.getKey() != null && !h.getValue().isEmpty()) {
                        headers.put(h.getKey(), h.getValue().get(0));
                    }
                }
                c.disconnect();
                NetworkResponse response = new NetworkResponse(code, data.toByteArray(), headers, false);
                // Any status outside 200 to 299, for example 404 or 500, becomes a VolleyError
                // that carries the code in its message, and the callback gets onErrorResponse.
                if (code < 200 || code > 299) {
                    throw new VolleyError("服务器错误(" + code + ")");
                }
                return response;
            } catch (IOException e) {
                // Connection, timeout and read failures all surface as a single VolleyError with
                // the IOException as its cause.
                throw new VolleyError("网络连接失败", e);
            } finally {
                // Runs on every path, including the ones that throw.
                if (c != null) {
                    c.disconnect();
                }
            }
        }
    }

    /** The service of the running application (made again when the application is another one). */
    public static synchronized WebService getInsance(Context context) {
        // The application context is preferred so the long-lived instance does not keep an
        // activity. If that is null, the passed context is used, and with no context at all
        // App.getContext().
        Context c = context != null ? context.getApplicationContext() : null;
        if (c == null) {
            c = context != null ? context : App.getContext();
        }
        // A new instance is built on first use or when the resolved context differs from the held
        // one. The old queue is stopped first so it dispatches no more requests.
        if (sInstance == null || (c != null && c != sInstance.mContext)) {
            if (sInstance != null) {
                sInstance.mQueue.stop();
            }
            sInstance = new WebService(c);
        }
        return sInstance;
    }

    /**
     * Params are read as key, value pairs. For example, call(r, "user/login", "account", "a",
     * "password", null) sends only account=a, because null values are dropped; a trailing key with
     * no value is ignored.
     */
    private <R extends QXResponse<?>> void call(final ObjectRequest<?, R> callback, String path, String... params) {
        final Map<String, String> form = new HashMap<String, String>();
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] != null) {
                form.put(params[i], params[i + 1]);
            }
        }
        // The body is the form map, which Volley encodes as a URL-encoded form through getParams.
        Request<R> request = new Request<R>(Request.Method.POST, App.PHONE_SERVICE_ROOT + "/" + path,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onErrorResponse(error);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                return form;
            }

            @Override
            protected Response<R> parseNetworkResponse(NetworkResponse response) {
                try {
                    // Parsing runs on the network thread. A VolleyError thrown by parse becomes an
                    // error response, so onErrorResponse is called instead of onResponse. The null
                    // cache entry matches the disabled cache.
                    return Response.success(callback.parse(new String(response.data, "UTF-8")), null);
                } catch (VolleyError e) {
                    return Response.error(e);
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new VolleyError(e));
                }
            }

            @Override
            protected void deliverResponse(R response) {
                callback.onResponse(response);
            }
        };
        request.setShouldCache(false);
        // A 15000 ms timeout with zero retries, so each call is sent once and fails after 15 s
        // with no reply.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
        // Called on the caller's thread before the request is queued, so it precedes either
        // delivered callback whatever thread the caller is on.
        callback.onRequestStart();
        mQueue.add(request);
    }

    /**
     * A null Pagination asks for page 1; otherwise its page number is sent as text.
     */
    private static String pageNo(Pagination p) {
        return p == null ? "1" : "" + p.getPageNo();
    }

    /**
     * A page size of 20 is used when no Pagination is given.
     */
    private static String pageSize(Pagination p) {
        return p == null ? "20" : "" + p.getPageSize();
    }

    // ---- accounts

    public void login(ObjectRequest<LoginUser, QXResponse<LoginUser>> r, String account, String password) {
        // A null account or password drops that field from the form rather than sending it empty.
        call(r, "user/login", "account", account, "password", password);
    }

    public void loginCode(ObjectRequest<LoginUser, QXResponse<LoginUser>> r, String phone, String code) {
        call(r, "user/loginCode", "phone", phone, "code", code);
    }

    public void getCode(ObjectRequest<Boolean, QXResponse<Boolean>> r, String phone) {
        // Only the phone field is sent; the reply is parsed as a Boolean.
        call(r, "user/getCode", "phone", phone);
    }

    public void LittleAntLogin(ObjectRequest<LittleVideoUser, QXResponse<LittleVideoUser>> r, String account, String password) {
        call(r, "user/littleAntLogin", "account", account, "password", password);
    }

    public void getGongZhongHaoUsers(ObjectRequest<Users, QXResponse<List<Users>>> r, String userId) {
        call(r, "user/getGongZhongHaoUsers", "userId", userId);
    }

    public void getStructureById(ObjectRequest<Structure, QXResponse<Structure>> r, String userId, String structureId) {
        call(r, "user/getStructureById", "userId", userId, "structureId", structureId);
    }

    public void getPageBadges(ObjectRequest<PageBadge, QXResponse<List<PageBadge>>> r, String userId) {
        call(r, "user/getPageBadges", "userId", userId);
    }

    public void getUserCustomizeSectionIds(ObjectRequest<String, QXResponse<List<String>>> r, String userId) {
        call(r, "user/getUserCustomizeSectionIds", "userId", userId);
    }

    public void addUserCustomizeSectionId(ObjectRequest<Boolean, QXResponse<Boolean>> r, String userId, String sectionIds) {
        // sectionIds is one string sent unchanged; the caller and the server own its format.
        call(r, "user/addUserCustomizeSectionId", "userId", userId, "sectionIds", sectionIds);
    }

    public void removeUserCustomizeSectionId(ObjectRequest<Boolean, QXResponse<Boolean>> r, String userId, String sectionIds) {
        call(r, "user/removeUserCustomizeSectionId", "userId", userId, "sectionIds", sectionIds);
    }

    public void getLiveCover(ObjectRequest<LiveCover, QXResponse<LiveCover>> r, String userId) {
        call(r, "user/getLiveCover", "userId", userId);
    }

    public void useLiveCover(ObjectRequest<Boolean, QXResponse<Boolean>> r, String userId, String cover) {
        call(r, "user/useLiveCover", "userId", userId, "cover", cover);
    }

    public void getNotesByUser(ObjectRequest<Notes, QXResponse<List<Notes>>> r, String userId, String pageNo) {
        // Unlike the Pagination methods, the page number is passed as a string and no pageSize is
        // sent.
        call(r, "user/getNotesByUser", "userId", userId, "pageNo", pageNo);
    }

    // ---- teaching schedules, subjects, plans, materials

    public void getTeachScheduleByIdent(ObjectRequest<String, QXResponse<List<String>>> r, String ident) {
        call(r, "schedule/getTeachScheduleByIdent", "ident", ident);
    }

    public void getTeachScheduls(ObjectRequest<TeachSchedule, QXResponse<List<TeachSchedule>>> r, String userId, String pageNo) {
        call(r, "schedule/getTeachScheduls", "userId", userId, "pageNo", pageNo);
    }

    public void addTeachSchedule(ObjectRequest<TeachSchedule, QXResponse<TeachSchedule>> r, String ident, String title) {
        call(r, "schedule/addTeachSchedule", "ident", ident, "title", title);
    }

    public void getOrCreateTeachSchedule(ObjectRequest<TeachSchedule, QXResponse<TeachSchedule>> r, String userId, String title) {
        // The userId argument is sent under the field name ident, the same field addTeachSchedule
        // uses.
        call(r, "schedule/getOrCreateTeachSchedule", "ident", userId, "title", title);
    }

    public void deleteTeachSchedules(ObjectRequest<Boolean, QXResponse<Boolean>> r, String ident, String scheduleIds) {
        // The ids field carries scheduleIds as a single string.
        call(r, "schedule/deleteTeachSchedules", "ident", ident, "ids", scheduleIds);
    }

    public void getAddedSubjects(ObjectRequest<PushSubject, QXResponse<List<PushSubject>>> r, String userId, String scheduleId, Pagination p) {
        call(r, "subject/getAddedSubjects", "userId", userId, "scheduleId", scheduleId, "pageNo", pageNo(p), "pageSize", pageSize(p));
    }

    public void getUserSubjectsByKnowledgePoint(ObjectRequest<PushSubject, QXResponse<List<PushSubject>>> r, String userId, String pointId, String isOwner, Pagination p) {
        // isOwner may be null; then only userId, pointId and the two page fields are sent.
        call(r, "subject/getUserSubjectsByKnowledgePoint", "userId", userId, "pointId", pointId, "isOwner", isOwner, "pageNo", pageNo(p), "pageSize", pageSize(p));
    }

    public void deleteScheduleSubjects(ObjectRequest<Boolean, QXResponse<Boolean>> r, String ident, String scheduleId, String subjectIds) {
        call(r, "subject/deleteScheduleSubjects", "ident", ident, "scheduleId", scheduleId, "ids", subjectIds);
    }

    public void delMySubjects(ObjectRequest<Boolean, QXResponse<Boolean>> r, String userId, String subjectIds) {
        call(r, "subject/delMySubjects", "userId", userId, "ids", subjectIds);
    }

    public void copySubjects(ObjectRequest<Boolean, QXResponse<Boolean>> r, String scheduleId, String subjectIds) {
        call(r, "subject/copySubjects", "scheduleId", scheduleId, "ids", subjectIds);
    }

    public void getOtherTeacherSubjects(ObjectRequest<PushSubject, QXResponse<List<PushSubject>>> r, String ident, String teacherId, String dateTime, Pagination p) {
        call(r, "subject/getOtherTeacherSubjects", "ident", ident, "teacherId", teacherId, "dateTime", dateTime, "pageNo", pageNo(p), "pageSize", pageSize(p));
    }

    public void getRecentSubjectsList(ObjectRequest<RecentSubjects, QXResponse<List<RecentSubjects>>> r, String ident, String type, Pagination p) {
        call(r, "subject/getRecentSubjectsList", "ident", ident, "type", type, "pageNo", pageNo(p), "pageSize", pageSize(p));
    }

    public void getStudentSubjectKnowLedgePointByTeacherId(ObjectRequest<KnowledgePoint, QXResponse<List<KnowledgePoint>>> r, String teacherId) {
        call(r, "subject/getStudentSubjectKnowLedgePointByTeacherId", "teacherId", teacherId);
    }

    public void getClassPushSubject(ObjectRequest<ClazzPushSubject, QXResponse<List<ClazzPushSubject>>> r, String pointId, String clazzId) {
        call(r, "subject/getClassPushSubject", "pointId", pointId, "clazzId", clazzId);
    }

    public void getTeachPlans(ObjectRequest<TeachPlans, QXResponse<List<TeachPlans>>> r, String userId, String scheduleId, Pagination p) {
        call(r, "plan/getTeachPlans", "userId", userId, "scheduleId", scheduleId, "pageNo", pageNo(p), "pageSize", pageSize(p));
    }

    public void getTeachPlansByDate(ObjectRequest<TeachPlans, QXResponse<List<TeachPlans>>> r, String teacherId, String dateTime, Pagination p) {
        call(r, "plan/getTeachPlansByDate", "teacherId", teacherId, "dateTime", dateTime, "pageNo", pageNo(p), "pageSize", pageSize(p));
    }

    public void getOtherTeacherTeachPlans(ObjectRequest<TeachPlans, QXResponse<List<TeachPlans>>> r, String ident, String teacherId, String dateTime, Pagination p) {
        // Posts to the same path as getTeachPlansByDate and adds an ident field before teacherId.
        call(r, "plan/getTeachPlansByDate", "ident", ident, "teacherId", teacherId, "dateTime", dateTime, "pageNo", pageNo(p), "pageSize", pageSize(p));
    }

    public void copyTeachPlans(ObjectRequest<Boolean, QXResponse<Boolean>> r, String scheduleId, String planIds) {
        call(r, "plan/copyTeachPlans", "scheduleId", scheduleId, "ids", planIds);
    }

    public void getMaterialsBySheduleId(ObjectRequest<Material, QXResponse<List<Material>>> r, String scheduleId, String pageNo) {
        // The page number is a string here, with no pageSize field.
        call(r, "material/getMaterialsBySheduleId", "scheduleId", scheduleId, "pageNo", pageNo);
    }

    public void deleteScheduleMaterials(ObjectRequest<Boolean, QXResponse<Boolean>> r, String ident, String scheduleId, String materialIds) {
        call(r, "material/deleteScheduleMaterials", "ident", ident, "scheduleId", scheduleId, "ids", materialIds);
    }

    public void copyMaterialToSchedule(ObjectRequest<Boolean, QXResponse<Boolean>> r, String ident, String materialId, String scheduleId) {
        call(r, "material/copyMaterialToSchedule", "ident", ident, "materialId", materialId, "scheduleId", scheduleId);
    }

    public void getOfficeHadleFileBySourcePath(ObjectRequest<OfficeHandleFile, QXResponse<OfficeHandleFile>> r, String sourcePath) {
        call(r, "material/getOfficeHadleFileBySourcePath", "sourcePath", sourcePath);
    }

    // ---- homework

    public void getDoneHomeworkList(ObjectRequest<Course, QXResponse<List<Course>>> r, String userId, Pagination p) {
        call(r, "homework/getDoneHomeworkList", "userId", userId, "pageNo", pageNo(p), "pageSize", pageSize(p));
    }

    public void getHomeworkSubjects(ObjectRequest<PushSubject, QXResponse<List<PushSubject>>> r, String ident, String clazzId, String useDate, Pagination p) {
        call(r, "homework/getHomeworkSubjects", "ident", ident, "clazzId", clazzId, "useDate", useDate, "pageNo", pageNo(p), "pageSize", pageSize(p));
    }

    public void deleteHomeworkSubjects(ObjectRequest<Boolean, QXResponse<Boolean>> r, String ident, String clazzId, String subjectIds, String useDate) {
        call(r, "homework/deleteHomeworkSubjects", "ident", ident, "clazzId", clazzId, "ids", subjectIds, "useDate", useDate);
    }

    public void publishHomeworkSubject(ObjectRequest<Boolean, QXResponse<Boolean>> r, String userId, String subjectIds, String clazzIds, String useDate) {
        call(r, "homework/publishHomeworkSubject", "userId", userId, "ids", subjectIds, "clazzIds", clazzIds, "useDate", useDate);
    }

    public void getHomeworkUsers(ObjectRequest<Users, QXResponse<List<Users>>> r, String ident, String courseId, String clazzId, String useDate, String state) {
        call(r, "homework/getHomeworkUsers", "ident", ident, "courseId", courseId, "clazzId", clazzId, "useDate", useDate, "state", state);
    }

    public void getHomeworkSubjectAnswers(ObjectRequest<SubjectAnswer, QXResponse<List<SubjectAnswer>>> r, String subjectId, String clazzId, String courseId, String useDate) {
        call(r, "homework/getHomeworkSubjectAnswers", "subjectId", subjectId, "clazzId", clazzId, "courseId", courseId, "useDate", useDate);
    }

    public void getHomeworkSubjectAnswersByUserIdAndState(ObjectRequest<SubjectAnswer, QXResponse<List<SubjectAnswer>>> r, String userId, String clazzId, String courseId, String useDate, String state) {
        // Uses the same path as getHomeworkSubjectAnswers, but sends userId and state in place of
        // subjectId.
        call(r, "homework/getHomeworkSubjectAnswers", "userId", userId, "clazzId", clazzId, "courseId", courseId, "useDate", useDate, "state", state);
    }

    public void batchCorretHomework(ObjectRequest<Boolean, QXResponse<Boolean>> r, String batch) {
        // batch is sent as one field; building its content is up to the caller.
        call(r, "homework/batchCorretHomework", "batch", batch);
    }

    // ---- classes and virtual (live) classes

    public void getTeacherClasses(ObjectRequest<String, QXResponse<List<String>>> r, String userId) {
        call(r, "clazz/getTeacherClasses", "userId", userId);
    }

    public void getStudentsByClazzCode(ObjectRequest<Student, QXResponse<List<Student>>> r, String clazzCode) {
        call(r, "clazz/getStudentsByClazzCode", "clazzCode", clazzCode);
    }

    public void getClazzesByAccount(ObjectRequest<PBClazz, QXResponse<List<PBClazz>>> r, String account) {
        call(r, "clazz/getClazzesByAccount", "account", account);
    }

    public void getAllUserManagedByBox(ObjectRequest<Users, QXResponse<List<Users>>> r, String mac, String type) {
        call(r, "clazz/getAllUserManagedByBox", "mac", mac, "type", type);
    }

    public void getBraceletOpeningClazzesByUserId(ObjectRequest<JSONObject, QXResponse<List<JSONObject>>> r, String userId) {
        // The reply items stay as raw fastjson JSONObjects and are not mapped to a model class.
        call(r, "clazz/getBraceletOpeningClazzesByUserId", "userId", userId);
    }

    public void getDisconnectedClass(ObjectRequest<DisconnectedVclass, QXResponse<DisconnectedVclass>> r, String userId) {
        call(r, "vclass/getDisconnectedClass", "userId", userId);
    }

    public void closeVirtureClass(ObjectRequest<Boolean, QXResponse<Boolean>> r, String userId, String vid) {
        call(r, "vclass/closeVirtureClass", "userId", userId, "vid", vid);
    }

    public void getVclassList(ObjectRequest<VirtualClass, QXResponse<List<VirtualClass>>> r, String userId, String type, Pagination p) {
        call(r, "vclass/getVclassList", "userId", userId, "type", type, "pageNo", pageNo(p), "pageSize", pageSize(p));
    }

    public void getClassGroup(ObjectRequest<ClassGroup, QXResponse<List<ClassGroup>>> r, String userId, String vid) {
        call(r, "vclass/getClassGroup", "userId", userId, "vid", vid);
    }

    public void getStudentsByVid(ObjectRequest<Users, QXResponse<List<Users>>> r, String vid) {
        call(r, "vclass/getStudentsByVid", "vid", vid);
    }

    public void getUnionClassesStudents(ObjectRequest<Users, QXResponse<List<Users>>> r, String vid, String clazzId) {
        // Same path as getStudentsByVid, with an extra clazzId field.
        call(r, "vclass/getStudentsByVid", "vid", vid, "clazzId", clazzId);
    }

    public void getVclassUsedMaterials(ObjectRequest<Material, QXResponse<List<Material>>> r, String vid, String pageNo) {
        call(r, "vclass/getVclassUsedMaterials", "vid", vid, "pageNo", pageNo);
    }

    public void useMaterialInClass(ObjectRequest<Object, QXResponse<Object>> r, String vid, String materialId) {
        // The reply type is left as a plain Object.
        call(r, "vclass/useMaterialInClass", "vid", vid, "materialId", materialId);
    }

    public void useCloudFileInClass(ObjectRequest<Object, QXResponse<Object>> r, String vid, String cloudFileId) {
        call(r, "vclass/useCloudFileInClass", "vid", vid, "cloudFileId", cloudFileId);
    }

    public void getVclassPPTOpenInfo(ObjectRequest<PPTOpenInfo, QXResponse<PPTOpenInfo>> r, String vid) {
        call(r, "vclass/getVclassPPTOpenInfo", "vid", vid);
    }

    public void isWhiteBoardLanded(ObjectRequest<Boolean, QXResponse<Boolean>> r, String vid) {
        call(r, "vclass/isWhiteBoardLanded", "vid", vid);
    }

    public void saveRtmpLog(ObjectRequest<String, QXResponse<String>> r, String userId, String status, String rtmpUrl) {
        call(r, "vclass/saveRtmpLog", "userId", userId, "status", status, "rtmpUrl", rtmpUrl);
    }

    public void saveMicrophonLog(ObjectRequest<String, QXResponse<String>> r, String userId, String status, String vid) {
        call(r, "vclass/saveMicrophonLog", "userId", userId, "status", status, "vid", vid);
    }

    public void getMyReceivedGift(ObjectRequest<Map<String, Object>, QXResponse<List<Map<String, Object>>>> r, String userId, String vid) {
        // Each received gift comes back as a generic map of field names to values.
        call(r, "vclass/getMyReceivedGift", "userId", userId, "vid", vid);
    }

    public void getMyReceivedGiftByGid(ObjectRequest<GiftGiven, QXResponse<List<GiftGiven>>> r, String userId, String vid, String gid) {
        call(r, "vclass/getMyReceivedGiftByGid", "userId", userId, "vid", vid, "gid", gid);
    }

    // ---- school statistics

    public void getSchoolCurrentVirtureClasses(ObjectRequest<String, QXResponse<List<String>>> r, String schoolId) {
        call(r, "school/getSchoolCurrentVirtureClasses", "schoolId", schoolId);
    }

    public void getSchoolTeachingClassCount(ObjectRequest<Integer, QXResponse<Integer>> r, String schoolId) {
        // The count is parsed as an Integer, as are the two weekly upload counts below.
        call(r, "school/getSchoolTeachingClassCount", "schoolId", schoolId);
    }

    public void getSchoolWeekUploadSubjectsCount(ObjectRequest<Integer, QXResponse<Integer>> r, String schoolId) {
        call(r, "school/getSchoolWeekUploadSubjectsCount", "schoolId", schoolId);
    }

    public void getSchoolWeekUploadTeachplansCount(ObjectRequest<Integer, QXResponse<Integer>> r, String schoolId) {
        call(r, "school/getSchoolWeekUploadTeachplansCount", "schoolId", schoolId);
    }

    // ---- courses (e-learning) and short videos

    public void getCourseList(ObjectRequest<ElCourse, QXResponse<List<ElCourse>>> r, String isSeries, String clazzIds, Pagination p) {
        call(r, "elearning/getCourseList", "isSeries", isSeries, "clazzIds", clazzIds, "pageNo", pageNo(p), "pageSize", pageSize(p));
    }

    public void findCourseByCourseId(ObjectRequest<ElCourse, QXResponse<ElCourse>> r, String courseId, String userId) {
        call(r, "elearning/findCourseByCourseId", "courseId", courseId, "userId", userId);
    }

    public void findVideoById(ObjectRequest<ElVideo, QXResponse<ElVideo>> r, long videoId, String userId) {
        // videoId is a long and is sent as decimal text. It is the only public-method argument
        // that is neither a String nor a Pagination.
        call(r, "elearning/findVideoById", "videoId", "" + videoId, "userId", userId);
    }

    public void getARRecommenLittleVideoList(ObjectRequest<LittleVideoInfo, QXResponse<List<LittleVideoInfo>>> r, String userId, String arTag, String pageNo) {
        // pageNo is a string here, and no pageSize is sent.
        call(r, "elearning/getARRecommenLittleVideoList", "userId", userId, "arTag", arTag, "pageNo", pageNo);
    }
}
