/*
 * Runs as a two-argument suspend lambda whose work is picked by the stage byte fixed at
 * construction. Stage 0 performs one blocking JSON request over HttpURLConnection, with an
 * optional bearer token and JSON body. It returns the parsed JSONObject on a 2xx status and throws
 * ApiException otherwise. Stage 1 launches a SetupCoroutine and then a ProcessCoroutine in the
 * scope it was created with. invoke always builds a fresh instance through create and starts it
 * with Unit, handing the captured fields on to that instance.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.text.Charsets;
import kotlinx.coroutines.CoroutineScope;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiRequestCoroutine
        extends SuspendLambda
        implements BinaryFunction {

    /**
     * Holds the ApiClient for stage 0 and is overwritten with the scope passed to create for stage
     * 1; stage 1 casts it to CoroutineScope, so create must set it before invokeSuspend runs.
     */
    public Object scope;
    /**
     * The four fields are shared by both stages. In stage 0 they hold path, HTTP method, token and
     * body; in stage 1 they hold the Repository, Session, Listener and Filter, cast back when
     * used.
     */
    public final Object path;
    public final Object method;
    public final Object token;
    public final Object body;
    /**
     * 0 selects the HTTP request and any other value the launch path; the two constructors set it
     * to 0 and 1.
     */
    public final byte stage;

    /**
     * Builds a stage 0 instance; a null token skips the Authorization header and a null body skips
     * the request body.
     */
    public ApiRequestCoroutine(
            ApiClient client,

            String path,

            String method,

            String token,

            JSONObject body,

            Continuation completion) {

        super(2, completion);

        this.stage = 0;

        this.scope = client;

        this.path = path;

        this.method = method;

        this.token = token;

        this.body = body;

    }

    /**
     * Both branches create a new instance from the given continuation and scope and start it with
     * Unit, so this object's own fields are never changed by a run.
     */
    @Override
    public final Object invoke(Object scope, Object completion) {

        final byte stage = this.stage;

        switch (stage) {

            case 0: {
                CoroutineScope coroutineScope = (CoroutineScope) scope;
                Continuation continuation = (Continuation) completion;

                ApiRequestCoroutine coroutineBody =
                        (ApiRequestCoroutine) this.create(continuation, coroutineScope);
                Unit unit = Unit.INSTANCE;

                return coroutineBody.invokeSuspend(unit);
            }

            default: {
                CoroutineScope coroutineScope = (CoroutineScope) scope;
                Continuation continuation = (Continuation) completion;

                ApiRequestCoroutine coroutineBody =
                        (ApiRequestCoroutine) this.create(continuation, coroutineScope);
                Unit unit = Unit.INSTANCE;

                return coroutineBody.invokeSuspend(unit);
            }

        }

    }

    /**
     * Stage 0 keeps this.scope as the ApiClient and ignores the scope argument. Stage 1 uses the
     * second constructor and then stores the scope argument, because that constructor leaves scope
     * unset.
     */
    @Override
    public final Continuation create(

            Continuation continuation

            , Object scope
    ) {

        final byte stage = this.stage;
        final Object body = this.body;
        final Object token = this.token;
        final Object method = this.method;
        final Object path = this.path;

        switch (stage) {
            case 0: {

                final Continuation coroutineContinuation = continuation;

                return new ApiRequestCoroutine(

                        (ApiClient) this.scope

                        , (String) path, (String) method, (String) token,

                        (JSONObject) body, coroutineContinuation
                );
            }
            default: {

                ApiRequestCoroutine coroutineInstance =
                        new ApiRequestCoroutine(
                                (Repository) path,
                                (Session) method,
                                (Listener) token,
                                (Filter) body,
                                continuation
                        );

                coroutineInstance.scope = scope;

                return coroutineInstance;
            }
        }

    }

    @Override
    public final Object invokeSuspend(
            Object result) {

        try {
            final byte stage = this.stage;
            final Object body = this.body;
            final Object token = this.token;
            final Object method = this.method;
            final Object path = this.path;

            switch (stage) {
                case 0: {

                    ResultUtils.throwOnFailure(result);

                    // path is appended verbatim to the fixed base address, so it must carry its
                    // own leading slash and any query string.
                    HttpURLConnection conn = (HttpURLConnection) new URL("https://service.example".concat((String) path)).openConnection();

                    try {
                        boolean hasBody = body != null;
                        conn.setRequestMethod((String) method);
                        // Connect and read each give up after 15 seconds; a timeout is an
                        // IOException and so becomes the "network" ApiException.
                        conn.setConnectTimeout(15000);
                        conn.setReadTimeout(15000);
                        conn.setRequestProperty("Accept", "application/json");
                        String bearerToken = (String) token;
                        if (bearerToken != null) {
                            String authHeader = "Bearer " + bearerToken;
                            conn.setRequestProperty("Authorization", authHeader);
                        }

                        // doOutput must be set before getOutputStream for the body to be sent; the
                        // body is the JSONObject's string form encoded as UTF-8.
                        if (hasBody) {
                            conn.setDoOutput(true);
                            conn.setRequestProperty("Content-Type", "application/json");
                            OutputStream outputStream = conn.getOutputStream();

                            try {
                                String jsonBody = ((JSONObject) body).toString();
                                byte[] encodedBody = jsonBody.getBytes(Charsets.UTF_8);

                                outputStream.write(encodedBody);
                            } catch (Throwable writeError) {
                                // On a write failure the stream is closed with the error attached
                                // and the original error rethrown; on success it is closed before
                                // the response is read.
                                RuntimeUtils.closeFinally(outputStream, writeError);
                                throw writeError;
                            }
                            outputStream.close();
                        }

                        int responseCode = conn.getResponseCode();
                        // 2xx codes read the normal stream and anything else the error stream,
                        // which can be null when the server sent no body.
                        InputStream stream = 200 <= responseCode && responseCode < 300 ?
                                conn.getInputStream()
                                :
                                conn.getErrorStream();
                        String text;

                        if (stream == null) {
                            text = null;
                        } else {
                            Charset charset = Charsets.UTF_8;
                            InputStreamReader streamReader =
                                    new InputStreamReader(stream, charset);
                            BufferedReader reader =
                                    new BufferedReader(streamReader, 8 * 1024);

                            try {

                                text = CoroutineUtils.readText(reader);
                            } catch (Throwable readError) {
                                RuntimeUtils.closeFinally(reader, readError);
                                throw readError;
                            }
                            reader.close();
                        }

                        String jsonText = text;

                        String safeText = jsonText;
                        // A missing or empty body is parsed as "{}". So a bodiless 204 returns an
                        // empty JSONObject, and a bodiless 500 falls through to the code
                        // "http_500".
                        if (jsonText == null) {
                            safeText = "";
                        }

                        String src = safeText;

                        if (src.length() == 0) {
                            src = "{}";
                        }

                        JSONObject root = new JSONObject(src);

                        // The code comes from error.code, or "http_<status>" when that object or
                        // field is absent or empty; the message comes from error.message and is
                        // null when empty. E.g. a 404 with {"error":{"message":"x"}} gives code
                        // "http_404" and message "x".
                        if (200 > responseCode || responseCode >= 300) {
                            JSONObject err = root.optJSONObject("error");


                            String code;

                            String msg;

                            if (err == null) {
                                code = "http_" + responseCode;
                                msg = null;
                            } else {
                                code = err.optString("code");


                                if (code == null || code.length() == 0) {
                                    code = "http_" + responseCode;
                                }

                                msg = err.optString("message");
                                if (msg == null || msg.length() == 0) {
                                    msg = null;
                                }
                            }

                            throw new ApiException(code, msg);

                        } else {
                            return root;
                        }
                    } catch (IOException networkError) {

                        throw new ApiException("network", null);
                    } catch (JSONException parseError) {

                        throw new ApiException("bad_response", null);

                    } finally {

                        conn.disconnect();
                    }
                }

                default: {
                    // Both launches use the scope stored by create. The setup coroutine is started
                    // first but not awaited, and this stage returns whatever the second launch
                    // returns.
                    ResultUtils.throwOnFailure(result);

                    CoroutineLauncher.launch((CoroutineScope) this.scope, null,
                            new SetupCoroutine(
                                    (Repository) path, (Session) method,
                                    (Listener) token, null, (byte) 1), 3);

                    return CoroutineLauncher.launch((CoroutineScope) this.scope, null,
                            new ProcessCoroutine(
                                    (Repository) path, (Filter) body, null, (byte) 5), 3);
                }

            }
        } catch (Throwable undeclared) {
            // Rethrows any Throwable unchanged, checked ones included, so ApiException and others
            // reach the caller without wrapping.
            throw sneakyThrow(undeclared);
        }

    }

    /**
     * Builds a stage 1 instance; scope stays null here until create fills it in.
     */
    public ApiRequestCoroutine(
            Repository repository,

            Session session,

            Listener listener,

            Filter filter,

            Continuation completion) {

        super(2, completion);

        this.stage = 1;
        this.path = repository;
        this.method = session;
        this.token = listener;
        this.body = filter;

    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
