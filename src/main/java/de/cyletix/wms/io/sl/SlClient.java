/*
 * Extends RestClient into a Service Layer client. Every call passes through startSlRequest: a 401
 * on Login becomes InvalidCredentialsException, and a 401 anywhere else triggers a fresh login
 * with the stored credentials and one retry. slRequest parses the JSON reply into an
 * SlResponseBody subtype and throws ErrorResponseException when the reply carries an error. The
 * get, post and patch helpers build on it, and their Async variants run the same work as an
 * Async.run task that reports to handlers. req builds OData query paths lazily through
 * PathBuilder, taking $select from a class's public fields filtered by profile, while eq, ne, and,
 * or and in build $filter text.
 */
package de.cyletix.wms.io.sl;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.cyletix.wms.io.rest.BodyWriter;
import de.cyletix.wms.io.rest.HttpResponse;
import de.cyletix.wms.io.rest.HttpStreamResponse;
import de.cyletix.wms.io.rest.RestClient;
import de.cyletix.wms.io.sl.models.base.LoginBody;
import de.cyletix.wms.io.sl.models.base.LoginResponse;
import de.cyletix.wms.io.sl.models.base.RequestBody;
import de.cyletix.wms.io.sl.models.base.SlError;
import de.cyletix.wms.io.sl.models.base.SlResponseBody;
import de.cyletix.wms.io.sl.util.DoubleAdapter;
import de.cyletix.wms.io.sl.util.ErrorResponseException;
import de.cyletix.wms.io.sl.util.ForProfile;
import de.cyletix.wms.io.util.InvalidCredentialsException;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.storage.RuntimeStorage;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.async.AsyncHandle;
import de.cyletix.wms.util.async.CacheGetter;
import de.cyletix.wms.util.async.CacheSetter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class SlClient extends RestClient {

    /**
     * Sent with every GET; the map is filled only in its static block and shared by all instances.
     */
    private static final Map<String, String> GetHeaders = new HashMap<>(1);

    static {
        // No paging.
        GetHeaders.put("B1S-PageSize", "0");
    }

    private static final Map<String, String> ReplaceCollectionsPatchHeaders = new HashMap<>(1);

    static {
        // Sent with PATCH requests to force clearing of collections which are not included in the body.
        ReplaceCollectionsPatchHeaders.put("B1S-ReplaceCollectionsOnPatch", "true");
    }

    /**
     * Caches each class's $select list; a list is built only once, so it reflects the Profile.prof
     * that was active when the class was first queried.
     */
    private static final Map<Class<?>, String> FieldCache = new HashMap<>(256);

    private static String fixSlVersion(String apiRoot) {
        // Upgrade Service Layer v1 URLs to v2.
        return apiRoot.replace("/b1s/v1", "/b1s/v2");
    }

    /**
     * Dates are written and read as yyyy-MM-dd, characters such as '<', '&' and '=' stay literal
     * in the JSON, and Double values go through DoubleAdapter.
     */
    private static Gson buildGson() {
        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("yyyy-MM-dd");
        builder.disableHtmlEscaping();
        builder.registerTypeAdapter(Double.class, new DoubleAdapter());
        return builder.create();
    }

    private final String databaseName;

    private final String username;
    private final String password;

    /**
     * The URL is rewritten inside the super call, then empty credentials are rejected with
     * IllegalArgumentException; the username and password are kept so the client can log in again
     * after a 401.
     */
    SlClient(String apiRoot, String databaseName, String username, String password) {
        super(fixSlVersion(apiRoot), buildGson());

        if (Str.empty(databaseName)) {
            throw new IllegalArgumentException("Database name cannot be empty.");
        }
        if (Str.empty(username)) {
            throw new IllegalArgumentException("Username cannot be empty.");
        }
        if (Str.empty(password)) {
            throw new IllegalArgumentException("Password cannot be empty.");
        }

        this.databaseName = databaseName;
        this.username = username;
        this.password = password;
    }

    public String describeConnection() {
        return this.apiRoot + " " + this.databaseName + "/" + this.username ;

    }

    HttpStreamResponse startSlRequest(
            String method, String path, Map<String, String> extraHeaders,
            String contentType, BodyWriter bodyWriter
    ) throws IOException {
        HttpStreamResponse response = request(method, path, extraHeaders, contentType, bodyWriter);
        if (response.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // Login gets no retry, because logging in again would only resend the credentials that
            // were just refused.
            if (path.equals("Login")) {
                // Try to extract an error message
                SlError error = null;
                // Reading the error is best effort: an unreadable or empty body leaves error null,
                // and the generic exception is thrown.
                try {
                    SlResponseBody responseBody = readJsonBody(response.getInputReader(), SlResponseBody.class);
                    if (responseBody != null) {
                        error = responseBody.error;
                    }
                } catch (IOException ignore) {}

                if (error != null) {
                    throw new InvalidCredentialsException(this.username, error);
                } else {
                    // Just throw the generic InvalidCredentialsException
                    throw new InvalidCredentialsException(this.username);
                }
            }
            // Maybe it has expired, so log in again.
            login(this.username, this.password);
            // Retry.
            return request(method, path, extraHeaders, contentType, bodyWriter);
        }

        return response;
    }

    /**
     * The status is not checked here: get and patchRequest call checkStatus afterwards, while post
     * hands the whole response to its handler.
     */
    private <T extends SlResponseBody> HttpResponse<T> slRequest(
            String method, String path, Map<String, String> extraHeaders,
            String contentType, BodyWriter bodyWriter,
            Class<T> responseBodyClass
    ) throws IOException {
        HttpStreamResponse response = startSlRequest(method, path, extraHeaders, contentType, bodyWriter);

        // A null class means the caller only needs the error field, so the body is parsed as the
        // base SlResponseBody.
        Class<T> clazz = responseBodyClass == null
                ? (Class<T>) SlResponseBody.class
                : responseBodyClass;

        // Error statuses also reach this point with their JSON, because HttpStreamResponse reads
        // the error stream for 4xx and 5xx; readJsonBody returns null for an empty body.
        T body = readJsonBody(response.getInputReader(), clazz);
        // An error object in the body raises ErrorResponseException before checkStatus gets a
        // chance to run, whatever the status code.
        if (body != null && body.error != null) {
            throw new ErrorResponseException(body.error, this.username);
        }

        HttpResponse<T> response2 = new HttpResponse<>();
        response2.statusCode = response.statusCode;
        response2.body = body;
        return response2;
    }

    private <T extends SlResponseBody> HttpResponse<T> slRequest(
            String method, String path,
            Map<String, String> extraHeaders,
            RequestBody body,
            Class<T> responseBodyClass
    ) throws IOException {
        // A null RequestBody sends no body and no Content-Type; any other body is serialized as
        // JSON with this client's Gson.
        return slRequest(method, path,
                extraHeaders,
                body == null ? null : "application/json",
                body == null ? null : jsonBodyWriter(body),
                responseBodyClass
        );
    }

    /**
     * Lets query strings be built when the request runs, which for the async variants means inside
     * the task given to Async.run.
     */
    interface PathBuilder {
        String build();
    }

    /**
     * Runs the same login used to recover from a 401 through Async.run, reporting to onSuccess or
     * onError.
     */
    public AsyncHandle<Void> login(Runnable onSuccess, ExceptionHandler onError) {
        return Async.run(
                () -> login(this.username, this.password),
                onSuccess, onError
        );
    }

    private void login(String username, String password) throws IOException {
        // Request language 9 when the device locale is German.
        Integer lang;
        // getISO3Language returns three-letter codes, so only a "deu" locale sends 9 and every
        // other locale sends null.
        if (Locale.getDefault().getISO3Language().equals("deu")) {
            lang = 9;
        } else {
            lang = null;
        }
        // Posting to "Login" puts this request on the no-retry path of startSlRequest, so refused
        // credentials surface as InvalidCredentialsException.
        this.<LoginResponse, Void, IOException>post("Login",
                new LoginBody(this.databaseName, username, password, lang),
                LoginResponse.class,
                (response) -> {
                    // The reported version is parsed as an integer and stored in RuntimeStorage; a
                    // missing or non-numeric value is only logged, and the login still succeeds.
                    String version = response.body.Version;
                    if (Str.empty(version)) {
                        Util.error("Service Layer didn't report version.");
                    } else {
                        try {
                            RuntimeStorage.get().setSboVersion(Integer.parseInt(version));
                        } catch (NumberFormatException e) {
                            Util.error("Couldn't parse version string: " + version);
                        }
                    }

                    return null;
                });
    }

    <B extends SlResponseBody, R, C extends Exception> R get(
            PathBuilder path, Class<B> responseBodyClass, Fn.Mapper<B, R, C> handler
    ) throws C, IOException {
        // The path is built only now and sent with the no-paging header; a status of 400 or above
        // throws before the handler sees the body, which can be null.
        String pathStr = path.build();
        HttpResponse<B> response = slRequest("GET", pathStr, GetHeaders, null, responseBodyClass);
        checkStatus(response);
        B body = response.body;
        return handler.apply(body);
    }

    <B extends SlResponseBody, R, C extends Exception> AsyncHandle<R> get(
            PathBuilder path, Class<B> responseBodyClass,
            Fn.Mapper<B, R, C> onSuccess, ResultHandler<R> onMainThreadSuccess, ExceptionHandler onError
    ) {
        // The request and the handler both run in the task given to Async.run; the mapped result
        // goes to onMainThreadSuccess and any failure to onError.
        return Async.run(
                () -> get(path, responseBodyClass, onSuccess),
                onMainThreadSuccess, onError
        );
    }

    <B extends SlResponseBody, R, C1 extends Exception, C2 extends Exception> R get(
            PathBuilder path, Class<B> responseBodyClass,
            Fn.Mapper<B, R, C1> onSuccess,
            CacheGetter<R, C2> cacheGetter, CacheSetter<R> cacheSetter
    ) throws C1, C2, IOException {
        // A null from cacheGetter counts as a miss, and null results are never stored, so a call
        // that returns null fetches again every time.
        R cached = cacheGetter.get();
        if (cached != null) {
            return cached;
        }
        R data = get(path, responseBodyClass, onSuccess);
        if (data != null) {
            cacheSetter.set(data);
        }
        return data;
    }

    <B extends SlResponseBody, R, C1 extends Exception, C2 extends Exception> AsyncHandle<R> get(
            PathBuilder path, Class<B> responseBodyClass,
            Fn.Mapper<B, R, C1> onSuccess, CacheGetter<R, C2> cacheGetter, CacheSetter<R> cacheSetter,
            ResultHandler<R> onMainThreadSuccess, ExceptionHandler onError
    ) throws C2 {

        // Unlike the synchronous variant, reading and storing the cache is left to Async.run,
        // which receives the getter and setter along with the fetch.
        return Async.run(
                () -> get(path, responseBodyClass, onSuccess),
                cacheGetter, cacheSetter, onMainThreadSuccess, onError
        );
    }

    /*
     * BodyWriter is already a manual 'deferral', so no need to add another for body and contentType
     */
    <B extends SlResponseBody, R, C extends Exception> R post(
            String path, String contentType, BodyWriter bodyWriter,
            Class<B> responseBody, Fn.Mapper<HttpResponse<B>, R, C> handler
    ) throws C, IOException {

        // No extra headers and no status check here; the handler receives statusCode and body
        // together and decides what counts as a failure.
        HttpResponse<B> response = slRequest("POST", path, null, contentType, bodyWriter, responseBody);
        return handler.apply(response);
    }

    <B extends SlResponseBody, R, C extends Exception> R post(
            String path, RequestBody body, Class<B> responseBodyClass,
            Fn.Mapper<HttpResponse<B>, R, C> handler
    ) throws C, IOException {
        // Same path as the BodyWriter variant, with the RequestBody serialized as JSON.
        HttpResponse<B> response = slRequest("POST", path, null, body, responseBodyClass);
        return handler.apply(response);
    }

    <B extends SlResponseBody, R, C extends Exception> AsyncHandle<R> post(
            String path, RequestBody body, Class<B> responseBody,
            Fn.Mapper<HttpResponse<B>, R, C> onSuccess, ResultHandler<R> onMainThreadSuccess, ExceptionHandler onError
    ) {
        // onSuccess runs in the task right after the request, and its result goes to
        // onMainThreadSuccess.
        return Async.run(
                () -> {
                    HttpResponse<B> response = slRequest("POST", path, null, body, responseBody);
                    return onSuccess.apply(response);
                },
                onMainThreadSuccess, onError
        );
    }


    void patchRequest(String path, RequestBody body, boolean replaceCollections) throws IOException {
        // Even with a null response class the body is parsed as SlResponseBody, so an error object
        // in it raises ErrorResponseException before checkStatus runs.
        HttpResponse response = slRequest("PATCH", path,
                replaceCollections ? ReplaceCollectionsPatchHeaders : null,
                body, null);
        checkStatus(response);
    }

    void patchRequest(String path, String contentType, BodyWriter bodyWriter, boolean replaceCollections) throws IOException {
        HttpResponse response = slRequest("PATCH", path,
                replaceCollections ? ReplaceCollectionsPatchHeaders : null,
                contentType, bodyWriter, null);
        checkStatus(response);
    }

    AsyncHandle<Void> patchRequest(String path, RequestBody body, boolean replaceCollections,
                                   Runnable onSuccess, ExceptionHandler onError) {
        // Failures from the request or the status check reach onError; onSuccess takes no argument
        // because a patch returns no value here.
        return Async.run(
                () -> patchRequest(path, body, replaceCollections),
                onSuccess, onError
        );

    }

    /**
     * Catches failures whose body had no error object; for example a 404 gives an IOException with
     * "Service Layer returned HTTP status: 404". A 401 is normally handled by the retry in
     * startSlRequest, and 3xx statuses pass.
     */
    void checkStatus(HttpResponse<?> response) throws IOException {
        if (response.statusCode >= 400) {
            throw new IOException("Service Layer returned HTTP status: " + response.statusCode);
        }
    }

    /**
     * Collapses a result list of at most one element: an empty list gives null without calling
     * handler, a single element is mapped, and a longer list fails the Util.ensure check.
     */
    static <Input, Output, C extends Exception> Output map1(List<Input> input, Fn.Mapper<Input, Output, C> handler) throws C {
        if (input.isEmpty()) {
            return null;
        } else {
            Util.ensure(input.size() == 1, "map1 given size > 1 input");
            return handler.apply(input.get(0));
        }
    }

    /**
     * The shorter overloads pass null for the missing clauses and 0 for no $top limit.
     */
    static PathBuilder req(String resource, Class<?> outputClass) {
        return req(resource, outputClass, null, null, 0);
    }

    static PathBuilder req(String resource, Class<?> outputClass, String condition) {
        return req(resource, outputClass, condition, null, 0);
    }

    static PathBuilder req(String resource, Class<?> outputClass, String condition, String orderBy) {
        return req(resource, outputClass, condition, orderBy, 0);
    }

    /**
     * Parts come in a fixed order of select, filter, orderby, top; e.g. req("Items", null,
     * eq("ItemCode", "A1"), null, 1) builds "Items?$filter=ItemCode eq 'A1'&$top=1", and
     * requestUrl later turns its spaces into %20.
     */
    static PathBuilder req(String resource, Class<?> outputClass, String condition, String orderBy, int limit) {
        return () -> {
            List<String> parts = new ArrayList<>();
            if (outputClass != null) {
                parts.add("$select=" + classFields(outputClass));
            }
            if (condition != null) {
                parts.add("$filter=" + condition);
            }
            if (orderBy != null) {
                parts.add("$orderby=" + orderBy);
            }
            // A limit of zero or below adds no $top, so the number of results is not capped.
            if (limit > 0) {
                parts.add("$top=" + limit);
            }
            // With no clauses the bare resource is returned, without a trailing question mark.
            if (parts.isEmpty()) {
                return resource;
            } else {
                return resource + '?' + Str.join("&", parts);
            }
        };
    }

    private static String classFields(Class<?> cls) {
        String fields = FieldCache.get(cls);
        if (fields != null) {
            return fields;
        }
        // Class.getFields returns public fields, inherited ones included, so every public field
        // that passes the profile filter is selected by its Java name, joined with commas.
        fields = TextUtils.join(",",
                Fn.map(
                        Fn.filter(Arrays.asList(cls.getFields()), SlClient::fieldMatchesProfile),
                        Field::getName
                )
        );
        FieldCache.put(cls, fields);
        return fields;
    }

    /**
     * Fields without the annotation are always included. The value "ppc" follows
     * Profile.prof.hasPpc, and any other value must equal the lower-cased profile name; e.g. "abc"
     * matches a profile named ABC.
     */
    private static boolean fieldMatchesProfile(Field field) {
        ForProfile annotation = field.getAnnotation(ForProfile.class);
        if (annotation == null) {
            return true;
        }
        String forProfile = annotation.value();
        if (forProfile.equals("ppc")) {
            return Profile.prof.hasPpc;
        } else {
            return forProfile.equals(Profile.prof.name().toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Hands off to the typed overloads so that in can take mixed lists; any type other than String
     * or Integer, such as Long, throws IllegalArgumentException.
     */
    static String eq(String attribute, Object constant) {
        if (constant == null) {
            return attribute + " eq null";
        } else if (constant instanceof String) {
            return eq(attribute, (String) constant);
        } else if (constant instanceof Integer) {
            return eq(attribute, (int) constant);
        } else {
            throw new IllegalArgumentException("Should be String or Integer: " + constant);
        }
    }

    /**
     * eq("Code", "A'B") gives "Code eq 'A''B'"; the attribute name is inserted unchanged, and a
     * null constant compares against null.
     */
    static String eq(String attribute, String constant) {
        if (constant == null) {
            return attribute + " eq null";
        } else {
            // Single quotes are doubled inside OData string literals.
            return attribute + " eq '" + constant.replace("'", "''") + "'";
        }
    }

    /**
     * Numbers are written without quotes, e.g. eq("DocEntry", 5) gives "DocEntry eq 5".
     */
    static String eq(String attribute, int constant) {
        return attribute + " eq " + constant;
    }

    /**
     * Escapes quotes the same way as eq; a null constant gives "attr ne null".
     */
    static String ne(String attribute, String constant) {
        if (constant == null) {
            return attribute + " ne null";
        } else {
            return attribute + " ne '" + constant.replace("'", "''") + "'";
        }
    }

    /**
     * startsWith("Code", "A'") gives "startswith(Code, 'A''')"; prefix must not be null, since
     * replace is called on it.
     */
    static String startsWith(String attribute, String prefix) {
        return "startswith(" + attribute + ", '" + prefix.replace("'", "''") + "')";
    }

    static String ne(String attribute, int constant) {
        return attribute + " ne " + constant;
    }

    /**
     * A single part is returned without parentheses; several parts are wrapped so the result can
     * nest inside or, e.g. and("a", "b", "c") gives "(a and b and c)".
     */
    static String and(String first, String... rest) {
        if (rest.length == 0) {
            return first;
        }
        StringBuilder b = new StringBuilder("(");
        b.append(first);
        for (String part : rest) {
            b.append(" and ");
            b.append(part);
        }
        b.append(")");
        return b.toString();
    }

    /**
     * Mirrors and: or("a", "b") gives "(a or b)", and a single part stays bare.
     */
    static String or(String first, String... rest) {
        if (rest.length == 0) {
            return first;
        }
        StringBuilder b = new StringBuilder("(");
        b.append(first);
        for (String part : rest) {
            b.append(" or ");
            b.append(part);
        }
        b.append(")");
        return b.toString();
    }

    /**
     * An empty list fails the Util.ensure check. in("DocEntry", [1, 2]) gives "(DocEntry eq 1 or
     * DocEntry eq 2)", and each element goes through eq(String, Object), so only String, Integer
     * or null is accepted.
     */
    static String in(String attribute, List<?> constants) {
        Util.ensure(!constants.isEmpty(), "constants may not be empty");
        StringBuilder b = new StringBuilder("(");
        b.append(eq(attribute, constants.get(0)));
        for (int i = 1; i < constants.size(); i++) {
            b.append(" or ");
            b.append(eq(attribute, constants.get(i)));
        }
        b.append(")");
        return b.toString();
    }

}
