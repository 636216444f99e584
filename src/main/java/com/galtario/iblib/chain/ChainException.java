/*
 * Carries a chain failure with its source tag, optional status code, message, wrapped exception
 * and API response, and classifies it once at construction as AUTH_FAILURE, NETWORK or GENERAL. It
 * extends Throwable rather than Exception, so catch (Exception) blocks let it pass, and lambdas
 * must wrap it to throw it. getDisplayMessage gives user-facing text and toString gives a log
 * line.
 */
package com.galtario.iblib.chain;

import com.galtario.iblib.api.response.BaseResponse;

import java.io.IOException;
import java.util.StringJoiner;

import javax.annotation.Nullable;

public class ChainException extends Throwable {

    public Integer getErrorCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public Exception getException() {
        return exception;
    }

    public BaseResponse getApiBaseResponse() {
        return apiBaseResponse;
    }

    public String getTag() {
        return tag;
    }

    public Type getType() {
        return type;
    }

    public enum Type {
        GENERAL,
        NETWORK,
        AUTH_FAILURE
    }

    /**
     * Matched case-insensitively: both the message and the wrapped exception's message are
     * upper-cased before the contains test.
     */
    private static String NOT_AUTHED = "NOT AUTHENTICATED";

    private final String tag;
    private final Integer errorCode;
    private final String message;
    private final Exception exception;
    private final BaseResponse apiBaseResponse;
    private final Type type;

    public ChainException(String tag, @Nullable Integer errorCode, @Nullable String message, @Nullable Exception ex, @Nullable BaseResponse apiBaseResponse) {
        this.tag = tag;
        this.errorCode = errorCode;
        this.message = message;
        this.exception = ex;
        this.apiBaseResponse = apiBaseResponse;

        // Auth detection wins over the IOException check, so an IOException whose message contains
        // not authenticated becomes AUTH_FAILURE, not NETWORK.
        if (
            (message != null && message.toUpperCase().contains(NOT_AUTHED))
            || (ex != null && ex.getMessage() != null && ex.getMessage().toUpperCase().contains(NOT_AUTHED))
        ) {
            this.type = Type.AUTH_FAILURE;
        } else if (ex instanceof IOException) {
            this.type = Type.NETWORK;
        } else {
            this.type = Type.GENERAL;
        }
    }

    public ChainException(String tag, Exception ex) {
        this(tag, null, null, ex, null);
    }

    public ChainException(String tag, @Nullable String message) {
        this(tag, null, message, null, null);
    }

    public ChainException(String tag, @Nullable Integer statusCode, @Nullable String message) {
        this(tag, statusCode, message, null, null);
    }

    public ChainException(String tag, @Nullable String message, @Nullable BaseResponse apiBaseResponse) {
        this(tag, null, message, null, apiBaseResponse);
    }

    public String getDisplayMessage() {
        StringJoiner message = new StringJoiner(" ");

        // A network failure returns only the fixed connectivity text and drops code and message.
        if (getType().equals(Type.NETWORK)) {
            message.add("Unable to reach iBroadcast servers. Please check your internet connection.");

            return message.toString();
        }

        if (errorCode != null) {
            message.add("Error:");
            // The joiner puts a space between every piece, so code 400 with message invalid_grant
            // reads Error: ( 400 ) invalid_grant.
            message.add("(").add(errorCode.toString()).add(")");
        }

        // The wrapped exception's message is used only when no message of its own was given.
        if (this.message != null) {
            message.add(this.message);
        } else if (exception != null) {
            message.add(exception.getMessage());
        }

        return message.toString();
    }

    @Override
    public String toString() {
        // Example: tag AuthChain, code 400 and message invalid_grant give AuthChain | Type:
        // GENERAL | Code: 400 | Message: invalid_grant.
        StringJoiner message = new StringJoiner(" ");

        message.add(tag);
        message.add("|");

        message.add("Type:");
        message.add(getType().toString());

        if (errorCode != null) {
            message.add("|");
            message.add("Code:");
            message.add(errorCode.toString());
        }

        if (this.message != null) {
            message.add("|");
            message.add("Message:");
            message.add(this.message);
        }

        if (exception != null) {
            message.add("|");
            message.add("Exception:");
            message.add(exception.getMessage());
        }

        if (apiBaseResponse != null) {
            message.add("|");
            message.add("API Response:");
            message.add(apiBaseResponse.toString());
        }

        return message.toString();
    }
}
