package com.zenmedex.tex.api;

import com.zenmedex.CesiumException;

/**
 * The cloud refused the auth token (401 or 403); the caller logs in again.
 */
public class TokenExpiredException extends CesiumException {

    public TokenExpiredException(String message) {
        super(message);
    }
}
