package com.telrotro.app.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import okhttp3.Headers;
import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * The outcome of one API call: the body and headers of a successful response, or the error
 * message of a failed one (the server's "message" when its body carries one).
 */
public class ApiResponse<T> {

    public final int code;
    public final T body;
    public final Headers headers;
    public final String errorMessage;

    public ApiResponse(Throwable error) {
        code = 500;
        body = null;
        headers = null;
        errorMessage = error.getMessage();
    }

    public ApiResponse(Response<T> response) {
        code = response.code();
        headers = response.headers();
        if (response.isSuccessful()) {
            body = response.body();
            errorMessage = null;
        } else {
            body = null;
            errorMessage = readError(response);
        }
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    private static String readError(Response<?> response) {
        String message = null;
        try (ResponseBody errorBody = response.errorBody()) {
            if (errorBody != null) {
                message = errorBody.string();
                JsonElement json = JsonParser.parseString(message);
                if (json.isJsonObject() && json.getAsJsonObject().has("message")) {
                    message = json.getAsJsonObject().get("message").getAsString();
                }
            }
        } catch (Exception e) {
            // not JSON: the body's text stands
        }
        return message == null || message.isEmpty() ? response.message() : message;
    }
}
